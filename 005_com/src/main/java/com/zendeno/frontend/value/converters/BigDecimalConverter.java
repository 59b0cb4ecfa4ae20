/*
 * Singleton Guava converter between text and BigDecimal. It uses a locale-default DecimalFormat
 * that parses into BigDecimal, so grouping separators in the input are accepted.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

public class BigDecimalConverter extends Converter<String, BigDecimal> {
    private static final BigDecimalConverter INSTANCE = new BigDecimalConverter();

    public static BigDecimalConverter getInstance() {
        return INSTANCE;
    }

    private BigDecimalConverter() {
    }

    protected BigDecimal parse(String s) {
        // A new format is created per call because DecimalFormat is not thread-safe. Its parse
        // reads from the start and may ignore trailing text, and a ParseException is rethrown as
        // IllegalArgumentException.
        DecimalFormat format = newFormat();
        try {
            return (BigDecimal) format.parse(s);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String format(BigDecimal bigDecimal) {
        return newFormat().format(bigDecimal);
    }

    private DecimalFormat newFormat() {
        DecimalFormat format = new DecimalFormat();
        format.setParseBigDecimal(true);
        return format;
    }

    protected String doBackward(BigDecimal o) {
        return format(o);
    }

    protected BigDecimal doForward(String o) {
        return parse(o);
    }
}
