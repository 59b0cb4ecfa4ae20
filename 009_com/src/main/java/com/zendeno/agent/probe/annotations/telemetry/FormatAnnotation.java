/*
 * Copies a format annotation of any annotation type that has members named value, scale and
 * stacked into a TelemetryFormat instance, converting the unit enum by its constant name.
 */
package com.zendeno.agent.probe.annotations.telemetry;

import com.zendeno.api.probe.injected.telemetry.TelemetryFormat;
import com.zendeno.api.probe.injected.telemetry.TelemetryUnit;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public class FormatAnnotation extends AnnotationReader implements TelemetryFormat {

    private final TelemetryUnit unit;
    private final int scale;
    private final boolean stacked;

    public FormatAnnotation(Annotation anotacja) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        TelemetryUnit tmpUnit = TelemetryUnit.PLAIN;
        try {
            // The unit is matched by constant name. For a name TelemetryUnit lacks, valueOf
            // throws, the unit stays PLAIN and allDefault is reset to true, so such a unit counts
            // as default; scale and stacked are read afterwards and can still clear the flag.
            tmpUnit = TelemetryUnit.valueOf(((Enum)readValue("value", anotacja)).name());
        } catch (IllegalArgumentException e) {
            allDefault = true;
        }
        unit = tmpUnit;

        scale = (int) readValue("scale", anotacja);

        stacked = (boolean) readValue("stacked", anotacja);
    }

    @Override
    public TelemetryUnit value() {
        return unit;
    }

    @Override
    public int scale() {
        return scale;
    }

    @Override
    public boolean stacked() {
        return stacked;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return TelemetryFormat.class;
    }

}
