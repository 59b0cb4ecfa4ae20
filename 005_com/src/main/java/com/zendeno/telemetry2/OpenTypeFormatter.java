/*
 * Renders an MBean value as a short display string, choosing the form by its open type. Arrays
 * show their element count, composite and tabular values show a bracketed type name, dates use a
 * fixed pattern, and other values use toString. A null value shows as "[null]" in every branch.
 * The other public helpers test whether a value is a Java array and whether a type counts as
 * simple.
 */
package com.zendeno.telemetry2;

import com.welneria.framework.listener.SafeDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class OpenTypeFormatter {
    /**
     * One formatter instance is shared by every call to formatPlain.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SafeDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatValue(Object value, OpenType type) {
        String formattedValue;
        if (type instanceof ArrayType) {
            formattedValue = formatArraySize(value);
        }
        else if (type instanceof CompositeType || type instanceof TabularType) {
            // Composite and tabular values are never expanded here. A non-null one shows as its
            // type name in brackets, for example "[map entry]" for a composite whose type name
            // starts with java.util.Map.
            formattedValue = value == null ? nullText() : "[" + describeType(type) + "]";
        }
        else if (isArray3(value)) {
            formattedValue = formatArraySize(value);
        }
        else {
            formattedValue = formatPlain(value, type);
        }
        return formattedValue;
    }

    public static boolean isSimpleValue(Object value, OpenType type) {
        return value == null || type != null && !(type instanceof SimpleType);
    }

    public static boolean isArray3(Object value) {
        return value != null && value.getClass().isArray();
    }

    public static boolean isSimpleType(OpenType openType) {
        if (openType instanceof SimpleType) {
            return true;
        }
        else if (openType instanceof ArrayType) {
            return OpenTypes.isSimpleArray((ArrayType) openType);
        }
        else {
            return false;
        }
    }

    private static String describeType(OpenType type) {
        String s;
        // A composite type whose name begins with the java.util.Map class name is treated as one
        // entry of a converted map.
        if (type instanceof CompositeType && type.getTypeName().startsWith(Map.class.getName())) {
            s = "map entry";
        }
        else {
            s = type.getTypeName();
        }
        return s;
    }

    private static String nullText() {
        return "[null]";
    }

    private static String formatPlain(Object value, OpenType type) {
        String formattedValue;
        if (value == null) {
            formattedValue = nullText();
        }
        else {
            if (type == SimpleType.DATE && value instanceof Date) {
                formattedValue = DATE_FORMAT.format((Date) value);
            }
            else {
                formattedValue = value.toString();
            }
        }

        return formattedValue;
    }

    private static int arrayLength(Object value) {
        int length;
        if (isArray3(value)) {
            length = ((Object[]) value).length;
        }
        else {
            length = 0;
        }
        return length;
    }

    private static String formatArraySize(Object value) {
        String formattedValue;
        if (value == null) {
            formattedValue = nullText();
        }
        else {
            formattedValue = "[" + arrayLength(value) + " elements]";
        }

        return formattedValue;
    }
}
