package com.zendeno.api.probe.injected.telemetry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The display format of a telemetry: its unit, a decimal scale (negative values shift the decimal
 * point to the left) and whether the lines of its group are stacked.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TelemetryFormat {

    TelemetryUnit value() default TelemetryUnit.PLAIN;

    int scale() default 0;

    boolean stacked() default false;
}
