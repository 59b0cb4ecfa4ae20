/*
 * Single-character editor: the field is limited to one character, validate requires exactly one,
 * and the value is that character.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.gui.TextFieldUtil;
import com.zendeno.frontend.filter.value.ValueType;

import javax.swing.JTextField;

public class CharacterValueEditor extends ValueEditor {

    public CharacterValueEditor() {
        super(ValueType.CHARACTER);
    }

    @Override
    protected JTextField createEditorComponent() {
        ValueTextField editorField = new ValueTextField();
        TextFieldUtil.limitLength(editorField, 1);
        return editorField;
    }

    @Override
    protected Object getPrototype() {
        // Sample character used to size the combo box.
        return Character.valueOf('M');
    }

    protected String getTypeLabel() {
        return "character";
    }

    /**
     * charAt(0) throws StringIndexOutOfBoundsException on empty text, so validate must pass before
     * this is called.
     */
    public Character getCharacter() {
        return getEditorField().getText().charAt(0);
    }

    @Override
    public void validate() throws ValueEditException {
        if (getEditorField().getText().length() != 1) {
            throw new ValueEditException("Please enter a single character.", getEditorField());
        }
    }

    @Override
    public Object getValue2() {
        return getCharacter();
    }
    
}
