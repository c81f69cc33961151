// Stand-in for Plan's com.djrapitops.plan.extension.annotation.Conditional: only what LandWard calls.
package com.djrapitops.plan.extension.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The provider is only asked while the boolean provider with this condition name gave true. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Conditional {
    String value();
}
