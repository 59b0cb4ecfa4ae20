/*
 * Numeric editor on a formatted text field whose formatter parses integers or decimals and
 * produces the ValueType's Java class. validate commits the typed text through the formatter and
 * turns a ParseException into ValueException. getCurrentValue then reads the committed value.
 * Types outside the six numeric cases make getDefaultValue throw, and the base constructor calls
 * it.
 */
package com.zendeno.frontend.condition.editor;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import com.zendeno.frontend.condition.ValueType;

public class NumberEditor extends ValueEditor<Number, JFormattedTextField> {
    public NumberEditor(ValueType type) {
        super(type);
    }

    @Override
    protected JFormattedTextField createTextComponent() {
        JFormattedTextField field = new OpaqueFormattedTextField();
        field.setFormatterFactory(new DefaultFormatterFactory(createFormatter()));
        return field;
    }
    
    @Override
    protected Object getDefaultValue() {
        switch (getType()) {
        // Each type's MIN_VALUE becomes the combo box's prototype value, which sizes the field;
        // Long.MIN_VALUE, for example, prints as 20 characters.
        case LONG: return Long.MIN_VALUE;
        case INTEGER: return Integer.MIN_VALUE;
        case SHORT: return Short.MIN_VALUE;
        case BYTE: return Byte.MIN_VALUE;
        case FLOAT: return Float.MIN_VALUE;
        case DOUBLE: return Double.MIN_VALUE;
        default: throw new RuntimeException(getType().toString());
        }
    }

    @Override
    public Number getCurrentValue() {
        // Returns the field's last committed value, so text that has not been committed is not
        // reflected until commitEdit succeeds.
        return (Number) getTextComponent().getValue();
    }
    
    @Override
    public void validate() throws ValueException {
        try {
            getTextComponent().commitEdit();
        } catch (ParseException ex) {
            throw new ValueException("Please enter a valid " + getType() + " value.", 
                                     getTextComponent());
        }
    }
    
    private JFormattedTextField.AbstractFormatter createFormatter() {
        Class javaClass = getType().getJavaClass();
        NumberFormat format;
        // Double and Float get the locale's general number format, which accepts fractions; every
        // other type gets the integer format.
        if (javaClass == Double.class || javaClass == Float.class)
            format = NumberFormat.getNumberInstance();
        else
            format = NumberFormat.getIntegerInstance();
        NumberFormatter formatter = new NumberFormatter(format);
        // The value class makes parsed results come back as the type's class, for example Short
        // for SHORT.
        formatter.setValueClass(javaClass);
        return formatter;
    }
}
