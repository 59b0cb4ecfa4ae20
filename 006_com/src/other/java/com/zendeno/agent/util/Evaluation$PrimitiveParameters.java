/*
 * Holds a primitive filter's type code and filter kind, along with its two values parsed into
 * boxed form. For the `PRIMITIVE_VALUE` kind, `fromValue` and `toValue` are single values that
 * `Evaluation` uses as an inclusive range. For the other kinds they are typed arrays that act as a
 * pattern. A string that cannot be parsed gives null, which `Evaluation` treats as no match.
 */
package com.zendeno.agent.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class Evaluation$PrimitiveParameters {
    int type;
    Object fromValue;
    Object toValue;
    int filterType;

    /**
     * `filterType` must be assigned before `parse` runs, because `parse` reads it to choose
     * between a single value and an array.
     */
    Evaluation$PrimitiveParameters(int type, String fromValue, String toValue, int filterType) {
        this.type = type;
        this.filterType = filterType;
        this.fromValue = parse(fromValue);
        this.toValue = parse(toValue);
    }

    private Object parse(String text) {
        try {
            // A single value is boxed by type; for example, `JVMPI_INT` with "42" gives `Integer`
            // 42.
            if (this.filterType == Evaluation.PRIMITIVE_VALUE) return parseSingleValue(text);
            // For chars, each character becomes one element and commas are not separators; for
            // example, "a,b" gives `{'a', ',', 'b'}`.
            if (type == Evaluation.JVMPI_CHAR) {
                Character[] chars = new Character[text.length()];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = new Character(text.charAt(i));
                }
                return chars;
            } else {
                List l = new ArrayList();
                // Other types split on commas; for example, `JVMPI_INT` with "1,2,3" gives
                // `Integer[]{1, 2, 3}`.
                StringTokenizer stringTokenizer = new StringTokenizer(text, ",");
                while (stringTokenizer.hasMoreTokens()) {
                    Object o = parseSingleValue(stringTokenizer.nextToken());
                    l.add(o);
                }
                // Passing a typed array makes the result an `Integer[]`, `Long[]` and so on. For a
                // type code with no case, `getArray` returns null, `toArray` throws, and the catch
                // below returns null.
                return l.toArray(getArray(l.size()));
            }
        } catch (Throwable t) {
            // A null text, a number format error, or an empty char value all end here with null.
            t.printStackTrace();
            return null;
        }
    }

    private Object[] getArray(int size) {
        switch(type) {
            case Evaluation.JVMPI_BOOLEAN: return new Boolean[size];
            case Evaluation.JVMPI_CHAR: return new Character[size];
            case Evaluation.JVMPI_FLOAT: return new Float[size];
            case Evaluation.JVMPI_DOUBLE: return new Double[size];
            case Evaluation.JVMPI_BYTE: return new Byte[size];
            case Evaluation.JVMPI_SHORT: return new Short[size];
            case Evaluation.JVMPI_INT: return new Integer[size];
            case Evaluation.JVMPI_LONG: return new Long[size];
        }
        return null;
    }

    private Object parseSingleValue(String text) {
        switch(type) {
            // `Boolean.valueOf` yields false for any text other than "true" in any letter case.
            case Evaluation.JVMPI_BOOLEAN: return Boolean.valueOf(text);
            // Only the first character is used; an empty string throws and `parse` returns null.
            case Evaluation.JVMPI_CHAR: return new Character(text.charAt(0));
            case Evaluation.JVMPI_FLOAT: return Float.valueOf(text);
            case Evaluation.JVMPI_DOUBLE: return Double.valueOf(text);
            case Evaluation.JVMPI_BYTE: return Byte.valueOf(text);
            case Evaluation.JVMPI_SHORT: return Short.valueOf(text);
            case Evaluation.JVMPI_INT: return Integer.valueOf(text);
            case Evaluation.JVMPI_LONG: return Long.valueOf(text);
        }
        return null;
    }
}
