package org.seldenia.mq.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can read it. Applies to methods only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ManagedAttribute {
    
    /**
     * The default value for this attribute.
     */
    String defaultValue() default "";
    
    /**
     * Set a short description for the mbean attribute.
     */
    String description() default "";
}
