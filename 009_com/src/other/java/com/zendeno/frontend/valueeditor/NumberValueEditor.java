/*
 * Editor for one boxed number of the editor's numeric type. An input filter for that class is
 * installed on the field. The text is parsed with the matching parse method, and validate turns a
 * NumberFormatException into a ValueException.
 */
package com.zendeno.frontend.valueeditor;

import com.welneria.framework.gui.NumberInputFilter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.references.filter.FilterTarget;

import javax.swing.JTextField;

public class NumberValueEditor extends ValueEditor<Number> {

    public NumberValueEditor(FilterTarget type) {
        super(type);
    }

    @Override
    protected void configureField(JTextField textField) {
        super.configureField(textField);
        NumberInputFilter.install(textField, getNumberClass(), true, true);
    }

    private Class<? extends Number> getNumberClass() {
        return getType().getValueClass();
    }

    @Override
    protected Object getDefaultValue() {
        // The MIN_VALUE of each type is handed to ValueEditor as the combo box prototype value;
        // any non-numeric type ends in a RuntimeException.
        switch(getType()) {
        case LONG:
            return Long.MIN_VALUE;
        case INTEGER:
            return Integer.MIN_VALUE;
        case SHORT:
            return Short.MIN_VALUE;
        case BYTE:
            return Byte.MIN_VALUE;
        case FLOAT:
            return Float.MIN_VALUE;
        case DOUBLE:
            return Double.MIN_VALUE;
        }
        throw new RuntimeException(getType().toString());
    }

    /**
     * Throws NumberFormatException on bad or out-of-range text; getValue does not catch it, so
     * validate should be called first.
     */
    public Number parseValue() {
        String s = getText();
        switch(getType()) {
        case LONG:
            return Long.parseLong(s);
        case INTEGER:
            return Integer.parseInt(s);
        case SHORT:
            return Short.parseShort(s);
        case BYTE:
            return Byte.parseByte(s);
        case FLOAT:
            return Float.parseFloat(s);
        case DOUBLE:
            return Double.parseDouble(s);
        }
        throw new NumberFormatException(getType().toString());
    }

    @Override
    public void validate() throws ValueException {
        // Range is checked by the parse call, so "128" for BYTE fails in Byte.parseByte and is
        // reported as a ValueException naming the type.
        try {
            parseValue();
        }
        catch(NumberFormatException e) {
            throw new ValueException(HeapWalkerMessages.getString("enter.valid.0.value", getType()), getEditorComponent2());
        }
    }

    @Override
    public Number getValue() {
        return parseValue();
    }

}
