package com.welneria.framework.gui.editor;

import com.welneria.framework.gui.IconLoader;

import javax.swing.Icon;

/**
 * Table cell editor for plain text values: the JIDE text field editor typed to String, so that
 * subclasses only add the components they show left and right of the field.
 */
public class TextFieldCellEditor extends com.jidesoft.grid.TextFieldCellEditor {

    /** Icon of the buttons that open a chooser beside the field. */
    protected static final Icon buttonIcon = IconLoader.folderOpenIcon16;

    public TextFieldCellEditor() {
        super(String.class);
    }
}
