/*
 * Combo box editor for the JVM mode column, offering the modes available to the installation in
 * the edited row.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.editor.ModelComboBoxEditor;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.export.JreInstall;
import com.zendeno.jvm.ModeDefinition;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

public class JvmModeEditor extends ModelComboBoxEditor {

  public JvmModeEditor() {
    super(new DefaultComboBoxModel());
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    DefaultComboBoxModel comboBoxModel = (DefaultComboBoxModel) _comboBox.getModel();
    // Resolves the row's JreInstall through the tree table model; the row object must be a
    // JvmTableModel.
    JreInstall jre = ((JvmTableModel) ((TreeTableModel) table.getModel()).getRowAt(row)).getJvm();
    for (ModeDefinition mode : jre.getAvailableModes()) {
      comboBoxModel.addElement(mode);
    }
    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
  }

}
