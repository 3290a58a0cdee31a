// Stand-in for the Velocity API, which no reachable registry serves: only the members used here.
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Dependency {
    String id();

    boolean optional() default false;
}
