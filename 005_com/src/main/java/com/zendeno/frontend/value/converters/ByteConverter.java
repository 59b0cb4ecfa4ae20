/*
 * Singleton Guava converter between text and Byte.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;

public class ByteConverter extends Converter<String, Byte> {
    private static final ByteConverter INSTANCE = new ByteConverter();

    public static ByteConverter getInstance() {
        return INSTANCE;
    }

    private ByteConverter() {
    }

    protected Byte parse(String s) {
        // Byte.decode also accepts hex and octal, so "0x7F" and "0177" both give 127. "128" throws
        // NumberFormatException for being out of range.
        return Byte.decode(s);
    }

    protected String format(Byte b) {
        return b.toString();
    }

    protected String doBackward(Byte o) {
        return format(o);
    }

    protected Byte doForward(String o) {
        return parse(o);
    }
}
