/*
 * Matches objects against filters of several kinds. Strings are matched by prefix, suffix,
 * substring, equality or regex. Primitive fields are range-checked through native getters,
 * primitive arrays are matched as element sequences, and boolean or string scripts run through
 * ScriptRunner. Parameter objects are built once with the get...Parameters methods and then passed
 * to the eval methods for each object. The eval and script methods catch Throwable and return
 * false or null; script failures stay in a static field until getLastException reads and clears
 * it.
 */
package com.zendeno.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Evaluation
{

    /**
     * Filter modes: PRIMITIVE_VALUE checks a single field, and the string and array comparisons
     * use CONTAINS through REGEXP.
     */
    public static final int PRIMITIVE_VALUE = 1;
    public static final int CONTAINS = 2;
    public static final int STARTS_WITH = 3;
    public static final int ENDS_WITH = 4;
    public static final int EQUALS = 5;
    public static final int REGEXP = 6;

    /**
     * compareString returns false for this mode and the next three, since it handles none of them.
     */
    public static final int EXPRESSION = 7;

    public static final int NULL_REFERENCE = 8;
    public static final int NON_NULL_REFERENCE = 9;
    public static final int INSTANCE_OF = 10;

    // types in primitive array code
    public static final int ZENDENO_BOOLEAN = 4;
    /**
     * These type codes reuse numbers of the filter modes; for example, 7 is both ZENDENO_DOUBLE
     * and EXPRESSION. Which set a number belongs to depends on the parameter it is passed in.
     */
    public static final int ZENDENO_CHAR = 5;
    public static final int ZENDENO_FLOAT = 6;
    public static final int ZENDENO_DOUBLE = 7;
    public static final int ZENDENO_BYTE = 8;
    public static final int ZENDENO_SHORT = 9;
    public static final int ZENDENO_INT = 10;
    public static final int ZENDENO_LONG = 11;

    /**
     * Out-parameter with one element that the native getters use to signal a missing field. It is
     * shared by every call.
     */
    private static boolean notFound[] = new boolean[1];

    /**
     * Native readers of a primitive field of obj that is looked up from class cl; a missing field
     * is reported through notFound[0].
     */
    private static native boolean getBooleanField(Object obj, Class cl, boolean notFound[]);
    private static native char getCharField(Object obj, Class cl, boolean notFound[]);
    private static native float getFloatField(Object obj, Class cl, boolean notFound[]);
    private static native double getDoubleField(Object obj, Class cl, boolean notFound[]);
    private static native byte getByteField(Object obj, Class cl, boolean notFound[]);
    private static native short getShortField(Object obj, Class cl, boolean notFound[]);
    private static native int getIntField(Object obj, Class cl, boolean notFound[]);
    private static native long getLongField(Object obj, Class cl, boolean notFound[]);

    /**
     * A null obj gives false. In case-insensitive mode both sides are lowercased, the regex
     * pattern included. REGEXP uses String.matches, which must cover the whole string, so "abc"
     * matches "a.*" but not "b". An unknown type gives false.
     */
    public static boolean compareString(String obj, String filterText, int type, boolean caseInsensitive)
    {
        if(obj == null) return false;

        if(caseInsensitive)
        {
            filterText = filterText.toLowerCase();
            obj = obj.toLowerCase();
        }
        if(type == STARTS_WITH)
            return obj.startsWith(filterText);
        else if(type == ENDS_WITH)
            return obj.endsWith(filterText);
        else if(type == CONTAINS)
            return obj.contains(filterText);
        else if(type == EQUALS)
            return obj.equals(filterText);
        else if(type == REGEXP)
            return obj.matches(filterText);
        else
            return false;
    }

    // scripting

    private static Throwable lastThrowable;

    /**
     * Hands the isFile flag, the content and the bytecode to the ScriptRunner singleton.
     */
    static void addScriptClass(boolean isFile, final String content, final byte[] bytecode)
    {
        ScriptRunner.getInstance().addClass(isFile, content, bytecode);
    }

    /**
     * param1 is ignored. Any Throwable from the script is stored for getLastException, and the
     * result is false.
     */
    static boolean evalBooleanExpression(Object obj, Object param1)
    {
        try
        {
            return ScriptRunner.getInstance().evaluateBoolean(obj);
        }
        catch(Throwable e)
        {
            lastThrowable = e;
            return false;
        }
    }

    /**
     * When truncate is set, a result over 1000 characters keeps 997 plus "...", so 1500 characters
     * become exactly 1000. A failure is stored and gives null.
     */
    static String runStringScript(Object obj, boolean truncate)
    {
        try
        {
            String s = ScriptRunner.getInstance().evaluateString(obj);
            if(s == null) return null;
            if(truncate && s.length() > 1000)
                s = s.substring(0, 997) + "...";
            return s;
        }
        catch(Throwable e)
        {
            lastThrowable = e;
            return null;
        }
    }

    /**
     * Returns the stored stack trace text once and clears it, so a second call returns null until
     * another script fails.
     */
    static String getLastException()
    {
        if(lastThrowable == null) return null;
        StringWriter sw = new StringWriter();
        lastThrowable.printStackTrace(new PrintWriter(sw));
        lastThrowable = null;
        return sw.toString();
    }

    // toString

    static String getToString(Object obj, Object param1)
    {
        // param1 is ignored. A null obj also lands in the catch, because obj.toString() throws
        // NullPointerException there. Building the message calls e.toString(), which can throw
        // too, hence the plain fallback.
        String s;
        try
        {
            s = obj.toString();
        }
        catch(Throwable e)
        {
            try
            {
                s = "[toString() threw an exception: " + e.toString() + "]";
            }
            catch(Throwable e2)
            {
                s = "[toString() threw an exception]";
            }
        }
        if(s == null) return null;
        // Results over 10000 characters are cut to 9997 plus "...", exactly 10000.
        if(s.length() > 10000) s = s.substring(0, 9997) + "...";
        return s;
    }

    // string objects: toString

    static StringParameters getStringParameters(String value, int filterType, boolean caseInsensitive)
    {
        return new StringParameters(value, filterType, caseInsensitive);
    }

    /**
     * Matches obj.toString() against sp. A null obj, or an exception from toString or from the
     * comparison, gives false.
     */
    static boolean evalToString(Object obj, StringParameters sp)
    {
        try
        {
            if(obj == null) return false;
            return compareString(obj.toString(), sp.value, sp.filterType, sp.ignoreCase);
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    /**
     * One string filter: the text, the mode constant and the case flag.
     */
    static class StringParameters
    {
        String value;
        int filterType;
        boolean ignoreCase;

        StringParameters(String value, int filterType, boolean ignoreCase)
        {
            this.value = value;
            this.filterType = filterType;
            this.ignoreCase = ignoreCase;
        }
    }

    // primitives

    static PrimitiveParameters getPrimitiveParameters(int type, String from, String to, int filterType)
    {
        return new PrimitiveParameters(type, from, to, filterType);
    }

    /**
     * With PRIMITIVE_VALUE the object's own primitive field is checked. Otherwise obj is wrapped
     * as a PrimitiveArrayList whose type code must equal pp.type, and its elements are matched
     * against the parsed filter array. A null fromValue, meaning the filter text failed to parse,
     * makes every object fail.
     */
    static boolean evalPrimitive(Object obj, PrimitiveParameters pp)
    {
        try
        {
            if(obj == null || pp.fromValue == null) return false;
            if(pp.filterType == PRIMITIVE_VALUE)
                return evalPrimitiveField(obj, pp);
            // The array modes need the Object[] that parse produces for them; any other value
            // fails.
            if(!(pp.fromValue instanceof Object[])) return false;
            PrimitiveArrayList pal = new PrimitiveArrayList(obj);
            if(pal.getType() != pp.type) return false;
            return comparePrimitiveArray(pal, (Object[])pp.fromValue, pp.filterType);
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    private static boolean evalPrimitiveField(Object obj, PrimitiveParameters pp)
    {
        // Cleared before each read so a flag left by an earlier call is not seen.
        notFound[0] = false;
        switch(pp.type)
        {
            case ZENDENO_BOOLEAN:
                boolean b = getBooleanField(obj, obj.getClass(), notFound);
                if(notFound[0]) return false;
                // A boolean is compared for equality with fromValue; toValue is not used.
                return b == ((Boolean)pp.fromValue).booleanValue();

            case ZENDENO_CHAR:
                char c = getCharField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                // The other types use the inclusive range from fromValue to toValue, so a range
                // from 10 to 20 accepts both 10 and 20. A missing toValue fails.
                return c >= ((Character)pp.fromValue).charValue() && c <= ((Character)pp.toValue).charValue();

            case ZENDENO_FLOAT:
                float f = getFloatField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return f >= ((Number)pp.fromValue).floatValue() && f <= ((Number)pp.toValue).floatValue();

            case ZENDENO_DOUBLE:
                double d = getDoubleField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return d >= ((Number)pp.fromValue).doubleValue() && d <= ((Number)pp.toValue).doubleValue();

            case ZENDENO_BYTE:
                byte by = getByteField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return by >= ((Number)pp.fromValue).byteValue() && by <= ((Number)pp.toValue).byteValue();

            case ZENDENO_SHORT:
                short sh = getShortField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return sh >= ((Number)pp.fromValue).shortValue() && sh <= ((Number)pp.toValue).shortValue();

            case ZENDENO_INT:
                int iv = getIntField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return iv >= ((Number)pp.fromValue).intValue() && iv <= ((Number)pp.toValue).intValue();

            case ZENDENO_LONG:
                long lv = getLongField(obj, obj.getClass(), notFound);
                if(notFound[0] || pp.toValue == null) return false;
                return lv >= ((Number)pp.fromValue).longValue() && lv <= ((Number)pp.toValue).longValue();
        }
        // Unknown type codes give false.
        return false;
    }

    /**
     * Filter for a primitive value or array: the type code, the mode, and the parsed bounds or
     * element arrays.
     */
    static class PrimitiveParameters
    {
        int type;
        Object fromValue;
        Object toValue;
        int filterType;

        PrimitiveParameters(int type, String fromText, String toText, int filterType)
        {
            this.type = type;
            this.filterType = filterType;
            // Parsing depends on type and filterType, so these assignments must come after those
            // fields are set.
            fromValue = parse(fromText);
            toValue = parse(toText);
        }

        /**
         * Returns one boxed value for PRIMITIVE_VALUE and an element array for the other modes.
         * Any exception, such as "x" for an int or a null text for an int, prints a stack trace
         * and gives null. Boolean.valueOf accepts any text, so a single boolean value never fails.
         */
        private Object parse(String text)
        {
            try
            {
                if(filterType == PRIMITIVE_VALUE)
                    return parseSingleValue(text);
                if(type == ZENDENO_CHAR)
                {
                    // every character of the text is one element
                    Character characters[] = new Character[text.length()];
                    for(int i = 0; i < characters.length; i++)
                        characters[i] = text.charAt(i);
                    return characters;
                }
                // Splits on commas; StringTokenizer drops empty tokens and tokens are not trimmed.
                // So as INT, "1,,2" gives {1,2} while "1, 2" fails and gives null.
                List list = new ArrayList();
                StringTokenizer st = new StringTokenizer(text, ",");
                while(st.hasMoreTokens())
                    list.add(parseSingleValue(st.nextToken()));
                return list.toArray(getArray(list.size()));
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Creates a typed array so the result carries the boxed element class. An unknown type
         * throws, which parse turns into null.
         */
        private Object[] getArray(int size)
        {
            switch(type)
            {
                case ZENDENO_BOOLEAN:
                    return new Boolean[size];

                case ZENDENO_CHAR:
                    return new Character[size];

                case ZENDENO_FLOAT:
                    return new Float[size];

                case ZENDENO_DOUBLE:
                    return new Double[size];

                case ZENDENO_BYTE:
                    return new Byte[size];

                case ZENDENO_SHORT:
                    return new Short[size];

                case ZENDENO_INT:
                    return new Integer[size];

                case ZENDENO_LONG:
                    return new Long[size];
            }
            throw new IllegalArgumentException(String.valueOf(type));
        }

        /**
         * A char value takes only the first character, and an empty string throws. Unknown types
         * give null.
         */
        private Object parseSingleValue(String s)
        {
            switch(type)
            {
                case ZENDENO_BOOLEAN:
                    return Boolean.valueOf(s);

                case ZENDENO_CHAR:
                    return Character.valueOf(s.charAt(0));

                case ZENDENO_FLOAT:
                    return Float.valueOf(s);

                case ZENDENO_DOUBLE:
                    return Double.valueOf(s);

                case ZENDENO_BYTE:
                    return Byte.valueOf(s);

                case ZENDENO_SHORT:
                    return Short.valueOf(s);

                case ZENDENO_INT:
                    return Integer.valueOf(s);

                case ZENDENO_LONG:
                    return Long.valueOf(s);

            }
            return null;
        }

    }

    /**
     * The list must be at least as long as the filter, and EQUALS also needs equal length.
     * STARTS_WITH compares the first elements, ENDS_WITH the last ones, and CONTAINS searches for
     * a contiguous run. Any other mode compares each filter element with null.
     */
    public static boolean comparePrimitiveArray(List pal, Object filterPal[], int filterMode)
    {
        if(pal.size() < filterPal.length) return false;
        if(filterMode == Evaluation.EQUALS && pal.size() != filterPal.length) return false;

        if(filterMode == Evaluation.CONTAINS)
        {
            int index = indexOf(pal, filterPal);
            return index > -1;
        }

        for(int i = 0; i < filterPal.length; i++)
        {
            Object obj1 = filterPal[i];
            Object obj2 = null;
            // For ENDS_WITH with a list of 5 and a filter of 2, i = 0 and 1 map to list positions
            // 3 and 4.
            if(filterMode == Evaluation.STARTS_WITH || filterMode == Evaluation.EQUALS)
                obj2 = pal.get(i);
            else if(filterMode == Evaluation.ENDS_WITH)
                obj2 = pal.get(pal.size() - filterPal.length + i);
            if(!equals(obj1, obj2))
                return false;
        }

        return true;
    }

    /**
     * Two nulls are equal, and a null first argument equals only null.
     */
    private static boolean equals(Object o1, Object o2)
    {
        if(o1 == null && o2 == null) return true;
        if(o1 == null) return false;
        return o1.equals(o2);
    }

    /**
     * Returns the first index where filterPal occurs as a contiguous run in pal, or -1. An empty
     * filter is found at 0, including in an empty list.
     */
    private static int indexOf(List pal, Object filterPal[])
    {
        int sourceCount = pal.size();
        int targetCount = filterPal.length;

        if(sourceCount == 0)
            return targetCount != 0 ? -1 : sourceCount;
        if(targetCount == 0)
            return 0;

        Object first = filterPal[0];
        // Last start position at which the filter still fits; 6 elements and a 2-element filter
        // give max 4.
        int max = sourceCount - targetCount;

        for(int i = 0; i <= max; i++)
        {
            // Advances i to the next element equal to the filter's first one, or past max if none
            // is left.
            if(!equals(pal.get(i), first))
                while(++i <= max && !equals(pal.get(i), first));
            if(i <= max)
            {
                // Compares the rest of the filter, and j reaches end only if every element
                // matches. For the list [1,2,1,3] and the filter [1,3], start 0 fails at 2, then
                // the scan moves to index 2, matches, and returns 2.
                int j = i + 1;
                int end = j + targetCount - 1;
                for(int k = 1; j < end && equals(pal.get(j), filterPal[k]); k++)
                    j++;
                if(j == end)
                    return i;
            }
        }

        return -1;
    }

}
