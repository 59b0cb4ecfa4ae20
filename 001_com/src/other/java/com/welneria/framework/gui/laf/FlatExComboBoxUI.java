/*
 * Combines FlatLaf's combo box UI with the extended combo box contract by routing each factory and
 * hook through ExComboBoxHelper. installUI stores the ExComboBox, or null for a plain combo box,
 * and registers this UI as its property listener before the superclass installs. The order matters
 * because the superclass install calls the arrow button, popup, renderer and editor factories, and
 * these read that field. The arrow button kept by createArrowButton is the one that later
 * buttonVisible events show or hide.
 */
package com.welneria.framework.gui.laf;

import com.formdev.flatlaf.ui.FlatComboBoxUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.plaf.basic.ExComboBoxFocusListener;
import com.jidesoft.plaf.basic.ExComboBoxPopup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;

public class FlatExComboBoxUI extends FlatComboBoxUI implements ExComboBoxUI, PropertyChangeListener {
  @SuppressWarnings({"unused", "UnusedReturnValue"})
  public static ComponentUI createUI(JComponent c) {
    return new com.welneria.framework.gui.laf.FlatExComboBoxUI();
  }

  private JButton arrowButton;
  protected ExComboBox exComboBox;


  @Override
  public void installUI(JComponent c) {
    exComboBox = ExComboBoxHelper.addBoxListener(c, this);
    super.installUI(c);
  }

  @Override
  public void uninstallUI(JComponent c) {
    // Uses the stored reference, which may be null, so the listener removed here is the one added
    // in installUI.
    ExComboBoxHelper.removeBoxListener(exComboBox, this);
    super.uninstallUI(c);
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    ExComboBoxHelper.updateButtonVisibility(e, arrowButton, exComboBox);
  }

  @Override
  protected JButton createArrowButton() {
    arrowButton = ExComboBoxHelper.replaceArrowButton(exComboBox, comboBox, super.createArrowButton());
    return arrowButton;
  }

  @Override
  protected void selectNextPossibleValue() {
    // When the helper opened the popup, the usual move to the next value is skipped.
    if (ExComboBoxHelper.showPopupIfNeeded(exComboBox)) {
      return;
    }
    super.selectNextPossibleValue();
  }

  @Override
  protected ComboPopup createPopup() {
    return ExComboBoxHelper.wrapPopup(exComboBox);
  }

  @Override
  protected ListCellRenderer<Object> createRenderer() {
    return ExComboBoxHelper.wrapRenderer(super.createRenderer(), exComboBox);
  }

  @Override
  protected ComboBoxEditor createEditor() {
    return ExComboBoxHelper.wrapEditor(super.createEditor(), exComboBox);
  }

  @Override
  public PopupPanel getPopupPanel() {
    // Requires the installed popup to be an ExComboBoxPopup, as the default ComboBoxPopup from
    // wrapPopup is.
    return ((ExComboBoxPopup) popup).getPopupPanel();
  }

  @Override
  protected void configureEditor() {
    super.configureEditor();
    // The focus listeners that BasicComboBoxUI put on the editor are removed once the superclass
    // has configured it. Combo box focus handling goes through the ExComboBoxFocusListener that
    // wraps the superclass listener.
    ExComboBoxHelper.removeBasicFocusListeners((Component) editor);
  }

  @Override
  protected FocusListener createFocusListener() {
    return new ExComboBoxFocusListener(exComboBox, super.createFocusListener());
  }

  @Override
  public Dimension getMinimumSize(JComponent c) {
    return ExComboBoxHelper.limitPopupHeight(super.getMinimumSize(c), c);
  }

  @Override
  protected Insets getInsets() {
    // Combo boxes inside a table get compact insets; elsewhere the FlatLaf insets are kept.
    return ExComboBoxHelper.adjustInsetsInTable(super.getInsets(), comboBox);
  }
}
