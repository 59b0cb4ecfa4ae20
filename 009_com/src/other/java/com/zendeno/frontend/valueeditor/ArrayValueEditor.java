/*
 * Parses the editor text into an array of the editor's element type. The text is split by the
 * type's own split rule, and each piece is trimmed, except for characters, and then parsed.
 * validate reports the first bad piece as a ValueException, while parseValue and getValue give
 * null instead.
 */
package com.zendeno.frontend.valueeditor;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.references.filter.FilterTarget;

import java.lang.reflect.Array;

public class ArrayValueEditor extends ValueEditor<Object[]> {

    public ArrayValueEditor(FilterTarget type) {
        super(type);
    }

    /**
     * Swallows the failure and gives null, so callers of getValue must check for null or run
     * validate first.
     */
    public Object[] parseValue() {
        try {
            return parseArray();
        }
        catch(ValueException e) {
            return null;
        }
    }

    @Override
    public void validate() throws ValueException {
        parseArray();
    }
    
    private Object[] parseArray() throws ValueException {
        FilterTarget type = getType();
        String[] strings = type.split(getText());
        // No pieces at all is an error whose message is the type's description followed by a
        // period.
        if(strings.length == 0) throw new ValueException(type.getDescription() + ".", getEditorComponent2());
        // The array is created with the element class of the type, so for Integer elements the
        // result is an Integer[], not a plain Object[].
        Object[] result = (Object[]) Array.newInstance(type.getValueClass(), strings.length);
        for(int i = 0; i < strings.length; i++) {
            String s = strings[i];
            // whitespace is significant for character elements
            if(type != FilterTarget.CHARACTER) s = s.trim();
            result[i] = parseElement(s);
        }
        return result;
    }

    private Object parseElement(String s) throws ValueException {
        FilterTarget type = getType();
        try {
            switch(type) {
            case BOOLEAN:
                // Never fails: "true" in any case gives true, and any other text, such as "yes",
                // gives false.
                return Boolean.valueOf(s);
            case BYTE:
                return Byte.valueOf(s);
            case CHARACTER:
                // A piece longer than one character, such as "ab", is sent through the same
                // NumberFormatException path, so it is reported as invalid.
                if(s.length() > 1) throw new NumberFormatException();
                return Character.valueOf(s.charAt(0));
            case DOUBLE:
                return Double.valueOf(s);
            case FLOAT:
                return Float.valueOf(s);
            case INTEGER:
                return Integer.valueOf(s);
            case LONG:
                return Long.valueOf(s);
            case SHORT:
                return Short.valueOf(s);
            }
            // Reached for any type without a case above, such as OBJECT, and is not turned into a
            // ValueException.
            throw new RuntimeException(type.toString());
        }
        catch(NumberFormatException e) {
            throw new ValueException(HeapWalkerMessages.getString("0.is.not.a.valid.1.value.alert", s, type), getEditorComponent2());
        }
    }

    @Override
    protected Object getDefaultValue() {
        return null;
    }

    @Override
    protected String getHistoryKey() {
        // Adds "Array" to the base key, so array entries keep their history apart from single
        // values of the same type.
        return super.getHistoryKey() + "Array";
    }

    @Override
    public Object[] getValue() {
        return parseValue();
    }

}
