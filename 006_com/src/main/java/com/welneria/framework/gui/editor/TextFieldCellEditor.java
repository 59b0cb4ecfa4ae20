package com.welneria.framework.gui.editor;

/**
 * Table cell editor for plain text values: the JIDE text field editor typed to String, so that
 * subclasses only add the components they show left and right of the field.
 */
public class TextFieldCellEditor extends com.jidesoft.grid.TextFieldCellEditor {

    public TextFieldCellEditor() {
        super(String.class);
    }
}
