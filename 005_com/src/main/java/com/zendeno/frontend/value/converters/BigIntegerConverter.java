/*
 * Singleton Guava converter between decimal text and BigInteger; convert runs doForward and
 * reverse().convert runs doBackward.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;

import java.math.BigInteger;

public class BigIntegerConverter extends Converter<String, BigInteger> {
    private static final BigIntegerConverter INSTANCE = new BigIntegerConverter();

    public static BigIntegerConverter getInstance() {
        return INSTANCE;
    }

    private BigIntegerConverter() {
    }

    protected BigInteger parse(String s) {
        // Accepts an optional sign and decimal digits only. Input such as "12x" or an empty string
        // throws NumberFormatException, which is an IllegalArgumentException.
        return new BigInteger(s);
    }

    protected String format(BigInteger bigInteger) {
        return bigInteger.toString();
    }

    protected String doBackward(BigInteger o) {
        return format(o);
    }

    protected BigInteger doForward(String o) {
        return parse(o);
    }
}
