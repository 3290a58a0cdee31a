// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Runtime-retained here so the stand-in proxy can read a plug-in's id without an annotation processor.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String url() default "";

    String[] authors() default "";

    Dependency[] dependencies() default {};
}
