/*
 * Numeric editor built on a JFormattedTextField. Its NumberFormatter uses the locale's number
 * format for FLOAT and DOUBLE and the integer format otherwise, with the value class set to the
 * type's boxed class. validate commits the edit and turns parse failures into an EditorException,
 * and getNumber then reads the committed value.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.zendeno.frontend.filters2.ValueType;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberValueEditor extends ValueEditor {
    public NumberValueEditor(ValueType valueType) {
        super(valueType);
    }

    protected JFormattedTextField createFormattedTextField() {
        JFormattedTextField textField = new OpaqueFormattedTextField();
        textField.setFormatterFactory(new DefaultFormatterFactory(createNumberFormatter()));

        return textField;
    }

    protected Object getPrototypeValue() {
        // Minimum values serve as prototype display values that size the field. For integral types
        // they are the widest text, for example -9223372036854775808 for LONG.
        switch (getValueType()) {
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
            case BOOLEAN:
            case CHARACTER:
            case OBJECT:
            default:
                // Non-numeric types fail here, already inside the ValueEditor constructor, which
                // asks for the prototype.
                throw new RuntimeException(getValueType().toString());
        }
    }

    public Number getNumber() {
        // Returns the last committed value, which is null before the first successful commit.
        return (Number) ((JFormattedTextField) getTextField()).getValue();
    }

    public void validate() throws EditorException {
        // commitEdit parses the text and stores it as the field's value, so getNumber reflects new
        // input only after validate succeeds.
        try {
            ((JFormattedTextField)getTextField()).commitEdit();
        } catch (ParseException ex) {
            throw new EditorException("Please enter a valid " + getValueType() + " value.", getTextField());
        }
    }

    private JFormattedTextField.AbstractFormatter createNumberFormatter() {
        Class valueClass = getValueType().getValueClass();

        NumberFormat format;
        if (valueClass == Double.class || valueClass == Float.class) {
            format = NumberFormat.getNumberInstance();
        } else {
            format = NumberFormat.getIntegerInstance();
        }
        NumberFormatter formatter = new NumberFormatter(format);
        // Makes the formatter return the type's own class, for example Short for SHORT, instead of
        // whatever class the format parses to.
        formatter.setValueClass(valueClass);
        return formatter;
    }

    protected JTextField createTextField() {
        return createFormattedTextField();
    }

    public Object getValue2() {
        return getNumber();
    }
}
