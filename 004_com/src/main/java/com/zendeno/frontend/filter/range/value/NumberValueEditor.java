/*
 * Text editor for the six numeric FilterTypes. The field is styled for the type's number class,
 * validate() checks that the text parses, and parseValue() returns the boxed number. Any other
 * type throws a RuntimeException from getDefaultValue, which the ValueEditor constructor calls, so
 * construction fails.
 */
package com.zendeno.frontend.filter.range.value;

import com.welneria.framework.gui.NumberFieldStyler;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.FilterType;

import javax.swing.JTextField;

public class NumberValueEditor extends ValueEditor {
    public NumberValueEditor(FilterType valueType) {
        super(valueType);
    }

    @Override
    protected void configureTextField(JTextField textField) {
        super.configureTextField(textField);
        NumberFieldStyler.style(textField, getNumberClass(), true, true);
    }

    /**
     * This is an unchecked narrowing of the raw value class. It only holds for numeric types.
     */
    private Class<? extends Number> getNumberClass() {
        return getType().getValueClass();
    }

    /**
     * The value is passed to TypedComboBox.setPrototypeValue during construction. Integer types
     * use their most negative value, such as -9223372036854775808 for LONG. FLOAT and DOUBLE use
     * MIN_VALUE, the tiny positive 1.4E-45 for FLOAT.
     */
    @Override
    protected Object getDefaultValue() {
        switch (getType()) {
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
                
            default:
                throw new RuntimeException(getType().toString());
        }
    }

    /**
     * Parses the raw text. Integer parsers reject surrounding spaces and out-of-range input, so
     * "300" fails for BYTE. Float.parseFloat and Double.parseDouble trim whitespace first.
     */
    public Number getNumber() {
        String text = getText();
        switch (getType()) {
            case LONG:
                return Long.parseLong(text);
                
            case INTEGER:
                return Integer.parseInt(text);
                
            case SHORT:
                return Short.parseShort(text);
                
            case BYTE:
                return Byte.parseByte(text);
                
            case FLOAT:
                return Float.parseFloat(text);
                
            case DOUBLE:
                return Double.parseDouble(text);
                
            default:
                throw new NumberFormatException(getType().toString());
        }
    }
    
    @Override
    public void validate() throws ValidationException {
        // Any parse failure becomes a ValidationException that points at the combo component.
        try {
            getNumber();
        }
        catch (NumberFormatException e) {
            throw new ValidationException(FrontendMessages.getMessage("enter.valid.0.value", getType()), getComponent());
        }
    }

    @Override
    public Object parseValue() {
        return getNumber();
    }
}
