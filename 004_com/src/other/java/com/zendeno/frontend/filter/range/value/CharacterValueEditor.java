/*
 * Single-character editor. The field is limited to one character, validate() requires exactly one,
 * and parseValue() returns it as a Character.
 */
package com.zendeno.frontend.filter.range.value;

import com.welneria.framework.gui.TextFieldStyler;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.FilterType;

import javax.swing.JTextField;

public class CharacterValueEditor extends ValueEditor {
    public CharacterValueEditor() {
        super(FilterType.CHARACTER);
    }
    
    @Override
    protected void configureTextField(JTextField textField) {
        super.configureTextField(textField);
        TextFieldStyler.limitLength(textField, 1);
    }

    @Override
    protected Object getDefaultValue() {
        // 'M' is the prototype value handed to the combo box during construction.
        return 'M';
    }

    public Character getCharacter() {
        // charAt(0) throws StringIndexOutOfBoundsException on empty text, so validate() must pass
        // first.
        return getText().charAt(0);
    }
    
    @Override
    public void validate() throws ValidationException {
        if (getText().length() != 1)
            throw new ValidationException(FrontendMessages.getMessage("enter.single.character.alert"), getComponent());
    }

    @Override
    public Object parseValue() {
        return getCharacter();
    }
}
