/*
 * Single-character editor. MaxLengthFilter caps the field at one character, validate requires
 * exactly one, and getCharacter returns it.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.welneria.framework.gui.MaxLengthFilter;
import com.zendeno.frontend.filters2.ValueType;

import javax.swing.JTextField;

public class CharacterValueEditor extends ValueEditor {
    public CharacterValueEditor() {
        super(ValueType.CHARACTER);
    }

    protected JTextField createTextField() {
        OpaqueTextField textField = new OpaqueTextField();
        MaxLengthFilter.install(textField, 1);
        return textField;
    }

    protected Object getPrototypeValue() {
        // Used as the combo box's prototype display value for sizing.
        return 'M';
    }

    protected String getTypeName() {
        return "character";
    }

    public Character getCharacter() {
        // Call only after validate passes, because an empty field throws
        // StringIndexOutOfBoundsException.
        return getTextField().getText().charAt(0);
    }

    public void validate() throws EditorException {
        if (getTextField().getText().length() != 1) {
            throw new EditorException("Please enter a single character.", getTextField());
        }
    }

    public Object getValue2() {
        return getCharacter();
    }
}
