package com.welneria.framework.gui.cell;

import com.welneria.framework.gui.IconLoader;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Text cell editor for string values with components beside the text field; subclasses learn
 * the table they edit in through setTable before the components are added.
 */
public abstract class CellEditorBase extends TextFieldCellEditor {
    /** Icon of the buttons that open a chooser. */
    protected static final Icon browseIcon = IconLoader.folderOpenIcon16;
    /** Opens the chooser while the text field has focus. */
    protected static final KeyStroke chooserKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);

    private JTable table;

    protected CellEditorBase() {
        super(String.class);
    }

    @Override
    protected void configure(JTable table) {
        if (this.table != table) {
            setTable(table);
        }
    }

    protected void setTable(JTable table) {
        this.table = table;
    }

    protected JTable getTable() {
        return table;
    }
}
