/*
 * Supplies combo boxes for cells. One shared plain combo draws every rendered cell, and one shared
 * combo with lightweight keyboard navigation acts as the editor. Each takes the cell value as its
 * model.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class DualComboRenderer extends CellComponentProvider {

  private RendererCombo plainCombo = new RendererCombo();
  private RendererCombo lightweightCombo = new RendererCombo();  

  public DualComboRenderer() {
    // Only the editor combo gets this client property; the renderer combo keeps the default
    // navigation.
    lightweightCombo.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
  }

  public JComboBox getLightweightCombo() {
    return lightweightCombo;
  }

  @Override
  public void updateComponents() {
    // Both shared combos drop the model of the last cell for an empty one before their UI is
    // rebuilt.
    plainCombo.setModel(new DefaultComboBoxModel());
    lightweightCombo.setModel(new DefaultComboBoxModel());
    plainCombo.updateUI();
    lightweightCombo.updateUI();
  }

  @Override
  protected Component getEditorComponent(Object value, boolean isCellEditor) {
    // The cell value must be a ComboBoxModel; anything else fails with a ClassCastException.
    lightweightCombo.setModel((ComboBoxModel)value);
    return lightweightCombo;
  }

  @Override
  protected Component getRendererComponent(Object value, boolean isCellEditor, boolean isKeyCellEditor) {
    plainCombo.setModel((ComboBoxModel)value);
    return plainCombo;
  }   

  private class RendererCombo extends AutoWidthComboBox<Object> {

    public RendererCombo() {
      setBackground(Color.WHITE);
      setForeground(Color.BLACK);
    }

  }

}
