/*
 * Widens a combo box's drop-down list so its widest item fits, while the closed combo keeps its
 * own size. Each constructor registers a popup listener. Just before the popup becomes visible,
 * resizePopup reads the Basic look-and-feel's private popup, scroll pane and list fields by
 * reflection. It then measures every item with the combo's renderer and fixes the scroll pane's
 * size to the result.
 */
package com.app.ui;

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

public class AutoWidthComboBox extends JComboBox
{
  // Constructors
  public AutoWidthComboBox()
  {
    installPopupListener();
  }

  public AutoWidthComboBox(ComboBoxModel aModel)
  {
    super(aModel);
    installPopupListener();
  }

  public AutoWidthComboBox(Object[] items)
  {
    super(items);
    installPopupListener();
  }

  public AutoWidthComboBox(Vector items)
  {
    super(items);
    installPopupListener();
  }

  private void installPopupListener()
  {
    addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        // Runs on every opening, so items added or changed since the previous opening are measured
        // too.
        resizePopup();
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
      }

      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });
  }

  /**
   * The width is the larger of the scroll pane's preferred width and every item's rendered width:
   * a pane of 120 with items of 80 and 150 gives 150. The preferred height is kept. Any exception,
   * such as a UI that is not a BasicComboBoxUI or a field that cannot be found, is swallowed and
   * the popup keeps its normal size.
   */
  private void resizePopup()
  {
    ComboBoxUI comp = getUI();
    try
    {
      // Use reflection to get pop-up list box object and pop-up scroll
      // pane objects.
      Field fPopup = BasicComboBoxUI.class.getDeclaredField("popup");
      fPopup.setAccessible(true);
      Field fForScroller = BasicComboPopup.class.getDeclaredField("scroller");
      fForScroller.setAccessible(true);
      Field fForListBox = BasicComboBoxUI.class.getDeclaredField("listBox");
      fForListBox.setAccessible(true);
      JList listBox = (JList) fForListBox.get(comp);
      BasicComboPopup pl = (BasicComboPopup) fPopup.get(comp);
      JScrollPane scroller = (JScrollPane) fForScroller.get(pl);

      // Get preferred scroll pane size.
      Dimension scrollerSize = scroller.getPreferredSize();
      // Iterate over all items
      ListCellRenderer rend = getRenderer();
      int numItems = getItemCount();
      for (int i = 0; i < numItems; i++)
      {
        // Each item is rendered unselected and unfocused against the popup's own list, the list it
        // is later drawn in.
        JComponent label = (JComponent) rend.getListCellRendererComponent(listBox, getItemAt(i), i, false, false);
        int iW = label.getPreferredSize().width;
        scrollerSize.width = Math.max(scrollerSize.width, iW);
      }
      // Setting the minimum, preferred and maximum sizes alike stops layout from shrinking or
      // stretching the scroll pane away from the measured width.
      scroller.setMaximumSize(scrollerSize);
      scroller.setPreferredSize(scrollerSize);
      scroller.setMinimumSize(scrollerSize);
    }
    catch (Exception e)
    {
    }
  }
}
