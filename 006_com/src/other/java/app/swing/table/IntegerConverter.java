/*
 * Converts between text and Integer and clamps parsed numbers into [min, max]. Parsing goes
 * through BigInteger, so input beyond the int range is clamped rather than overflowing; with min 0
 * and max 100, "250" gives 100 and "-7" gives 0.
 */
package app.swing.table;

import java.math.BigInteger;

import graph.transform.Converter;

final class IntegerConverter implements Converter {

    /**
     * The full int range expressed as BigInteger values.
     */
    static final BigInteger MIN_VALUE = new BigInteger(Integer.toString(Integer.MIN_VALUE));
    static final BigInteger MAX_VALUE = new BigInteger(Integer.toString(Integer.MAX_VALUE));
    private final BigInteger min;
    private final BigInteger max;
    /**
     * Lazily loaded Integer class, shared by formatInteger and parseInteger.
     */
    static Class integerClass;

    IntegerConverter(int min, int max) {
        this(toBigInteger(min), toBigInteger(max));
    }

    IntegerConverter(BigInteger min, BigInteger max) {
        this.min = min;
        this.max = max;
    }

    public String formatInteger(Integer i) {
        return toText(i, integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass);
    }

    public String toText(Object value, Class valueType) {
        // A null value gives null rather than an empty string.
        return value != null ? value.toString() : null;
    }

    public Integer parseInteger(String string) {
        return (Integer) fromText(string, integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass);
    }

    public Object fromText(String string, Class valueType) {
        if (string != null && string.length() != 0) {
            // Non-numeric text such as "12a" makes the BigInteger constructor throw
            // NumberFormatException.
            BigInteger i = new BigInteger(string);
            if (i.compareTo(max) > 0) {
                i = max;
            }
            // The minimum is checked last, so if min exceeds max every number comes out as min.
            if (i.compareTo(min) < 0) {
                i = min;
            }
            return new Integer(i.intValue());
        } else {
            // Null or empty text gives null.
            return null;
        }

    }

    private static BigInteger toBigInteger(int value) {
        return new BigInteger(Integer.toString(value));
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
