/*
 * Describes the value kinds a filter can compare. Each constant has a display label and a boxed
 * value class, and the numeric and character kinds also have lowest and highest values, which
 * serve as the open end of one-sided ranges. Static factories map a type code or a runtime value
 * to a kind, and parseValues splits user text into the segments that an array editor converts one
 * by one.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.shared.script.ScriptValue;

public enum ValueType {
    OBJECT("string", String.class),
    LONG("long", Long.class, Long.MIN_VALUE, Long.MAX_VALUE),
    INTEGER("integer", Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE),
    SHORT("short", Short.class, Short.MIN_VALUE, Short.MAX_VALUE),
    BYTE("byte", Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE),
    /**
     * FLOAT and DOUBLE use -MAX_VALUE as their minimum because MIN_VALUE is the smallest positive
     * value, not the most negative.
     */
    FLOAT("float", Float.class, -Float.MAX_VALUE, Float.MAX_VALUE),
    DOUBLE("double", Double.class, -Double.MAX_VALUE, Double.MAX_VALUE),
    CHARACTER("character", Character.class, Character.MIN_VALUE, Character.MAX_VALUE),
    BOOLEAN("boolean", Boolean.class),
    SCRIPT("script", ScriptValue.class);

    /**
     * Single letters follow JVM field descriptors, so "J" gives LONG; "L;" gives OBJECT and any
     * other string gives null, while a null code throws NullPointerException from the switch.
     */
    public static ValueType fromTypeCode(String typeCode) {
        switch (typeCode) {
            case "Z":
                return BOOLEAN;
            case "C":
                return CHARACTER;
            case "F":
                return FLOAT;
            case "D":
                return DOUBLE;
            case "B":
                return BYTE;
            case "S":
                return SHORT;
            case "I":
                return INTEGER;
            case "J":
                return LONG;
            case "L;":
                return OBJECT;
            default:
                return null;
        }
    }

    /**
     * Compares exact classes, so null and every class other than the eight boxed primitives,
     * ScriptValue included, map to OBJECT; neither factory returns SCRIPT.
     */
    public static ValueType fromValue(Object value) {
        if (value == null) {
            return OBJECT;
        }
        Class clazz = value.getClass();
        if (clazz == Boolean.class) {
            return BOOLEAN;
        } else if (clazz == Character.class) {
            return CHARACTER;
        } else if (clazz == Float.class) {
            return FLOAT;
        } else if (clazz == Double.class) {
            return DOUBLE;
        } else if (clazz == Byte.class) {
            return BYTE;
        } else if (clazz == Short.class) {
            return SHORT;
        } else if (clazz == Integer.class) {
            return INTEGER;
        } else if (clazz == Long.class) {
            return LONG;
        } else {
            return OBJECT;
        }
    }

    private String label;
    private Class valueClass;
    private Object minValue;
    private Object maxValue;

    /**
     * Kinds built with this constructor, OBJECT, BOOLEAN and SCRIPT, have null bounds.
     */
    private ValueType(String label, Class valueClass) {
        this(label, valueClass, null, null);
    }

    private ValueType(String label, Class valueClass, Object minValue, Object maxValue) {
        this.label = label;
        this.valueClass = valueClass;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Class getValueClass() {
        return valueClass;
    }

    @Override
    public String toString() {
        return label;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }
    
    public String getExpectedFormat() {
        if (this == CHARACTER) {
            return "a string";
        }
        return "a list of " + label + " values separated by semicolons";
    }
    
    /**
     * CHARACTER text splits into one segment per character, so "ab" gives ["a","b"] and empty text
     * gives none. Other kinds split on semicolons, and split drops trailing empty segments, so
     * "1;2;" gives ["1","2"] and ";" gives none.
     */
    public String[] parseValues(String value) {
        if (this == CHARACTER) {
            if (value.isEmpty()) {
                return new String[0];
            }
            // one segment per character
            return value.split("(?<=.)");
        }
        return value.split(";");
    }

}
