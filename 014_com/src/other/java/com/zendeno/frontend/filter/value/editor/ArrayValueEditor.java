/*
 * Parses one text field into a typed array of the editor's ValueType. The text is split into
 * segments, each is trimmed unless the kind is CHARACTER, and each is converted to the boxed value
 * class. validate and getValues run the same parse: validate reports failure as a
 * ValueEditException, while getValues returns null, which getValue2 passes on.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.frontend.filter.value.ValueType;

import java.lang.reflect.Array;

import javax.swing.JTextField;

public class ArrayValueEditor extends ValueEditor<Object[], JTextField> {

    public ArrayValueEditor(ValueType valueType) {
        super(valueType);
    }

    public Object[] getValues() {
        try {
            return parseArray();
        } catch (ValueEditException ex) {
            return null;
        }
    }

    @Override
    public void validate() throws ValueEditException {
        parseArray();
    }
    
    private Object[] parseArray() throws ValueEditException {
        ValueType valueType = getValueType();
        String[] segments = valueType.parseValues(getEditorField().getText());
        if (segments.length == 0) {
            throw new ValueEditException("Please enter " + valueType.getExpectedFormat() + ".", getEditorField());
        }
        // Array.newInstance makes the runtime array type match the value class, for example
        // Integer[] for INTEGER rather than a plain Object[].
        Object[] values = (Object[]) Array.newInstance(valueType.getValueClass(), segments.length);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            // For CHARACTER, spaces are values in their own right, so only the other kinds are
            // trimmed.
            if (valueType != ValueType.CHARACTER) {
                segment = segment.trim();
            }
            values[i] = parseElement(segment);
        }
        return values;
    }

    private Object parseElement(String segment) throws ValueEditException {
        ValueType valueType = getValueType();
        try {
            // For INTEGER, "1; 2;x" gives segments "1", " 2" and "x"; after trimming, 1 and 2
            // convert and "x" fails with: "x" is not a valid integer value. Boolean.valueOf never
            // fails, and any text other than true, ignoring case, gives false.
            switch (valueType) {
                case BOOLEAN:
                    return Boolean.valueOf(segment);
                case BYTE:
                    return Byte.valueOf(segment);
                case CHARACTER:
                    if (segment.length() > 1) {
                        throw new NumberFormatException();
                    }
                    return segment.charAt(0);
                case DOUBLE:
                    return Double.valueOf(segment);
                case FLOAT:
                    return Float.valueOf(segment);
                case INTEGER:
                    return Integer.valueOf(segment);
                case LONG:
                    return Long.valueOf(segment);
                case SHORT:
                    return Short.valueOf(segment);
            }
            // Kinds without a case, such as OBJECT or SCRIPT, end here with an unchecked exception
            // that the NumberFormatException handler does not catch.
            throw new RuntimeException(valueType.toString());
        } catch (NumberFormatException e) {
            throw new ValueEditException("\"" + segment + "\" is not a valid "
                    + valueType + " value.", getEditorField());
        }
    }

    @Override
    protected JTextField createEditorComponent() {
        return new UndoableTextField();
    }

    @Override
    protected Object getPrototype() {
        return null;
    }

    @Override
    protected String getHistoryKey() {
        // Appending "Array" gives integer lists a history separate from the one kept by
        // single-integer editors.
        return super.getHistoryKey() + "Array";
    }

    @Override
    public Object[] getValue2() {
        return getValues();
    }
    
}
