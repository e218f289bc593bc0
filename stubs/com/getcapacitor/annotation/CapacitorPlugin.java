// Stand-in for Capacitor (the host program): marks a plugin class with its name and permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * No requestCodes element, which Capacitor's annotation also has.
     */
    String name() default "";
    Permission[] permissions() default {};
}
