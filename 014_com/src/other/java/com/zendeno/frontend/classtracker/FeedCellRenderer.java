/*
 * Renders each tracked entry in a list by its name. It shows a class icon for class selections, a
 * package icon for package selections and no icon for any other type.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.quicksearch.QuickSearchCellRenderer;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.view.ClassSelection;
import com.zendeno.view.PackageSelection;
import com.zendeno.view.Selection;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class FeedCellRenderer extends QuickSearchCellRenderer
{
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    Selection ts = (Selection)value;
    setText(ts.getName());

    // Starting from null clears the icon left by the previous row, since the same renderer
    // component is reused for every cell.
    Icon icon = null;
    if ((ts instanceof ClassSelection))
      icon = NodeIcons.classIcon;
    else if ((ts instanceof PackageSelection)) {
      icon = NodeIcons.packageIcon;
    }
    setIcon(icon);
    return this;
  }
}
