/*
 * Editor for one character. The text field is limited to one character, validate rejects any other
 * length, and the value is the first character of the text.
 */
package com.zendeno.frontend.valueeditor;

import com.welneria.framework.gui.LengthLimitFilter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.references.filter.FilterTarget;

import javax.swing.JTextField;

public class CharacterValueEditor extends ValueEditor<Character> {

    public CharacterValueEditor() {
        super(FilterTarget.CHARACTER);
    }
    
    @Override
    protected void configureField(JTextField textField) {
        super.configureField(textField);
        // Caps the field at one character, so validate only needs to reject empty text.
        LengthLimitFilter.install(textField, 1);
    }
    
    @Override
    protected Object getDefaultValue() {
        return 'M';
    }

    public Character parseValue() {
        // Relies on validate having passed, because empty text makes charAt throw
        // StringIndexOutOfBoundsException.
        return getText().charAt(0);
    }

    @Override
    public void validate() throws ValueException {
        if(getText().length() != 1) {
            throw new ValueException(HeapWalkerMessages.getString("enter.single.character.alert"), getEditorComponent2());
        }
    }

    @Override
    public Character getValue() {
        return parseValue();
    }

}
