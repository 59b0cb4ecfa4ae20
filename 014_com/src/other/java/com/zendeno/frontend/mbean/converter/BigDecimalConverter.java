/*
 * Converts between text and BigDecimal using DecimalFormat with BigDecimal parsing turned on. The
 * class is a stateless singleton, and each call builds a fresh format. Parse failures are rethrown
 * as IllegalArgumentException.
 */
package com.zendeno.frontend.mbean.converter;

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

    protected BigDecimal parse(String string) {
        // A new DecimalFormat is made for each call because DecimalFormat is not thread-safe, and
        // the one shared instance may be used from several threads.
        DecimalFormat format = newFormat();
        try {
            // Format.parse(String) can stop before the end of the text, so "12abc" gives 12.
            // Grouping follows the default locale, so "1,234.5" gives 1234.5 in an English locale.
            return (BigDecimal) format.parse(string);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String format(BigDecimal value) {
        DecimalFormat format = newFormat();
        // The default pattern allows at most three fraction digits, so 1.23456 formats as "1.235".
        return format.format(value);
    }

    private DecimalFormat newFormat() {
        DecimalFormat format = new DecimalFormat();
        format.setParseBigDecimal(true);
        return format;
    }

    protected Object doBackward(Object o) {
        return format((BigDecimal) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
