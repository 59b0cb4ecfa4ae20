// Stand-in for the IDE's settings storage file declaration, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {
    String id() default "";

    String value() default "";

    String file() default "";
}
