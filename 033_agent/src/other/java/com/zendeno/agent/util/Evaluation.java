/*
 * Evaluates filter conditions against objects: string tests on toString output, inclusive range
 * tests on a primitive field read through native getters, element-sequence tests on primitive
 * arrays, and script tests handed to ScriptEvaluator. getStringParameters and
 * getPrimitiveParameters turn filter text into parameter objects, which are then passed to
 * evalToString or evalPrimitive. Failures are turned into false or null rather than thrown. Script
 * failures are kept in lastThrowable until getLastException reads and clears them, and the static
 * notFound array and lastThrowable are shared by all calls.
 */
package com.zendeno.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Evaluation {

    /**
     * Filter kinds: compareString handles CONTAINS through REGEXP, comparePrimitiveArray handles
     * CONTAINS, STARTS_WITH, ENDS_WITH and EQUALS, and PRIMITIVE_VALUE selects the single-field
     * range test in evalPrimitive.
     */
    public static final int PRIMITIVE_VALUE = 1;
    public static final int CONTAINS = 2;
    public static final int STARTS_WITH = 3;
    public static final int ENDS_WITH = 4;
    public static final int EQUALS = 5;
    public static final int REGEXP = 6;
    public static final int EXPRESSION = 7;
    public static final int NULL_REFERENCE = 8;
    public static final int NON_NULL_REFERENCE = 9;

    /**
     * Element type codes are compared with PrimitiveParameters.type and
     * PrimitiveArrayList.getTypeCode. Their values overlap the filter kinds, since 4 is both
     * JVMPI_BOOLEAN and ENDS_WITH, so the two sets must not be mixed.
     */
    public static final int JVMPI_BOOLEAN = 4;
    public static final int JVMPI_CHAR = 5;
    public static final int JVMPI_FLOAT = 6;
    public static final int JVMPI_DOUBLE = 7;
    public static final int JVMPI_BYTE = 8;
    public static final int JVMPI_SHORT = 9;
    public static final int JVMPI_INT = 10;
    public static final int JVMPI_LONG = 11;

    /**
     * One-element out-parameter handed to each native field getter; evalPrimitiveField resets it
     * before every read.
     */
    private static boolean notFound[] = new boolean[1];
    /**
     * Most recent failure from a script call, held until getLastException reads it; a later
     * failure overwrites an unread one.
     */
    private static Throwable lastThrowable;

    /**
     * Native readers of a primitive field of object given its class; the result is used only if
     * notFound[0] is still false after the call.
     */
    private native static boolean getBooleanField(Object object, Class cls, boolean[] notFound);
    private native static char getCharField(Object object, Class cls, boolean[] notFound);
    private native static float getFloatField(Object object, Class cls, boolean[] notFound);
    private native static double getDoubleField(Object object, Class cls, boolean[] notFound);
    private native static byte getByteField(Object object, Class cls, boolean[] notFound);
    private native static short getShortField(Object object, Class cls, boolean[] notFound);
    private native static int getIntField(Object object, Class cls, boolean[] notFound);
    private native static long getLongField(Object object, Class cls, boolean[] notFound);

    public static boolean compareString(String s, String compareToS, int filterType, boolean ignoreCase) {
        // A null subject never matches. With ignoreCase both sides are lowercased, so EQUALS on
        // "Foo" and "FOO" is true.
        if (s == null) {
            return false;
        }
        if (ignoreCase) {
            compareToS = compareToS.toLowerCase();
            s = s.toLowerCase();
        }
        if (filterType == STARTS_WITH) {
            return s.startsWith(compareToS);
        } else if (filterType == ENDS_WITH) {
            return s.endsWith(compareToS);
        } else if (filterType == CONTAINS) {
            return s.indexOf(compareToS) > -1;
        } else if (filterType == EQUALS) {
            return s.equals(compareToS);
        } else if (filterType == REGEXP) {
            return s.matches(compareToS);
        } else {
            return false;
        }
    }

    static void addScriptClass(boolean removeOldScripts, String scriptName, byte[] bytecode) {
        ScriptEvaluator.getInstance().addScript(removeOldScripts, scriptName, bytecode);
    }

    /**
     * dummy is ignored. Script exceptions, including a wrong result type, are stored for
     * getLastException and reported as false.
     */
    static boolean evalBooleanExpression(Object object, Object dummy) {
        try {
            return ScriptEvaluator.getInstance().evaluateBoolean(object);
        } catch (Throwable t) {
            lastThrowable = t;
        }
        return false;
    }

    static String runStringScript(Object object) {
        try {
            String result = ScriptEvaluator.getInstance().evaluateString(object);

            if (result == null) return null;
            // Longer results are cut to 997 characters plus "...", exactly 1000 in all.
            if (result.length() > 1000) {
                result = result.substring(0, 997) + "...";
            }
            return result;
        } catch (Throwable t) {
            lastThrowable = t;
        }
        return null;
    }

    static String getLastException() {
        if (lastThrowable == null) return null;
        StringWriter sw = new StringWriter();
        lastThrowable.printStackTrace(new PrintWriter(sw));
        // Clearing after reading means each failure is reported once; null is returned when none
        // is pending.
        lastThrowable = null;
        return sw.toString();
    }

    static String getToString(Object baseValue, Object dummy) {
        String s;
        try {
            // Any Throwable from toString, even one raised while building the message, becomes
            // placeholder text instead of escaping.
            s = baseValue.toString();
        } catch (Throwable t) {
            try {
                s = "[toString() threw an exception: " + t.toString() + "]";
            } catch (Throwable t1) {
                s = "[toString() threw an exception]";
            }
        }
        if (s == null) return null;
        // Same truncation as runStringScript but at 10000: 9997 characters plus "...".
        if (s.length() > 10000) {
            s = s.substring(0, 9997) + "...";
        }
        return s;
    }

    static StringParameters getStringParameters(String value, int filterType, boolean ignoreCase) {
        return new StringParameters(value, filterType, ignoreCase);
    }

    /**
     * Uses the object's own toString, not getToString, so no truncation applies; any exception
     * counts as no match.
     */
    static boolean evalToString(Object object, StringParameters parms) {
        try {
            if (object == null) {
                return false;
            }
            return compareString(object.toString(), parms.value, parms.filterType, parms.ignoreCase);
        } catch (Throwable t) {
            return false;
        }
    }

    static PrimitiveParameters getPrimitiveParameters(int type, String value, String value2, int filterType) {
        return new PrimitiveParameters(type, value, value2, filterType);
    }

    static boolean evalPrimitive(Object object, PrimitiveParameters parms) {
        try {
            // fromValue is null when its text failed to parse, so a bad filter never matches.
            if (object == null || parms.fromValue == null) {
                return false;
            }
            if (parms.filterType == PRIMITIVE_VALUE) {
                return evalPrimitiveField(object, parms);
            }
            // Array filters need a parsed boxed array. PrimitiveArrayList gives typeCode 0 for
            // anything but a primitive array, so such objects fail the type check, and after that
            // check the boxed elements have the same class as the parsed values.
            if ((parms.fromValue instanceof Object[]) == false) {
                return false;
            }
            PrimitiveArrayList list = new PrimitiveArrayList(object);

            if (list.getTypeCode() != parms.type) {
                return false;
            }
            return comparePrimitiveArray(list, (Object[]) parms.fromValue, parms.filterType);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean evalPrimitiveField(Object object, PrimitiveParameters parms) {
        // Reset before the read so a flag left by an earlier call cannot affect this one.
        notFound[0] = false;

        switch (parms.type) {
            case (JVMPI_BYTE):
                byte byt = getByteField(object, object.getClass(), notFound);
                // Inclusive range: with from "5" and to "10", an int field of 7 matches and 11
                // does not. A missing upper bound means no match.
                if (!notFound[0] && parms.toValue != null) {
                    return byt >= ((Number) parms.fromValue).byteValue()
                            && byt <= ((Number) parms.toValue).byteValue();
                }
                return false;
            case (JVMPI_SHORT):
                short shrt = getShortField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return shrt >= ((Number) parms.fromValue).shortValue()
                            && shrt <= ((Number) parms.toValue).shortValue();
                }
                return false;
            case (JVMPI_INT):
                int intt = getIntField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return intt >= ((Number) parms.fromValue).intValue()
                            && intt <= ((Number) parms.toValue).intValue();
                }
                return false;
            case (JVMPI_CHAR):
                char chr = getCharField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return chr >= ((Character) parms.fromValue).charValue()
                            && chr <= ((Character) parms.toValue).charValue();
                }
                return false;
            case (JVMPI_BOOLEAN):
                boolean bool = getBooleanField(object, object.getClass(), notFound);
                // Booleans are tested for equality with fromValue only; toValue is not consulted.
                if (!notFound[0]) {
                    return bool == ((Boolean) parms.fromValue).booleanValue();
                }
                return false;
            case (JVMPI_FLOAT):
                float flt = getFloatField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return flt >= ((Number) parms.fromValue).floatValue()
                            && flt <= ((Number) parms.toValue).floatValue();
                }
                return false;
            case (JVMPI_LONG):
                long lng = getLongField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return lng >= ((Number) parms.fromValue).longValue()
                            && lng <= ((Number) parms.toValue).longValue();
                }
                return false;
            case (JVMPI_DOUBLE):
                double dbl = getDoubleField(object, object.getClass(), notFound);
                if (!notFound[0] && parms.toValue != null) {
                    return dbl >= ((Number) parms.fromValue).doubleValue()
                            && dbl <= ((Number) parms.toValue).doubleValue();
                }
                return false;
        }

        // A type with no case, such as 0, never matches.
        return false;
    }

    /**
     * Compare the primitive array each array entry.
     *
     * @param objectArray array to search
     * @param compareTo compare array to match
     * @return true if and only if the object matches the comparison parameters.
     */
    public static boolean comparePrimitiveArray(List objectArray, Object[] compareTo,
                                                int filterType) {
        // For ENDS_WITH, a 5-element array and 2 values compare array indexes 3 and 4 with value
        // indexes 0 and 1. Fewer elements than values never match, and EQUALS also needs equal
        // lengths.
        if (objectArray.size() < compareTo.length) {
            return false;
        }
        if (filterType == EQUALS && objectArray.size() != compareTo.length) {
            return false;
        }
        if (filterType == CONTAINS) {
            return indexOf(objectArray, compareTo) > -1;
        }
        for (int i = 0; i < compareTo.length; i++) {
            Object o1 = compareTo[i];
            Object o2 = null;

            // Any other filter kind leaves o2 null and fails at the first value, while an empty
            // value array matches.
            if (filterType == STARTS_WITH || filterType == EQUALS) {
                o2 = objectArray.get(i);
            } else if (filterType == ENDS_WITH) {
                o2 = objectArray.get(objectArray.size() - compareTo.length + i);
            }
            if (!equals(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Simplified comparison of two objects: returns true if both are null or if o1 equals o2.
     */
    private static boolean equals(Object o1, Object o2) {
        // Boxed Float and Double compare through equals, so NaN matches NaN but 0.0 does not match
        // -0.0.
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Returns the index in objectArray at which compareTo first occurs as a subarray,
     * or -1 if it does not occur. Returns 0 if the length of compareTo is 0.
     * This behavior is equivalent to that of String.indexOf(String)
     */
    private static int indexOf(List objectArray, Object[] compareTo) {
        // targetCount is the list size and sourceCount is the pattern length.
        int targetCount = objectArray.size();
        int sourceCount = compareTo.length;

        if (targetCount == 0) {
            return sourceCount == 0 ? targetCount : -1;
        }

        if (sourceCount == 0) {
            return 0;
        }

        Object first = compareTo[0];
        int i, max = targetCount - sourceCount;

        // Example: list [1, 2, 3, 2, 5] and values [2, 5] give max 3; the 2 at index 1 is followed
        // by 3, so the scan resumes, and the 2 at index 3 is followed by 5, which returns 3.
        for (i = 0; i <= max; i++) {
            /* Look for first element. */
            if (!equals(objectArray.get(i), first)) {
                while (++i <= max && !equals(objectArray.get(i), first)) ;
            }

            /* Found first element, now look at the rest of compareTo */
            if (i <= max) {
                // j walks the list and k the values from their second positions; reaching end
                // means every value matched.
                int j = i + 1;
                int end = j + sourceCount - 1;
                for (int k = 1; j < end && equals(objectArray.get(j), compareTo[k]); j++, k++) ;

                if (j == end) {
                    /* Found whole sequence. */
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Filter text and options built by getStringParameters and read by evalToString.
     */
    static class StringParameters {
        String value;
        int filterType;
        boolean ignoreCase;

        StringParameters(String value, int filterType, boolean ignoreCase) {
            this.value = value;
            this.filterType = filterType;
            this.ignoreCase = ignoreCase;
        }
    }

    /**
     * Parsed bounds or sequence for evalPrimitive; fromValue and toValue are null when their text
     * fails to parse.
     */
    static class PrimitiveParameters {
        int type;
        Object fromValue;
        Object toValue;
        int filterType;

        PrimitiveParameters(int type, String from, String to, int filterType) {
            this.type = type;
            this.filterType = filterType;
            fromValue = parse(from);
            toValue = parse(to);
        }

        /**
         * PRIMITIVE_VALUE yields one boxed value; otherwise the result is an array. For char each
         * character is one element, so "abc" gives 'a', 'b', 'c'. For other types the text is
         * split on commas, so "1,2,3" with JVMPI_INT gives Integer[] {1, 2, 3}. Empty tokens are
         * skipped, and for byte, short, int and long a token with spaces fails, which makes the
         * whole value null.
         */
        private Object parse(String value) {
            try {
                if (filterType == PRIMITIVE_VALUE) {
                    return parseSingleValue(value);
                }
                if (type == JVMPI_CHAR) {
                    Character buffer[] = new Character[value.length()];
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = new Character(value.charAt(i));
                    }
                    return buffer;
                }
                List values = new ArrayList();
                for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();) {
                    values.add(parseSingleValue(st.nextToken()));
                }
                return values.toArray(getArray(values.size()));
            } catch (Throwable t) {
                // Any parse failure, including null text, is printed and becomes null, which
                // evalPrimitive treats as no match.
                t.printStackTrace();
                return null;
            }
        }

        /**
         * Typed so that toArray returns, for example, Integer[] rather than Object[]; an unknown
         * type returns null, which makes toArray throw and parse return null.
         */
        private Object[] getArray(int len) {
            switch (type) {
                case (JVMPI_BOOLEAN):
                    return new Boolean[len];
                case (JVMPI_CHAR):
                    return new Character[len];
                case (JVMPI_FLOAT):
                    return new Float[len];
                case (JVMPI_DOUBLE):
                    return new Double[len];
                case (JVMPI_BYTE):
                    return new Byte[len];
                case (JVMPI_SHORT):
                    return new Short[len];
                case (JVMPI_INT):
                    return new Integer[len];
                case (JVMPI_LONG):
                    return new Long[len];
            }
            return null;
        }

        private Object parseSingleValue(String value) {
            switch (type) {
                case (JVMPI_BOOLEAN):
                    return Boolean.valueOf(value);
                case (JVMPI_CHAR):
                    // Only the first character is used, and empty text throws and so parses to
                    // null.
                    return new Character(value.charAt(0));
                case (JVMPI_FLOAT):
                    return Float.valueOf(value);
                case (JVMPI_DOUBLE):
                    return Double.valueOf(value);
                case (JVMPI_BYTE):
                    return Byte.valueOf(value);
                case (JVMPI_SHORT):
                    return Short.valueOf(value);
                case (JVMPI_INT):
                    return Integer.valueOf(value);
                case (JVMPI_LONG):
                    return Long.valueOf(value);
            }
            return null;
        }
    }

}
