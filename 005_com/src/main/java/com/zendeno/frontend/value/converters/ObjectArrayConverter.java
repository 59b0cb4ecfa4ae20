/*
 * Guava converter between text and Object arrays. Both directions go to ArrayConversion, and
 * parsing also receives the element type and the lenient flag.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;
import com.zendeno.jmx.ArrayConversion;

public class ObjectArrayConverter extends Converter<String, Object[]> {
    /**
     * Unlike the other converters this one is not a singleton, since each instance carries its own
     * element type and leniency.
     */
    private final Class<?> type;
    private final boolean lenient;

    public ObjectArrayConverter(Class<?> type, boolean lenient) {
        this.type = type;
        this.lenient = lenient;
    }

    public Class<?> getType() {
        return type;
    }

    protected Object[] parse(String s) {
        return ArrayConversion.parseArray(s, type, lenient);
    }

    protected String format(Object[] a) {
        return ArrayConversion.formatArray(a);
    }

    protected String doBackward(Object[] o) {
        return format(o);
    }

    protected Object[] doForward(String o) {
        return parse(o);
    }
}
