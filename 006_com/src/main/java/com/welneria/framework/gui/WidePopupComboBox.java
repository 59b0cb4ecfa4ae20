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
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Combo box whose popup will widen itself beyond the width of the combo box if
 * necessary to display all the items.
 */
public class WidePopupComboBox extends JComboBox {
  public WidePopupComboBox() {
    super();
    installPopupListener();
  }
  public WidePopupComboBox(ComboBoxModel aModel) {
    super(aModel);
    installPopupListener();
  }
  public WidePopupComboBox(Object[] items) {
    super(items);
    installPopupListener();
  }
  public WidePopupComboBox(Vector items) {
    super(items);
    installPopupListener();
  }

  /**
   * Every constructor calls this, so the popup is widened before each showing.
   */
  private void installPopupListener() {
	PopupMenuListener popupListener = new WidenPopupListener(this);
    addPopupMenuListener(popupListener);
  }

  /**
   * Find the UI's popup, then the popup list, and widen the popup's scroller to
   * the width of the largest item in the combo box.
   */
  final void widenPopup() {
    ComboBoxUI ui = getUI();
    try {
      // Reads private fields of the Basic look-and-feel classes by reflection. With a UI that is
      // not a BasicComboBoxUI, or if a field is missing, the exception is swallowed and the popup
      // keeps its default width.
      Field popupField = BasicComboBoxUI.class.getDeclaredField("popup");
      popupField.setAccessible(true);
      Field scrollerField = BasicComboPopup.class.getDeclaredField("scroller");
      scrollerField.setAccessible(true);
      Field listBoxField = BasicComboBoxUI.class.getDeclaredField("listBox");
      listBoxField.setAccessible(true);
      JList list = (JList) listBoxField.get(ui);
      JScrollPane scroller = (JScrollPane) scrollerField.get((BasicComboPopup) popupField.get(ui));
      Dimension samplePanelRet, previous;
      previous = scroller.getPreferredSize();
      // This is the same Dimension object, so the scroller's own preferred size is changed in
      // place and the width only grows, never shrinks.
      samplePanelRet = previous;
      ListCellRenderer renderer = getRenderer();
      for (int i = 0, renderSize = getItemCount(); i < renderSize; i++) {
        // The renderer component is made as if not selected and not focused, just to measure its
        // width.
        JComponent itemRenderer = (JComponent)renderer.getListCellRendererComponent(list, getItemAt(i), i, false, false);
        samplePanelRet.width = Math.max(samplePanelRet.width, itemRenderer.getPreferredSize().width);
      }
      // Fix the scroller to the computed size
      scroller.setMaximumSize(samplePanelRet);
      scroller.setPreferredSize(samplePanelRet);
      scroller.setMinimumSize(samplePanelRet);
    } catch (Exception e) {
    }
  }
}
