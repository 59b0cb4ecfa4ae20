/*
 * Renders a TrackerSelection in a list cell as its name with a class or package icon.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.quicksearch.TableCellRendererBase;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.settings.ClassTrackerSettings.ClassSelection;
import com.zendeno.settings.ClassTrackerSettings.PackageSelection;
import com.zendeno.settings.ClassTrackerSettings.TrackerSelection;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class ClassFeedRenderer extends TableCellRendererBase {

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                boolean cellHasFocus) {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // Every value must be a TrackerSelection; anything else fails this cast.
    TrackerSelection feed = (TrackerSelection) value;
    setText(feed.getName());

    // Starting from null clears the icon for selection types other than class or package, so a
    // reused renderer does not keep the icon of a previous cell.
    Icon icon = null;
    if (feed instanceof ClassSelection) {
      icon = NodeIcons.classIcon;
    }
    else if (feed instanceof PackageSelection) {
      icon = NodeIcons.packageIcon;
    }
    setIcon(icon);
    return this;
  }

}
