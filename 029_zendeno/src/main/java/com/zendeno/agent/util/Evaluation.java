/*
 * Evaluates filter conditions against objects: string tests on toString(), single primitive fields
 * read through the native getters, and primitive arrays viewed as lists through ValueListView,
 * plus script evaluation forwarded to ScriptEvaluator. Callers first build a StringParameters or
 * PrimitiveParameters with getStringParameters or getPrimitiveParameters, which parse the
 * condition text once, and then pass it to evalToString or evalPrimitive for each object. Failures
 * are swallowed and turn into false or null. Script failures are also kept in the static
 * lastThrowable until getLastException reads and clears it. The static notFound slot is shared by
 * every native getter call.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.NativeAgentMethods;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utilities that are used when an agent property is evaluated
 * and values need to be collected.
 */
public class Evaluation {
    /**
     * Operation codes 2 to 6 are matched by compareString and comparePrimitiveArray, while
     * PRIMITIVE_VALUE selects a single field comparison instead of an array comparison; the type
     * codes 4 to 11 below reuse the same numbers but are stored in the separate type field, never
     * in filterType.
     */
    public static final int
            // Property attribute
            PRIMITIVE_VALUE=1,

            // Operations
            CONTAINS=2,
            STARTS_WITH=3,
            ENDS_WITH=4,
            EQUALS=5,
            REGEXP=6,

            // Property types
            EXPRESSION_LIVE=7,
            NULL_REFERENCE=8,
            NON_NULL_REFERENCE=9,
            INSTANCE_OF=10,
            EXPRESSION_DUMP=11;

    // Java types
    public static final int ZENDENO_BOOLEAN=4, ZENDENO_CHAR=5, ZENDENO_FLOAT=6,
            ZENDENO_DOUBLE=7, ZENDENO_BYTE=8, ZENDENO_SHORT=9, ZENDENO_INT=10,
            ZENDENO_LONG=11;

    static {
        try {
            // A registration failure is only printed, so class initialization still completes.
            NativeAgentMethods.register(Evaluation.class, 28);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * One-slot out-parameter for the native getters; evalPrimitiveField treats a true value after
     * a call as no field value found.
     */
    private static boolean[] notFound=new boolean[1];
    /**
     * Holds only the latest script failure, so a newer failure overwrites one that was never read.
     */
    private static Throwable lastThrowable;

    /**
     * evalPrimitiveField always passes the referent's runtime class as the second argument.
     */
    private static native boolean getBooleanField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native char getCharField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native float getFloatField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native double getDoubleField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native byte getByteField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native short getShortField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native int getIntField(Object o, Class serializationHandleClass, boolean[] notFound);
    private static native long getLongField(Object o, Class serializationHandleClass, boolean[] notFound);

    /**
     * With ignoreCase both sides are lowercased before comparing, and REGEXP uses String.matches,
     * so the pattern must cover the whole string: "ab" does not match "xaby" but ".*ab.*" does.
     */
    public static boolean compareString(String s, String condition, int filterType, boolean ignoreCase) {
        if (s==null) return false;
        if (ignoreCase) {
            condition=condition.toLowerCase();
            s=s.toLowerCase();
        }
        if (filterType==STARTS_WITH) return s.startsWith(condition);
        else if (filterType==ENDS_WITH) return s.endsWith(condition);
        else if (filterType==CONTAINS) return s.contains(condition);
        else if (filterType==EQUALS) return s.equals(condition);
        else if (filterType==REGEXP) return s.matches(condition);
        // Any other code, PRIMITIVE_VALUE included, gives false.
        return false;
    }

    static void addScriptClass(boolean isJs, String className, byte[] bytes) {
        ScriptEvaluator.getInstance().addScript(isJs, className, bytes);
    }

    static boolean evalBooleanExpression(Object scriptParameters, Object object) {
        try {
            // Only scriptParameters reaches the evaluator, and the object argument is ignored; any
            // throwable becomes false and is kept for getLastException.
            return ScriptEvaluator.getInstance().evaluateBoolean(scriptParameters);
        } catch(Throwable t) {
            lastThrowable=t;
            return false;
        }
    }

    static String runStringScript(Object scriptParameters, boolean truncate) {
        try {
            String s=ScriptEvaluator.getInstance().evaluateString(scriptParameters);
            if (s==null) return null;
            int characterCount=1000;
            // A 1500-character result becomes its first 997 characters plus "...", exactly 1000
            // characters.
            if (truncate && s.length()>characterCount) s=s.substring(0, characterCount-3)+"...";
            return s;
        } catch(Throwable t) {
            lastThrowable=t;
            // A null return also comes from a null script result, so getLastException tells the
            // two cases apart.
            return null;
        }
    }

    static String getLastException() {
        if (lastThrowable==null) return null;
        StringWriter stringWriter=new StringWriter();
        PrintWriter printWriter=new PrintWriter(stringWriter);
        lastThrowable.printStackTrace(printWriter);
        // Clearing after rendering means each failure is reported at most once.
        lastThrowable=null;
        return stringWriter.toString();
    }

    static String getToString(Object referent, Object nativeHelperParameters) {
        String s;
        try {
            s=referent.toString();
        } catch(Throwable t) {
            try {
                // Building this text calls t.toString(), which can itself throw; the inner
                // fallback then uses fixed text.
                s="[toString() threw an exception: "+t+"]";
            } catch(Throwable t2) {
                s="[toString() threw an exception]";
            }
        }
        if (s==null) return null;
        // A longer string is cut to 9997 characters plus "...", 10000 in total.
        if (s.length()>10000) s=s.substring(0, 9997)+"...";
        return s;
    }

    static StringParameters getStringParameters(String value, int filterType, boolean ignoreCase) {
        StringParameters result=new StringParameters(value, filterType, ignoreCase);
        return result;
    }

    static boolean evalToString(Object referent, StringParameters parameters) {
        try {
            // A null referent, or any exception from toString or the comparison, gives false.
            if (referent==null) return false;
            String s=referent.toString();
            return compareString(s, parameters.value, parameters.filterType, parameters.ignoreCase);
        } catch(Throwable t) {
            return false;
        }
    }


    static PrimitiveParameters getPrimitiveParameters(int type, String fromValueString, String toValueString, int filterType) {
        PrimitiveParameters result=new PrimitiveParameters(type, fromValueString, toValueString, filterType);
        return result;
    }

    static boolean evalPrimitive(Object referent, PrimitiveParameters parameters) {
        try {
            // fromValue is null when PrimitiveParameters could not parse the condition, so a
            // malformed condition never matches.
            if (referent==null || parameters.fromValue==null) return false;
            if (parameters.filterType==PRIMITIVE_VALUE) return evalPrimitiveField(referent, parameters);
            // Array modes need fromValue parsed as an array, and the list view's element type code
            // must equal parameters.type.
            if (!(parameters.fromValue instanceof Object[])) return false;

            ValueListView valueListView=new ValueListView(referent);
            if (!(valueListView.getElementType()==parameters.type)) return false;

            return comparePrimitiveArray(valueListView, (Object[])parameters.fromValue, parameters.filterType);
        } catch(Throwable t) {
            return false;
        }
    }

    private static boolean evalPrimitiveField(Object referent, PrimitiveParameters parameters) {
        // Reset so a value left by an earlier call is not read as this call's result.
        notFound[0]=false;
        switch (parameters.type) {
            case ZENDENO_BOOLEAN: {
                boolean value = getBooleanField(referent, referent.getClass(), notFound);
                // Booleans test equality and ignore toValue; every other type tests the inclusive
                // range fromValue..toValue, so an int field of 5 matches "1".."10" and 11 does
                // not, and a null toValue makes the result false.
                if (!notFound[0]) return (value == (Boolean) parameters.fromValue);
                break;
            }
            case ZENDENO_CHAR: {
                char value = getCharField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= (Character) parameters.fromValue &&
                        value <= (Character) parameters.toValue);
                break;
            }
            case ZENDENO_FLOAT: {
                float value = getFloatField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).floatValue() &&
                        value <= ((Number) parameters.toValue).floatValue());
                break;
            }
            case ZENDENO_DOUBLE: {
                double value = getDoubleField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).doubleValue() &&
                        value <= ((Number) parameters.toValue).doubleValue());
                break;
            }
            case ZENDENO_BYTE: {
                byte value = getByteField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).byteValue() &&
                        value <= ((Number) parameters.toValue).byteValue());
                break;
            }
            case ZENDENO_SHORT: {
                short value = getShortField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).shortValue() &&
                        value <= ((Number) parameters.toValue).shortValue());
                break;
            }
            case ZENDENO_INT: {
                int value = getIntField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).intValue() &&
                        value <= ((Number) parameters.toValue).intValue());
                break;
            }
            case ZENDENO_LONG: {
                long value = getLongField(referent, referent.getClass(), notFound);
                if (!notFound[0] && parameters.toValue != null) return (value >= ((Number) parameters.fromValue).longValue() &&
                        value <= ((Number) parameters.toValue).longValue());
                break;
            }
            // An unknown type code never matches.
            default: return false;
        }
        return false;
    }

    public static boolean comparePrimitiveArray(List list, Object[] condition, int filterType) {
        // A condition longer than the list never matches, and EQUALS also needs equal lengths.
        if (list.size()<condition.length) return false;
        if (filterType==EQUALS && list.size()!=condition.length) return false;

        if (filterType==CONTAINS) {
            // CONTAINS looks for a contiguous run, so [1,2,3,4] contains [2,3] but not [2,4].
            return (indexOf(list, condition)>-1);
        } else {
            for (int i = 0; i < condition.length; i++) {
                Object elem = condition[i];
                Object compare=null;
                // STARTS_WITH and EQUALS compare from index 0, and ENDS_WITH from size minus
                // condition length, so a size of 5 with 2 conditions checks indices 3 and 4; other
                // codes leave compare null and pass only if every condition element is null.
                if (filterType==STARTS_WITH || filterType==EQUALS) compare=list.get(i);
                else if (filterType==ENDS_WITH) compare=list.get(list.size()-condition.length+i);
                if (!equals(elem, compare)) return false;
            }
            return true;
        }
    }

    /**
     * Null-aware equality that delegates to o1.equals, so wrappers of different classes such as
     * Integer 1 and Long 1 are unequal.
     */
    private static boolean equals(Object o1, Object o2) {
        if (o1==null && o2==null) return true;
        if (o1==null) return false;
        return o1.equals(o2);
    }

    private static int indexOf(List source, Object[] target) {
        int sourceCount = source.size();
        int targetCount = target.length;

        // An empty source matches only an empty target, at index 0, and an empty target matches at
        // 0.
        if (sourceCount==0) return (targetCount==0)?sourceCount:-1;
        if (targetCount==0) return 0;

        Object first=target[0];
        // max is the last start index where the whole target still fits.
        int max = (sourceCount - targetCount);

        for (int i = 0; i <= max; i++) {
            // Skip ahead to the next position holding the target's first element.
            while (i <= max && !equals(source.get(i), first)) {
                ++i;
            }
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                // Walk the remaining elements until the first mismatch; j reaching end means all
                // of them matched, so for source [1,2,3] and target [2,3], i=1 and j runs from 2
                // to 3 before returning 1.
                for (int k = 1; j < end && equals(source.get(j), target[k]); j++, k++) {
                }
                if (j == end) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * fromValue and toValue hold one wrapper in PRIMITIVE_VALUE mode, a typed wrapper array
     * otherwise, or null when parsing failed.
     */
    static class PrimitiveParameters {
        int type;
        Object fromValue;
        Object toValue;
        int filterType;

        PrimitiveParameters(int type, String fromValue, String toValue, int filterType) {
            this.type=type;
            this.filterType=filterType;
            // type and filterType must be set before parse, because parse branches on both.
            this.fromValue=parse(fromValue);
            this.toValue=parse(toValue);
        }

        private Object parse(String s) {
            try {
                if (filterType==PRIMITIVE_VALUE) return parseSingleValue(s);

                if (type==ZENDENO_CHAR) {
                    // For chars each character is an element, so "abc" gives ['a','b','c']; other
                    // types are comma-separated, so "1,2,3" as INT gives Integer[]{1,2,3}.
                    Character chars[] = new Character[s.length()];
                    for (int i=0; i<chars.length; i++) chars[i]=s.charAt(i);
                    return chars;
                }

                List l=new ArrayList();
                // StringTokenizer skips empty tokens, so "1,,2" yields two elements, and tokens
                // are not trimmed, so "1, 2" fails to parse and gives null.
                StringTokenizer stringTokenizer=new StringTokenizer(s, ",");
                while (stringTokenizer.hasMoreTokens()) {
                    l.add(parseSingleValue(stringTokenizer.nextToken()));
                }
                // A typed array lets elements compare by equals with the list view's elements; an
                // unknown type throws in getArray and ends as null.
                return l.toArray(getArray(l.size()));
            } catch(Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        private Object[] getArray(int count) {
            switch(type) {
                case ZENDENO_BOOLEAN: return new Boolean[count];
                case ZENDENO_CHAR: return new Character[count];
                case ZENDENO_FLOAT: return new Float[count];
                case ZENDENO_DOUBLE: return new Double[count];
                case ZENDENO_BYTE: return new Byte[count];
                case ZENDENO_SHORT: return new Short[count];
                case ZENDENO_INT: return new Integer[count];
                case ZENDENO_LONG: return new Long[count];
                default: throw new IllegalArgumentException(String.valueOf(type));
            }
        }

        private Object parseSingleValue(String s) {
            switch(type) {
                case ZENDENO_BOOLEAN: return Boolean.valueOf(s);
                // Only the first character is used, and an empty string throws, which makes parse
                // return null.
                case ZENDENO_CHAR: return s.charAt(0);
                case ZENDENO_FLOAT: return Float.valueOf(s);
                case ZENDENO_DOUBLE: return Double.valueOf(s);
                case ZENDENO_BYTE: return Byte.valueOf(s);
                case ZENDENO_SHORT: return Short.valueOf(s);
                case ZENDENO_INT: return Integer.valueOf(s);
                case ZENDENO_LONG: return Long.valueOf(s);
                default: return null;
            }
        }
    }

    /**
     * Condition for evalToString, compared through compareString.
     */
    static class StringParameters {
        String value;
        int filterType;
        boolean ignoreCase;

        StringParameters(String value, int filterType, boolean ignoreCase) {
            this.value=value;
            this.filterType=filterType;
            this.ignoreCase=ignoreCase;
        }
    }
}
