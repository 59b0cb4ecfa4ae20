/*
 * Kinds of value a filter or editor can hold. Each has a display label and a boxed class, and
 * numeric and character kinds also have a min/max range. fromCode maps primitive descriptor
 * letters, plus "L;" for objects, to a kind, and fromValue does the same for a boxed runtime
 * value. describeFormat and splitValues together define how several values are typed as text.
 */
package com.zendeno.frontend.filters2;

import com.zendeno.agent.util.Script;

public enum ValueType {
    OBJECT("string", String.class),
    LONG("long", Long.class, Long.MIN_VALUE, Long.MAX_VALUE),
    INTEGER("integer", Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE),
    SHORT("short", Short.class, Short.MIN_VALUE, Short.MAX_VALUE),
    BYTE("byte", Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE),
    FLOAT("float", Float.class, Float.MIN_VALUE, Float.MAX_VALUE),
    /**
     * Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values of those types, not
     * the most negative.
     */
    DOUBLE("double", Double.class, Double.MIN_VALUE, Double.MAX_VALUE),
    CHARACTER("character", Character.class, (char)0, (char)65535),
    BOOLEAN("boolean", Boolean.class),
    SCRIPT("script", Script.class);

    private String label;
    private Class valueClass;
    private Object minValue;
    private Object maxValue;

    /**
     * Any other code returns null, and SCRIPT has no code at all; a null argument throws
     * NullPointerException.
     */
    public static ValueType fromCode(String type) {
        if (type.equals("L;")) return OBJECT;
        if (type.equals("Z")) return BOOLEAN;
        if (type.equals("C")) return CHARACTER;
        if (type.equals("F")) return FLOAT;
        if (type.equals("D")) return DOUBLE;
        if (type.equals("B")) return BYTE;
        if (type.equals("S")) return SHORT;
        if (type.equals("I")) return INTEGER;
        if (type.equals("J")) return LONG;

        return null;
    }

    /**
     * Null and any class not listed, such as String, both yield OBJECT.
     */
    public static ValueType fromValue(Object value) {
        if (value == null) return OBJECT;
        Class clazz = value.getClass();
        if (clazz == Boolean.class) return BOOLEAN;
        if (clazz == Character.class) return CHARACTER;
        if (clazz == Float.class) return FLOAT;
        if (clazz == Double.class) return DOUBLE;
        if (clazz == Byte.class) return BYTE;
        if (clazz == Short.class) return SHORT;
        if (clazz == Integer.class) return INTEGER;
        if (clazz == Long.class) return LONG;

        return OBJECT;
    }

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

    public String toString() {
        return label;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    public String describeFormat() {
        if (this == CHARACTER) {
            return "a string";
        } else {
            return "a list of " + label + " values separated by semicolons";
        }
    }

    /**
     * String.split drops trailing empty tokens, so "1; 2;" gives ["1", " 2"] and callers must
     * trim; "" gives [""]. For CHARACTER the lookbehind splits after each character, so "ab" gives
     * ["a", "b"], and empty input returns an empty array explicitly.
     */
    public String[] splitValues(String valueString) {
        if (this == CHARACTER) {
            if (valueString.isEmpty()) return new String[0];
            return valueString.split("(?<=.)");
        } else {
            return valueString.split(";");
        }
    }
}
