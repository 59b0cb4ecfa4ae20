/*
 * Combo box whose popup widens to fit the widest rendered item each time it is about to open;
 * every constructor installs the listener that triggers this. widenPopup reaches the Basic look
 * and feel's private popup, scroller and list fields by reflection and measures each item with the
 * combo's renderer. It then sets the scroller's preferred, minimum and maximum width to the
 * largest width found.
 */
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

public class WidePopupComboBox<E> extends JComboBox<E> {
  public WidePopupComboBox() {
    addPopupListener();
  }

  public WidePopupComboBox(ComboBoxModel<E> aModel) {
    super(aModel);
    addPopupListener();
  }

  public WidePopupComboBox(E[] items) {
    super(items);
    addPopupListener();
  }

  public WidePopupComboBox(Vector<E> items) {
    super(items);
    addPopupListener();
  }

  private void addPopupListener() {
    this.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        widenPopup();
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  @SuppressWarnings("unchecked")
  private void widenPopup() {
    final ComboBoxUI ui = this.getUI();
    // Any exception inside, such as a UI that does not extend BasicComboBoxUI or lacks these
    // fields, is swallowed and the popup keeps its default size.
    try {
      // Get popup
      final Field popupField = BasicComboBoxUI.class.getDeclaredField("popup");
      popupField.setAccessible(true);

      // Get scroller for the popup
      final Field scrollerField = BasicComboPopup.class.getDeclaredField("scroller");
      scrollerField.setAccessible(true);

      // Get the list in the combo
      final Field listBoxField = BasicComboBoxUI.class.getDeclaredField("listBox");
      listBoxField.setAccessible(true);

      // Get all required values
      final BasicComboPopup combopopup = (BasicComboPopup) popupField.get(ui);
      final JList<E> list = (JList<E>) listBoxField.get(ui);
      final JScrollPane scroller = (JScrollPane) scrollerField.get(combopopup);
      // Starts from the scroller's current preferred size, so the popup never gets narrower than
      // that and its height stays unchanged.
      final Dimension size = scroller.getPreferredSize();
      final ListCellRenderer<? super E> renderer = this.getRenderer();

      // Determine new popup width
      int itemCount = this.getItemCount();
      for (int i = 0; i < itemCount; ++i) {
        // Items are rendered as neither selected nor focused, only to read their preferred width.
        final JComponent comp = (JComponent) renderer.getListCellRendererComponent(list, this.getItemAt(i), i, false, false);
        int compWidth = comp.getPreferredSize().width;
        size.width = Math.max(size.width, compWidth);
      }

      // Apply new width
      scroller.setMaximumSize(size);
      scroller.setPreferredSize(size);
      scroller.setMinimumSize(size);
    } catch (Exception e) { // ignore
    }
  }
}
