/*
 * Converts between decimal text and BigInteger with the standard constructor and toString. The
 * class is a stateless singleton.
 */
package com.zendeno.frontend.mbean.converter;

import com.google.common.base.Converter;

import java.math.BigInteger;

public class BigIntegerConverter extends Converter<String, BigInteger> {
    private static final BigIntegerConverter INSTANCE = new BigIntegerConverter();

    public static BigIntegerConverter getInstance() {
        return INSTANCE;
    }

    private BigIntegerConverter() {
    }

    protected BigInteger parse(String string) {
        // Only base-10 digits with an optional sign are accepted, so "-42" works. Blank or
        // malformed text throws NumberFormatException, which is an IllegalArgumentException.
        return new BigInteger(string);
    }

    protected String format(BigInteger value) {
        return value.toString();
    }

    protected Object doBackward(Object o) {
        return format((BigInteger) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
