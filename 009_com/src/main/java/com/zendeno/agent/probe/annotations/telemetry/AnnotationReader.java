/*
 * Base for reflective annotation adapters: each readValue call fetches one annotation member by
 * name and records in allDefault whether that value equals the member's declared default.
 */
package com.zendeno.agent.probe.annotations.telemetry;

import com.zendeno.agent.util.reflect.MethodLookup;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnnotationReader {

    /**
     * Stays true only while every value read so far has matched its default.
     */
    protected boolean allDefault = true;

    protected Object readValue(String anAnnotationName, Annotation aAnnotation) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Method method = MethodLookup.makeAccessible(aAnnotation.annotationType().getMethod(anAnnotationName));

        final Object value = method.invoke(aAnnotation);
        final Object defaultValue = method.getDefaultValue();

        // Identity covers the both-null case, and otherwise equals decides; a member with no
        // default has a null default, so any non-null value counts as non-default.
        final boolean isDefault = value == defaultValue || (value != null && value.equals(defaultValue));
        if(!isDefault) allDefault = false;

        return value;
    }

    public boolean isAllDefault() {
        return allDefault;
    }

}
