/*
 * Lists the kinds of values a filter can test. Each constant has a display name returned by
 * toString and a Java class; the numeric and character types also carry the minimum and maximum
 * used to close one-sided ranges. fromDescriptor maps a JVM type descriptor to a constant, and
 * typeOf maps a boxed value to one.
 */
package com.zendeno.frontend.condition;

import com.zendeno.script.codegen.ScriptConfig;

/**
 * Type of a value that a filter condition applies to.
 */
public enum ValueType {
    /**
     * The display name "string" labels object values; OBJECT, BOOLEAN and SCRIPT have no bounds,
     * so their min and max are null.
     */
    OBJECT("string", String.class),
    LONG("long", Long.class, Long.MIN_VALUE, Long.MAX_VALUE),
    INTEGER("integer", Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE),
    SHORT("short", Short.class, Short.MIN_VALUE, Short.MAX_VALUE),
    BYTE("byte", Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE),
    /**
     * -Float.MAX_VALUE is the most negative finite float, whereas Float.MIN_VALUE would be the
     * smallest positive one.
     */
    FLOAT("float", Float.class, -Float.MAX_VALUE, Float.MAX_VALUE),
    DOUBLE("double", Double.class, -Double.MAX_VALUE, Double.MAX_VALUE),
    CHARACTER("character", Character.class, Character.MIN_VALUE, Character.MAX_VALUE),
    BOOLEAN("boolean", Boolean.class),
    SCRIPT("script", ScriptConfig.class);

    private String typeName;
    private Class javaClass;
    private Object minValue;
    private Object maxValue;

    public static ValueType fromDescriptor(String code) {
        // Only the exact string "L;" maps to OBJECT; any other text, including a full object
        // descriptor such as "Ljava.lang.String;", returns null. A null code throws
        // NullPointerException.
        if (code.equals("L;")) {
            return OBJECT;
        } else if (code.equals("Z")) {
            return BOOLEAN;
        } else if (code.equals("C")) {
            return CHARACTER;
        } else if (code.equals("F")) {
            return FLOAT;
        } else if (code.equals("D")) {
            return DOUBLE;
        } else if (code.equals("B")) {
            return BYTE;
        } else if (code.equals("S")) {
            return SHORT;
        } else if (code.equals("I")) {
            return INTEGER;
        } else if (code.equals("J")) {
            return LONG;
        } else {
            return null;
        }
    }

    public static ValueType typeOf(Object value) {
        // A null value counts as an object value.
        if (value == null) {
            return OBJECT;
        }
        Class javaClass = value.getClass();
        // Uses exact class comparison, so any value that is not one of these wrapper types, such
        // as a String, gives OBJECT.
        if (javaClass == Boolean.class) {
            return BOOLEAN;
        } else if (javaClass == Character.class) {
            return CHARACTER;
        } else if (javaClass == Float.class) {
            return FLOAT;
        } else if (javaClass == Double.class) {
            return DOUBLE;
        } else if (javaClass == Byte.class) {
            return BYTE;
        } else if (javaClass == Short.class) {
            return SHORT;
        } else if (javaClass == Integer.class) {
            return INTEGER;
        } else if (javaClass == Long.class) {
            return LONG;
        } else {
            return OBJECT;
        }
    }

    ValueType(String typeName, Class javaClass) {
        this(typeName, javaClass, null, null);
    }

    ValueType(String typeName, Class javaClass, Object minValue, Object maxValue) {
        this.typeName = typeName;
        this.javaClass = javaClass;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Class getJavaClass() {
        return javaClass;
    }

    @Override
    public String toString() {
        return typeName;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }
}
