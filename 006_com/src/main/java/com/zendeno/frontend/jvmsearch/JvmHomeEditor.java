/*
 * Cell editor for the Java home column: a text field with a browse button on its east side that
 * runs BrowseAction.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.editor.ButtonTextCellEditor;
import com.welneria.framework.gui.grid.editing.ConfigurableTreeTable;
import com.jidesoft.grid.EditorContext;

import java.util.List;

import javax.swing.JTable;

public class JvmHomeEditor extends ButtonTextCellEditor {
    public static final EditorContext editorContext = new EditorContext("jvmHome");

    JvmListPanel jreTable;

    protected void prepareTable(JTable t) {
        super.prepareTable(t);
        // The table must be a ConfigurableTreeTable configured with a JvmListPanel, whose
        // directory chooser BrowseAction uses.
        jreTable = (JvmListPanel)((ConfigurableTreeTable) t).getConfig();
    }

    /**
     * No components are placed west of the text field.
     */
    protected void addWestComponents(List comps) {
    }

    protected void addEastComponents(List comps) {
        comps.add(createBrowseButton(new BrowseAction(this), "Choose JVM Home Directory", clearKeyStroke));
    }

}
