/*
 * Copies a telemetry annotation into a Telemetry instance by reading its value, line and format
 * members by name; the nested format annotation is wrapped in a FormatAnnotation, which tracks its
 * own defaults separately.
 */
package com.zendeno.agent.probe.annotations.telemetry;

import com.zendeno.api.probe.injected.telemetry.Telemetry;
import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class TelemetryAnnotation extends AnnotationReader implements Telemetry {

    private final String unit;
    private final String line;
    private final FormatAnnotation format;

    public TelemetryAnnotation(Annotation aAnnotation) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        unit = (String) readValue("value", aAnnotation);
        line = (String) readValue("line", aAnnotation);
        // This object's allDefault is cleared only if the nested annotation as a whole differs
        // from its default by equals; the FormatAnnotation's own flag is not merged in.
        format = new FormatAnnotation((Annotation) readValue("format", aAnnotation));
    }

    @Override
    public String value() {
        return unit;
    }

    @Override
    public String line() {
        return line;
    }

    public FormatAnnotation getFormat() {
        return format;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Telemetry.class;
    }


    @Override
    public TelemetryFormat format() {
        return getFormat();
    }
}
