/*
 * Converts between text and Byte. Parsing uses Byte.decode and formatting uses toString, in a
 * stateless singleton.
 */
package com.zendeno.frontend.mbean.converter;

import com.google.common.base.Converter;

public class ByteConverter extends Converter<String, Byte> {
    private static final ByteConverter INSTANCE = new ByteConverter();

    public static ByteConverter getInstance() {
        return INSTANCE;
    }

    private ByteConverter() {
    }

    protected Byte parse(String string) {
        // Byte.decode accepts decimal, hex and octal: "0x7F" gives 127 and "010" gives 8. Text
        // outside -128..127, such as "200", throws NumberFormatException.
        return Byte.decode(string);
    }

    protected String format(Byte aByte) {
        return aByte.toString();
    }

    protected Object doBackward(Object o) {
        return format((Byte) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
