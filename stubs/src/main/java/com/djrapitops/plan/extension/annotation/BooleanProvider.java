// Stand-in for Plan's com.djrapitops.plan.extension.annotation.BooleanProvider: only what LandWard calls.
package com.djrapitops.plan.extension.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method returning {@code boolean} as a yes/no value, shown under {@link #text()}. With a
 * {@link #conditionName()}, the providers marked {@code @Conditional} with that name are only
 * asked while the value is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BooleanProvider {
    String text();

    String description() default "";

    String conditionName() default "";
}
