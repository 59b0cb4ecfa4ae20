package com.zendeno.telemetry2;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Helpers for the open MBean types of attribute values.
 */
public class OpenTypes {

    private static final SimpleType<?>[] SIMPLE_TYPES = {
            SimpleType.VOID, SimpleType.BOOLEAN, SimpleType.CHARACTER, SimpleType.BYTE, SimpleType.SHORT,
            SimpleType.INTEGER, SimpleType.LONG, SimpleType.FLOAT, SimpleType.DOUBLE, SimpleType.STRING,
            SimpleType.BIGDECIMAL, SimpleType.BIGINTEGER, SimpleType.DATE, SimpleType.OBJECTNAME
    };

    private static final SimpleType<?>[] NUMERIC_TYPES = {
            SimpleType.BYTE, SimpleType.SHORT, SimpleType.INTEGER, SimpleType.LONG, SimpleType.FLOAT,
            SimpleType.DOUBLE, SimpleType.BIGDECIMAL, SimpleType.BIGINTEGER
    };

    private static final String[][] PRIMITIVES = {
            {"boolean", "java.lang.Boolean"}, {"char", "java.lang.Character"}, {"byte", "java.lang.Byte"},
            {"short", "java.lang.Short"}, {"int", "java.lang.Integer"}, {"long", "java.lang.Long"},
            {"float", "java.lang.Float"}, {"double", "java.lang.Double"}, {"void", "java.lang.Void"}
    };

    /**
     * The simple open type for a class name as MBeanAttributeInfo.getType() returns it; primitive names
     * map to their wrapper types. Null for every other type name.
     */
    public static OpenType<?> fromTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }
        String className = typeName;
        for (String[] primitive : PRIMITIVES) {
            if (primitive[0].equals(typeName)) {
                className = primitive[1];
                break;
            }
        }
        for (SimpleType<?> type : SIMPLE_TYPES) {
            if (type.getClassName().equals(className)) {
                return type;
            }
        }
        return null;
    }

    /**
     * True for arrays (of any dimension) whose elements are of a simple open type.
     */
    public static boolean isSimpleArray(ArrayType<?> arrayType) {
        return arrayType.getElementOpenType() instanceof SimpleType;
    }

    /**
     * True for the simple open types that hold numbers.
     */
    public static boolean isNumericType(OpenType<?> openType) {
        for (SimpleType<?> type : NUMERIC_TYPES) {
            if (type.equals(openType)) {
                return true;
            }
        }
        return false;
    }
}
