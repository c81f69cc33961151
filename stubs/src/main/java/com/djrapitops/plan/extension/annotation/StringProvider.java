// Stand-in for Plan's com.djrapitops.plan.extension.annotation.StringProvider: only what LandWard calls.
package com.djrapitops.plan.extension.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method returning {@code String} as a text value, shown under {@link #text()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringProvider {
    String text();

    String description() default "";
}
