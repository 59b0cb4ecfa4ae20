/*
 * Cell editor for the Java home column: a text field with one trailing button. The button opens
 * the JvmListPanel directory chooser and, when a directory is chosen, writes it into the field and
 * commits the edit. The owning panel is looked up when the editor is installed on a table.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.editor.ButtonCellEditor;
import com.welneria.framework.gui.list.table.ListTable;
import com.jidesoft.grid.EditorContext;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class JvmHomeEditor extends ButtonCellEditor {

  public static final EditorContext JVM_HOME_CONTEXT = new EditorContext("jvmHome");

  private JvmListPanel jvmTable;

  @Override
  protected void installTable(JTable table) {
    super.installTable(table);
    jvmTable = (JvmListPanel) ((ListTable) table).getOwner();
  }

  @Override
  protected void addLeadingButtons(List<JComponent> buttons) {
  }

  @Override
  protected void addTrailingButtons(List<JComponent> buttons) {
    buttons.add(
        createButton(
            event -> {
              String jvmDir = jvmTable.chooseJdkDirectory();
              if (jvmDir != null) {
                _textField.setText(jvmDir);
                commitEdit();
              }
            }, "Choose JVM Home Directory", buttonIcon));
  }
}
