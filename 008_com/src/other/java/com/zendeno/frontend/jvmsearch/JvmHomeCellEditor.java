/*
 * Text cell editor for the Java home column that adds one browse button opening the owning
 * JvmListPanel's directory chooser.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.EditorContext;
import com.sylanex.base.widgets.editors.TextButtonCellEditor;
import com.sylanex.base.widgets.table.EditableTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class JvmHomeCellEditor extends TextButtonCellEditor {

    public static final EditorContext editorContext = new EditorContext("jvmHome");

    private JvmListPanel jvmPanel;

    @Override
    protected void prepareEditor(JTable table) {
        super.prepareEditor(table);
        // Requires the table to be an EditableTable whose owner panel is a JvmListPanel, otherwise
        // the cast fails.
        jvmPanel = (JvmListPanel)((EditableTable)table).getOwnerPanel();
    }

    @Override
    protected void addPrefixComponents(List<JComponent> buttons) {
    }

    @Override
    protected void addButtons(List<JComponent> buttons) {
        buttons.add(createButton(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the typed path. On cancel it returns null and the text is
                // left untouched; otherwise the chosen path is written and the edit committed.
                String jvmHome = jvmPanel.chooseJvmHome(new File(_textField.getText()));
                if (jvmHome != null) {
                    _textField.setText(jvmHome);
                    commitEdit();
                }
            }
        }, "Choose JVM Home Directory", BROWSE_ICON));
    }

}
