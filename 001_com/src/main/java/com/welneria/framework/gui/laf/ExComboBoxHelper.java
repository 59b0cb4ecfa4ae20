/*
 * Static helpers that combo box UI classes share to add extended combo box behavior to a standard
 * UI. The editor, renderer and popup are each built the same way. A class name registered in
 * UIDefaults under a class ID of the ExComboBox is instantiated by reflection. When that yields
 * nothing of the right type, a default implementation wraps or replaces the standard one. Other
 * helpers adjust size and insets inside tables, swap the arrow button, and keep its visibility in
 * step with the buttonVisible property through a listener that addBoxListener adds and
 * removeBoxListener removes.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.ComboPopup;

public class ExComboBoxHelper {
  public static Dimension limitPopupHeight(Dimension minimumSize, JComponent c) {
    // Mutates and returns the given Dimension. Inside any JTable ancestor the minimum height
    // becomes 15, whatever the superclass computed; outside a table it is left untouched.
    if (isInTable(c)) {
      minimumSize.height = 15;
    }
    return minimumSize;
  }

  public static Insets adjustInsetsInTable(Insets insets, JComponent c) {
    if (isInTable(c)) {
      // Compact insets from CommonIcons replace the computed ones for combo boxes used inside a
      // table.
      return CommonIcons.COMPACT_INSETS;
    } else {
      return insets;
    }
  }

  private static boolean isInTable(JComponent c) {
    return SwingUtilities.getAncestorOfClass(JTable.class, c) != null;
  }

  /**
   * Removes the focus listeners that BasicComboBoxUI installed on the editor component.
   */
  public static void removeBasicFocusListeners(Component editor) {
    // The loop walks the array returned by getFocusListeners, so removing listeners inside it does
    // not disturb the iteration. The name test also matches classes nested inside BasicComboBoxUI,
    // because their names contain the outer class name.
    for (FocusListener focusListener : editor.getFocusListeners()) {
      if (focusListener.getClass().getName().contains("BasicComboBoxUI")) {
        editor.removeFocusListener(focusListener);
      }
    }
  }

  @SuppressWarnings("JavaReflectionInvocation")
  private static ComboBoxEditor createCustomEditor(ComboBoxEditor editor, ExComboBox exComboBox) {
    Object customEditor = null;
    // A non-String entry, or a created object that is not a ComboBoxEditor, leaves the result
    // null.
    Object o = UIManager.getDefaults().get(exComboBox.getUIComboBoxEditorClassID());
    if (o instanceof String) { // check if there's custom EditorComboBoxEditor class specified
      Object result = ReflectionUtils.createInstance((String) o, new Class[]{ComboBoxEditor.class, ExComboBox.class}, new Object[]{editor, exComboBox});
      if (result instanceof ComboBoxEditor) {
        customEditor = result;
      }
    }
    return (ComboBoxEditor) customEditor;
  }

  static ComboBoxEditor wrapEditor(ComboBoxEditor editor, ExComboBox exComboBox) {
    // The supplier runs only when no custom editor was created, so the default ExComboBoxEditor
    // wrapping the standard editor is built only in that case.
    return Objects.requireNonNullElseGet(createCustomEditor(editor, exComboBox), () -> new ExComboBoxEditor(editor, exComboBox));
  }

  @SuppressWarnings("JavaReflectionInvocation")
  private static ListCellRenderer createCustomRenderer(ListCellRenderer renderer, ExComboBox exComboBox) {
    // Same lookup as for the editor, keyed by the renderer class ID and passing the standard
    // renderer plus the box to the constructor.
    Object comboBoxRenderer = UIManager.getDefaults().get(exComboBox.getUIComboBoxRendererClassID());
    if (comboBoxRenderer instanceof String) { // check if there's custom ComboBoxRenderer class specified
      Object result = ReflectionUtils.createInstance((String) comboBoxRenderer, new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{renderer, exComboBox});
      if (result instanceof ListCellRenderer) {
        return (ListCellRenderer) result;
      }
    }
    return null;
  }

  public static ListCellRenderer wrapRenderer(ListCellRenderer renderer, ExComboBox exComboBox) {
    return Objects.requireNonNullElseGet(createCustomRenderer(renderer, exComboBox), () -> new ExComboBoxRenderer(renderer, exComboBox));
  }

  @SuppressWarnings("JavaReflectionInvocation")
  private static ComboPopup createCustomPopup(ExComboBox exComboBox) {
    ComboPopup comboPopup = null;
    Object customPopup = UIManager.getDefaults().get(exComboBox.getUIComboBoxPopupClassID());
    if (customPopup instanceof String) { // check if there's custom JideBasicComboPopup class specified
      // A custom popup class must take a single JComboBox constructor argument; it replaces the
      // popup rather than wrapping an existing one.
      Object popup = ReflectionUtils.createInstance((String) customPopup, new Class[]{JComboBox.class}, new Object[]{exComboBox});
      if (popup instanceof ComboPopup) {
        comboPopup = (ComboPopup) popup;
      }
    }
    return comboPopup;
  }

  static ComboPopup wrapPopup(ExComboBox exComboBox) {
    // Without a registered class the popup is a ComboBoxPopup, which pins its window to the shown
    // location.
    return Objects.requireNonNullElseGet(createCustomPopup(exComboBox), () -> new ComboBoxPopup(exComboBox));
  }

  public static boolean showPopupIfNeeded(ExComboBox exComboBox) {
    // Returning true tells the caller that the key press opened the popup. False, including for a
    // null box, lets the caller go on with normal selection of the next value.
    if (exComboBox == null) {
      return false;
    }
    if (exComboBox.getDownKeyBehavior() == 1 // always show popup
        || exComboBox.getModel().getSize() < 0) {
      exComboBox.showPopup();
      return true;
    } else {
      return false;
    }
  }

  @SuppressWarnings("UnnecessaryLocalVariable")
  public static JButton replaceArrowButton(ExComboBox exComboBox, JComboBox comboBox, JButton defaultButton) {
    if (exComboBox != null) {
      // A custom button from the ExComboBox wins when it is a JButton; its visibility follows
      // isButtonVisible.
      AbstractButton buttonComponent = exComboBox.createButtonComponent();
      if (buttonComponent instanceof JButton) {
        JButton button = (JButton) buttonComponent;
        button.setVisible(exComboBox.isButtonVisible());
        return button;
      }
    }

    // Fallback path: the standard button's doNotCancelPopup client property is copied onto the
    // combo box. The button is hidden unless an ExComboBox is present and reports its button
    // visible, so a plain JComboBox gets a hidden standard button.
    comboBox.putClientProperty("doNotCancelPopup", defaultButton.getClientProperty("doNotCancelPopup"));
    defaultButton.setVisible(exComboBox != null && exComboBox.isButtonVisible());
    return defaultButton;
  }

  public static void updateButtonVisibility(PropertyChangeEvent evt, JButton arrowButton, ExComboBox exComboBox) {
    // reset the button component when buttonVisible property has changed
    if ("buttonVisible".equals(evt.getPropertyName())) {
      arrowButton.setVisible(exComboBox.isButtonVisible());
    }
  }

  public static void removeBoxListener(ExComboBox exComboBox, PropertyChangeListener listener) {
    // Null is tolerated because addBoxListener returns null for components that are not an
    // ExComboBox.
    if (exComboBox != null) {
      exComboBox.removePropertyChangeListener(listener);
    }
  }

  @SuppressWarnings("UnusedReturnValue")
  public static ExComboBox addBoxListener(JComponent c, PropertyChangeListener listener) {
    // The returned ExComboBox, or null for any other component, is what the UI keeps as its
    // exComboBox reference.
    if (c instanceof ExComboBox) {
      ExComboBox exComboBox = (ExComboBox) c;
      exComboBox.addPropertyChangeListener(listener);
      return exComboBox;
    }
    return null;
  }
}
