/*
 * Base cell editor for directory columns of a JdkTable. It adds a browse button after the text
 * field, which opens the table's directory chooser at the typed path; subclasses supply only the
 * chooser title.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.framework.gui.cell.CellEditorBase;
import com.welneria.framework.gui.table.row.OwnedTable;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Cell editor for choosing a directory in the JDK table.
 */
public abstract class DirectoryChooserEditor extends CellEditorBase {
   
    private JdkTable jdkTable;

    protected abstract String getChooserTitle();
    
    @Override
    protected void setTable(JTable table) {
        super.setTable(table);
        // Cast requires the table to be an OwnedTable owned by a JdkTable.
        jdkTable = (JdkTable)((OwnedTable)table).getOwner();
    }

    @Override
    protected void addLeadingComponents(List<JComponent> components) {
        
    }

    @Override
    protected void addTrailingComponents(List<JComponent> components) {  
        components.add(createButton(ev -> {
            // A null result from chooseDirectory leaves the field unchanged and the edit open.
            // Otherwise the chosen path replaces the text and the edit is committed at once.
            File startDirectory = new File(_textField.getText());
            String selectedDirectory = jdkTable.chooseDirectory(startDirectory, getChooserTitle());
            if(selectedDirectory != null) {
                _textField.setText(selectedDirectory);
                commitEdit();
            }
        }, "Choose JDK Home Directory", browseIcon));
    }
}
