/*
 * Edits an array of one value type that is typed into a single text field. The text is split by
 * ValueType.splitValues, each token is trimmed (except for characters), and each is parsed into an
 * element of an array typed to the value class. validate runs the same parse and discards the
 * result, while getArray returns null on any parse error.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.frontend.filters2.ValueType;

import java.lang.reflect.Array;

import javax.swing.JTextField;

public class ArrayValueEditor extends ValueEditor {
    public ArrayValueEditor(ValueType valueType) {
        super(valueType);
    }

    public Object[] getArray() {
        try {
            return parseArray();
        } catch (EditorException ex) {
            return null;
        }
    }

    public void validate() throws EditorException {
        parseArray();
    }

    private Object[] parseArray() throws EditorException {
        ValueType valueType = getValueType();
        String[] tokens = valueType.splitValues(getTextField().getText());
        // Only CHARACTER can reach this with empty text; for other types an empty field gives one
        // empty token, which fails in parseElement instead.
        if (tokens.length == 0) throw new EditorException("Please enter " + valueType.describeFormat() + ".", getTextField());

        // Builds, for example, an Integer[] rather than an Object[]. OBJECT and SCRIPT reach
        // parseElement's default branch and throw RuntimeException.
        Object[] result = (Object[]) Array.newInstance(valueType.getValueClass(), tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (valueType != ValueType.CHARACTER) {
                token = token.trim();
            }

            result[i] = parseElement(token);
        }

        return result;
    }

    /**
     * Number parse failures become an EditorException naming the token, for example "\"x\" is not
     * a valid integer value.".
     */
    private Object parseElement(String token) throws EditorException {
        ValueType valueType = getValueType();
        try {
            switch (valueType) {
                case BOOLEAN:
                    // Never fails: any text other than "true", in any case, yields false.
                    return Boolean.valueOf(token);
                case CHARACTER:
                    // Reuses the NumberFormatException path so a token that is too long gets the
                    // same message.
                    if (token.length() > 1) throw new NumberFormatException();
                    return token.charAt(0);
                case FLOAT:
                    return Float.valueOf(token);
                case DOUBLE:
                    return Double.valueOf(token);
                case BYTE:
                    return Byte.valueOf(token);
                case SHORT:
                    return Short.valueOf(token);
                case INTEGER:
                    return Integer.valueOf(token);
                case LONG:
                    return Long.valueOf(token);
                default:
                    throw new RuntimeException(valueType.toString());
            }
        } catch (NumberFormatException ex) {
            throw new EditorException("\"" + token + "\" is not a valid " + valueType + " value.", getTextField());
        }
    }

    protected JTextField createTextField() {
        return new UndoTextField();
    }

    protected Object getPrototypeValue() {
        return null;
    }

    protected String getHistoryNodeName() {
        return super.getHistoryNodeName() + "Array";
    }

    public Object getValue2() {
        return getArray();
    }
}
