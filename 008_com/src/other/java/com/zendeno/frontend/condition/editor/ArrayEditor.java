/*
 * Edits an array of a simple value type as semicolon-separated text in a history combo box.
 * parseValues splits the text, trims each piece except for characters, parses each piece by type
 * into an array of the type's Java class, and throws ValueException for the first piece that
 * fails. validate and getCurrentValue share this parser; getCurrentValue returns null instead of
 * throwing.
 */
package com.zendeno.frontend.condition.editor;

import java.lang.reflect.Array;

import javax.swing.JTextField;

import com.zendeno.frontend.condition.ValueType;
import com.sylanex.widgets.text.StyledTextField;

public class ArrayEditor extends ValueEditor<Object[], JTextField> {
    public ArrayEditor(ValueType type) {
        super(type);
    }

    @Override
    public Object[] getCurrentValue() {
        try {
            return parseValues();
        } catch (ValueException e) {
            return null;
        }
    }
    
    @Override
    public void validate() throws ValueException {
        parseValues();
    }

    private Object[] parseValues() throws ValueException {
        // For example, "1; 2;3" splits into "1", " 2" and "3", which become 1, 2 and 3 after
        // trimming.
        String[] substrings = getTextComponent().getText().split(";");
        // String.split drops trailing empty strings, so text such as ";;" gives length zero. Empty
        // text gives one empty piece, which then fails to parse for every type except BOOLEAN.
        if (substrings.length == 0)
            throw new ValueException("Please enter a list of " + 
                                     getType() +
                                     " values separated by semicolons.", 
                                     getTextComponent());
        Object[] value = (Object[]) Array.newInstance(getType().getJavaClass(), substrings.length);
        for (int i = 0; i < substrings.length; ++i) {
            String substring = substrings[i];
            // Characters are not trimmed so a space can be an element; for CHARACTER, "a; b"
            // yields " b", which fails the one-character check.
            if (getType() != ValueType.CHARACTER)
                substring = substring.trim();
            value[i] = parseElement(substring);
        }
        return value;
    }

    private Object parseElement(String substring) throws ValueException {
        ValueType type = getType();
        try {
            switch (type) {
            case LONG:
                return Long.valueOf(substring);
            case INTEGER:
                return Integer.valueOf(substring);
            case SHORT:
                return Short.valueOf(substring);
            case BYTE:
                return Byte.valueOf(substring);
            case FLOAT:
                return Float.valueOf(substring);
            case DOUBLE:
                return Double.valueOf(substring);
            case BOOLEAN:
                // Boolean.valueOf never throws: any text other than a case-insensitive "true", the
                // empty piece included, becomes false.
                return Boolean.valueOf(substring);
            case CHARACTER:
                // Throwing NumberFormatException routes a wrong-length piece to the same message
                // as a bad number.
                if (substring.length() != 1)
                    throw new NumberFormatException();
                else
                    return substring.charAt(0);
            default:
                // Types with no case, such as OBJECT, throw a RuntimeException that the
                // NumberFormatException handler does not catch.
                throw new RuntimeException(type.toString());
            }
        } catch (NumberFormatException ex) {
            throw new ValueException("\"" + substring + "\" is not a valid " +
                                     type + " value.",
                                     getTextComponent());
        }
    }

    @Override
    protected JTextField createTextComponent() {
        return new StyledTextField();
    }

    @Override
    protected Object getDefaultValue() {
        // A null default gives the combo box no prototype value for sizing.
        return null;
    }
    
    @Override
    protected String getHistoryKey() {
        // The suffix keeps array history apart from the single-value editor of the same type,
        // which uses the plain type name as its key.
        return super.getHistoryKey() + "Array";
    }
}
