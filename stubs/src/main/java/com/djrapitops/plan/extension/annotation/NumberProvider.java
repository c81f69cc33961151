// Stand-in for Plan's com.djrapitops.plan.extension.annotation.NumberProvider: only what LandWard calls.
package com.djrapitops.plan.extension.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method returning {@code long} as a number value, shown under {@link #text()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NumberProvider {
    String text();

    String description() default "";
}
