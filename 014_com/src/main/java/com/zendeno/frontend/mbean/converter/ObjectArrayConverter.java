/*
 * Converts between a text form and an Object array whose elements have a fixed type. Forward
 * conversion parses with ObjectArrays.parseArray, using the element type and the allowsBlank flag.
 * Backward conversion formats with ObjectArrays.formatArray.
 */
package com.zendeno.frontend.mbean.converter;

import com.google.common.base.Converter;
import com.zendeno.mbean.ObjectArrays;

public class ObjectArrayConverter extends Converter<String, Object[]> {
    private final Class<?> elementType;
    private final boolean allowsBlank;

    public ObjectArrayConverter(Class<?> elementType, boolean allowsBlank) {
        this.elementType = elementType;
        this.allowsBlank = allowsBlank;
    }

    public Class<?> getElementType() {
        return elementType;
    }

    protected Object[] parse(String string) {
        // The allowsBlank flag set at construction is passed unchanged to every parse.
        return ObjectArrays.parseArray(string, elementType, allowsBlank);
    }

    protected String format(Object[] objects) {
        return ObjectArrays.formatArray(objects);
    }

    /**
     * The argument is cast, so a value that is not an Object[] fails with ClassCastException.
     */
    protected Object doBackward(Object o) {
        return format((Object[]) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
