package org.seldenia.mq.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for reflective lookup. Applies to types only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ManagedResource {
    String value() default "";
    /** 
     * Customize the objectName of this mbean. The default is empty.
     */
    String objectName() default "";
    
    /**
     * Set a short description for the mbean.
     */
    String description() default "";
}
