/*
 * Table cell editor backed by a JIDE ListComboBox over the given model, where the user can only
 * pick entries because each combo box is made non-editable as it is created.
 */
package com.welneria.framework.gui.editor;

import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.grid.ListComboBoxCellEditor;

import javax.swing.ComboBoxModel;

public class NonEditableComboCellEditor extends ListComboBoxCellEditor
{
  public NonEditableComboCellEditor(ComboBoxModel model)
  {
    super(model);
  }

  /**
   * We force this to always be non-editable
   */
  protected ListComboBox createListComboBox(ComboBoxModel dataModel, Class valueType)
  {
      final ListComboBox comboBox = super.createListComboBox(dataModel, valueType);
      // Runs after the superclass has built and configured the combo box, so this setting wins
      // over whatever editability the base class chose.
      comboBox.setEditable(false);
      return comboBox;
  }
  
}
