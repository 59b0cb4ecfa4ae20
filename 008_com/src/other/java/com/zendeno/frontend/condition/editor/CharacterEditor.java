/*
 * Edits a single character: the field holds at most one character, validate requires exactly one,
 * and getCurrentValue returns it.
 */
package com.zendeno.frontend.condition.editor;

import com.zendeno.frontend.condition.ValueType;
import com.sylanex.widgets.TextFieldUtils;

import javax.swing.JTextField;

public class CharacterEditor extends ValueEditor<Character, JTextField> {
    public CharacterEditor() {
        super(ValueType.CHARACTER);
    }

    @Override
    protected JTextField createTextComponent() {
        OpaqueTextField textField = new OpaqueTextField();
        // The limit stops the text from exceeding one character, but an empty field is still
        // possible, and validate rejects it.
        TextFieldUtils.limitLength(textField, 1);
        return textField;
    }

    @Override
    protected Object getDefaultValue() {
        // Used as the combo box's prototype value, so the field is sized for one character.
        return 'M';
    }

    protected String typeName() {
        return "character";
    }

    @Override
    public Character getCurrentValue() {
        // Empty text makes charAt throw StringIndexOutOfBoundsException, so validate must pass
        // before this is called.
        return getTextComponent().getText().charAt(0);
    }

    @Override
    public void validate() throws ValueException {
        if (getTextComponent().getText().length() != 1) {
            throw new ValueException("Please enter a single character.",
                                     getTextComponent());
        }
    }
}
