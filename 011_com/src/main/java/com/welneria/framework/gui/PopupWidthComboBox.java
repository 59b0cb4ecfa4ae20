package com.welneria.framework.gui;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A simple enhanced JComboBox so that the popup list will be wide enough for displaying all text
 * fields, but if the combo box itself is wider, then the popup window with match it.
 *
 */
public class PopupWidthComboBox<E> extends JComboBox<E> {

  /**
   * Calls default super constructor.
   */
  public PopupWidthComboBox() {
    super();
    addPopupListener();
  }

  public PopupWidthComboBox(ComboBoxModel<E> aModel) {
    super(aModel);
    addPopupListener();
  }

  public PopupWidthComboBox(E[] items) {
    super(items);
    addPopupListener();
  }

  public PopupWidthComboBox(Vector<E> items) {
    super(items);
    addPopupListener();
  }

  private void addPopupListener() {
    addPopupMenuListener(
        new PopupMenuListener() {

          @Override
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            fitPopupWidth();
          }

          @Override
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

          @Override
          public void popupMenuCanceled(PopupMenuEvent e) {}
        });
  }

  /**
   * Sets the popup window to fit the maximum width required for popup list items. If the combo box
   * is wider, then the popup window will match it.
   *
   */
  private void fitPopupWidth() {
    // Reads private fields of BasicComboBoxUI and BasicComboPopup by reflection, so this works
    // only for UIs that derive from the basic ones. Any failure, including a ClassCastException,
    // is swallowed and the popup keeps its default width.
    ComboBoxUI ui = this.getUI();

    try {
      Field f_popup = BasicComboBoxUI.class.getDeclaredField("popup");
      f_popup.setAccessible(true);
      Field f_scroller = BasicComboPopup.class.getDeclaredField("scroller");
      f_scroller.setAccessible(true);
      Field f_listBox = BasicComboBoxUI.class.getDeclaredField("listBox");
      f_listBox.setAccessible(true);
      JList list = (JList) f_listBox.get(ui);
      JScrollPane scroller =
          (JScrollPane) f_scroller.get((BasicComboPopup) f_popup.get(ui));
      // Starts from the scroller's current preferred width, so the popup is never made narrower
      // than the combo box.
      Dimension size = scroller.getPreferredSize();
      ListCellRenderer renderer = this.getRenderer();
      int count = this.getItemCount();

      for (int i = 0; i < count; i++) {
        JComponent comp =
            (JComponent)
                renderer.getListCellRendererComponent(
                    list, this.getItemAt(i), i, false, false);
        int width = comp.getPreferredSize().width;

        size.width = Math.max(size.width, width);
      }

      // Minimum, preferred and maximum are all set to the same size so the layout cannot change
      // the width that was computed.
      scroller.setMaximumSize(size);
      scroller.setPreferredSize(size);
      scroller.setMinimumSize(size);
    } catch (Exception e) {
      // exception intentionally ignored
    }
  }
}
