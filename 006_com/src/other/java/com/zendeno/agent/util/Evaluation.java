/*
 * Provides the static matchers used for runtime filters. `compareString` and `evalToString` match
 * text by filter kind. `evalPrimitive` checks a primitive field against an inclusive range through
 * native field readers, or matches a primitive array against a parsed pattern. Script calls go
 * through the `ScriptEvaluator` singleton; their failures return false or null and keep the
 * throwable in `lastThrowable` until `getLastException` collects it. `notFound` and
 * `lastThrowable` are static, so all callers share them.
 */
package com.zendeno.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * This class evaluates different expressions for runtime filters.
 */
public class Evaluation {
    /**
     * Filter kinds are compared against `filterType` fields.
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
     * Primitive type codes are compared against `type` fields; their numbers overlap the filter
     * kinds above, so the two sets must never be compared with each other.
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
     * One-element out-parameter for the native readers, which set slot 0 to true when the object
     * has no matching field; it is cleared before each read.
     */
    private static boolean[] notFound = new boolean[1];
    private static Throwable lastThrowable;

    private static native boolean getBooleanField(Object object, Class clazz, boolean[] notFound);
    private static native char getCharField(Object object, Class clazz, boolean[] notFound);
    private static native float getFloatField(Object object, Class clazz, boolean[] notFound);
    private static native double getDoubleField(Object object, Class clazz, boolean[] notFound);
    private static native byte getByteField(Object object, Class clazz, boolean[] notFound);
    private static native short getShortField(Object object, Class clazz, boolean[] notFound);
    private static native int getIntField(Object object, Class clazz, boolean[] notFound);
    private static native long getLongField(Object object, Class clazz, boolean[] notFound);

    /**
     * A null string never matches. With `ignoreCase`, both sides are lowercased first, including a
     * regular expression. `REGEXP` must match the whole string, and an unknown kind gives false.
     * For example, "FooBar" with pattern "bar", `ENDS_WITH` and `ignoreCase` gives true.
     */
    public static boolean compareString(String s, String pattern, final int filterType, boolean ignoreCase) {
        if (s == null) return false;
        if (ignoreCase) {
            pattern = pattern.toLowerCase();
            s = s.toLowerCase();
        }
        if (filterType == STARTS_WITH) {
            return s.startsWith(pattern);            
        } else if (filterType == ENDS_WITH) {
            return s.endsWith(pattern);
        } else if (filterType == CONTAINS) {
            return s.contains(pattern);
        } else if (filterType == EQUALS) {
            return s.equals(pattern);
        } else if (filterType == REGEXP) {
            return s.matches(pattern);
        } else {
            return false;
        }
    }

    static void addScriptClass(boolean tmpFileByte, String fullClassName, byte[] classBytes) {
        ScriptEvaluator.getInstance().addClass(tmpFileByte, fullClassName, classBytes);
    }

    static boolean evalBooleanExpression(Object params, Object obj) {
        try {
            // Any failure is stored for `getLastException` and read as false.
            return ScriptEvaluator.getInstance().evaluateBoolean(params);
        } catch (Throwable t) {
            lastThrowable = t;
            return false;
        }
    }

    static String runStringScript(Object params) {
        try {
            String result = ScriptEvaluator.getInstance().evaluateString(params);
            if (result == null) return null;
            // A longer result is cut to 997 characters plus "...", so it never exceeds 1000
            // characters.
            return result.length() <= 1000 ? result : result.substring(0, 997) + "...";
        } catch (Throwable t) {
            lastThrowable = t;
            return null;
        }
    }

    /**
     * Returns the stored failure's stack trace as text and clears it, so each failure is reported
     * only once.
     */
    static String getLastException() {
        if (lastThrowable == null) return null;
        StringWriter sw = new StringWriter();
        lastThrowable.printStackTrace(new PrintWriter(sw));
        lastThrowable = null;
        return sw.toString();
    }    

    /**
     * A `toString` that throws is replaced by bracketed text instead of a failure. Results longer
     * than 10000 characters are cut to 9997 plus "...".
     */
    static String getToString(Object o, Object dummy) {
        String s;
        try {
            s = o.toString();
        } catch (Throwable t) {
            try {
                s = "[toString() threw an exception: " + t.toString() + "]";
            } catch (Throwable t1) {
                s = "[toString() threw an exception]";
            }
        }
        if (s == null) return null;
        return s.length() <= 10000 ? s : s.substring(0, 9997) + "...";
    }

    static Evaluation$StringParameters getStringParameters(String value, int filterType, boolean ignoreCase) {
        return new Evaluation$StringParameters(value, filterType, ignoreCase);
    }

    static boolean evalToString(Object o, Evaluation$StringParameters stringParameters) {
        try {
            // A null object and any exception from `toString` or the comparison both count as no
            // match.
            if (o == null) return false;
            return compareString(o.toString(), stringParameters.value, stringParameters.filterType, stringParameters.ignoreCase);
        } catch (Throwable t) {
            return false;
        }
    }

    static Evaluation$PrimitiveParameters getPrimitiveParameters(int primitiveType, String fromValue, String toValue, int filterType) {
        return new Evaluation$PrimitiveParameters(primitiveType, fromValue, toValue, filterType);
    }

    static boolean evalPrimitive(Object object, Evaluation$PrimitiveParameters pp) {
        try {
            if (object == null) return false;
            // A null `fromValue` means the filter's text failed to parse, so nothing can match.
            if (pp.fromValue == null) return false;
            if (pp.filterType == PRIMITIVE_VALUE) {
                return evalPrimitiveField(object, pp);
            } else {
                // An array-kind filter needs the parsed array form; otherwise it fails.
                if (!(pp.fromValue instanceof Object[])) {
                    return false;
                }
                PrimitiveArrayList pal = new PrimitiveArrayList(object);
                // The array's element type must equal the filter's type code before the elements
                // are compared.
                if (pal.getTypeCode() != pp.type) return false;
                return comparePrimitiveArray(pal, (Object[]) pp.fromValue, pp.filterType);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the field through the native getter for `pp.type` and tests it against the inclusive
     * range `[fromValue, toValue]`; for example, `JVMPI_INT` from 1 to 5 accepts 5. Boolean fields
     * are instead tested for equality with `fromValue`, and `toValue` is ignored.
     */
    private static boolean evalPrimitiveField(Object object, Evaluation$PrimitiveParameters pp) {
        notFound[0] = false;
        switch (pp.type) {
            case Evaluation.JVMPI_BOOLEAN:
                boolean booleanValue = getBooleanField(object, object.getClass(), notFound);
                // A missing field never matches.
                if (notFound[0]) return false;
                return booleanValue == ((Boolean) pp.fromValue).booleanValue();
            case Evaluation.JVMPI_BYTE:
                byte byteValue = getByteField(object, object.getClass(), notFound);
                // Every case other than boolean needs an upper bound; without one the filter
                // fails.
                if (notFound[0] || pp.toValue == null) return false;                
                return byteValue >= ((Number) pp.fromValue).byteValue() && byteValue <= ((Number) pp.toValue).byteValue();
            case Evaluation.JVMPI_CHAR:
                char charValue = getCharField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;
                return charValue >= ((Character) pp.fromValue).charValue() && charValue <= ((Character) pp.toValue).charValue();
            case Evaluation.JVMPI_DOUBLE:
                double doubleValue = getDoubleField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;                
                return doubleValue >= ((Number) pp.fromValue).doubleValue() && doubleValue <= ((Number) pp.toValue).doubleValue();
            case Evaluation.JVMPI_FLOAT:
                float floatValue = getFloatField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;
                return floatValue >= ((Number) pp.fromValue).floatValue() && floatValue <= ((Number) pp.toValue).floatValue();
            case Evaluation.JVMPI_INT:
                int intValue = getIntField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;
                return intValue >= ((Number) pp.fromValue).intValue() && intValue <= ((Number) pp.toValue).intValue();
            case Evaluation.JVMPI_LONG:
                long longValue = getLongField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;
                return longValue >= ((Number) pp.fromValue).longValue() && longValue <= ((Number) pp.toValue).longValue();
            case Evaluation.JVMPI_SHORT:
                short shortValue = getShortField(object, object.getClass(), notFound);
                if (notFound[0] || pp.toValue == null) return false;
                return shortValue >= ((Number) pp.fromValue).shortValue() && shortValue <= ((Number) pp.toValue).shortValue();
            default:
                return false;
        }
    }

    /**
     * The array b represents a pattern against which the list l is matched.
     */
    public static boolean comparePrimitiveArray(List l, Object[] b, final int filterType) {
        // A pattern longer than the list can never match under any kind.
        if (l.size() < b.length) return false;
        if (filterType == EQUALS && l.size() != b.length) return false;
        // `CONTAINS` matches the pattern anywhere as a contiguous run.
        if (filterType == CONTAINS) return indexOf(l, b) > -1;
        for (int i = 0; i < b.length; i++) {
            Object bElement = b[i];
            Object lElement = null;
            // `STARTS_WITH` and `EQUALS` compare from index 0; `ENDS_WITH` aligns the pattern with
            // the tail, so `l=[1,2,3,4]` and `b=[3,4]` compare `l[2]` and `l[3]`. Any other kind
            // leaves `lElement` null, so a non-empty pattern without null elements fails.
            if (filterType == STARTS_WITH || filterType == EQUALS) {
                lElement = l.get(i);
            } else if (filterType == ENDS_WITH) {
                lElement = l.get(l.size() - b.length + i);
            }
            if (!equals(bElement, lElement)) return false;
        }
        return true;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object a, Object b) {
        if (a == null && b == null) return true;
        if (a == null) return false;
        return a.equals(b);
    }

    /**
     * Returns the first index in `source` where `target` appears as a contiguous run, or -1 if it
     * does not. An empty target matches at 0, and an empty source matches only an empty target.
     * `max` is the last start index that leaves room for the whole target.
     */
    private static int indexOf(List source,  Object[] target) {
        int sourceCount = source.size();
        int targetCount = target.length;

        if (sourceCount == 0) return targetCount == 0 ? sourceCount : -1;
        if (targetCount == 0) return 0;

        Object first = target[0];
        int max = sourceCount - targetCount;

        // The inner `while` advances `i` to the next place where the first target element occurs.
        for (int i = 0; i <= max; i++) {
            /* Look for first element. */
            if (!equals(source.get(i), first)) {
                while (++i <= max && !equals(source.get(i), first));
            }

            /* Found first element, now compare the rest of the target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                // Compares `target[1..]` against the elements after `i`. For example, with source
                // `[1,2,1,3]` and target `[1,3]`, start 0 fails on the 2, and start 2 reaches
                // `end` and is returned.
                for (int k = 1; j < end && equals(source.get(j), target[k]); j++, k++);

                if (j == end) {
                    /* Found whole target. */
                    return i;
                }
            }
        }

        // No start position matched the whole target.
        return -1;
    }

}
