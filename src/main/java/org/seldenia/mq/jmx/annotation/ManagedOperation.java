/*
 * Marks a method, kept at runtime, as an MBean operation, with an optional description that is
 * empty by default.
 */
package org.seldenia.mq.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ManagedOperation {
    /**
     * The description for the mbean operation.
     */
    String description() default "";
}
