/*
 * Table cell editor for the JVM home column that adds one button to the east of its text field.
 * The button asks the JvmSearchController for a directory and, when one is chosen, puts it into
 * the field and selects it.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.grid.table.ConfigTreeTable;
import com.welneria.framework.gui.render.ButtonBarCellEditor;
import com.jidesoft.grid.EditorContext;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class JvmHomeEditor extends ButtonBarCellEditor {

    public static final EditorContext JVM_HOME_CONTEXT = new EditorContext("jvmHome");

    private JvmSearchController panel;

    @Override
    protected void onTableAttached(JTable table) {
        super.onTableAttached(table);
        // The controller is taken from the table when the editor is attached; the button action
        // below relies on this field being set.
        panel = (JvmSearchController) ((ConfigTreeTable)table).updateRowDisplay();
    }

    @Override
    protected void addWestComponents(List<JComponent> c) {
    }

    @Override
    protected void addEastComponents(List<JComponent> c) {
        c.add(createButton(e1 -> {
            String chosen = panel.chooseJdkHome();
            // null means no directory was chosen, so the field keeps its current text.
            if (chosen != null) {
                _textField.setText(chosen);
                selectAllAndFocus();
            }
        }, "Choose JVM Home Directory", copyKeyStroke));
    }

}
