package com.zendeno.api.probe.injected.telemetry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of an injected probe whose return value is sampled as a telemetry.
 * Methods with the same value() form one telemetry group; line() names the line in that group.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Telemetry {

    /**
     * The name of the telemetry group.
     */
    String value();

    /**
     * The name of the line within the group; empty for a group of a single line.
     */
    String line() default "";

    /**
     * How the values are shown.
     */
    TelemetryFormat format() default @TelemetryFormat;
}
