/*
 * Shows a group's name in square brackets with the group icon, so "Filter group" is displayed as
 * "[Filter group]", while the stored name stays unchanged.
 */
package com.zendeno.frontend.classchooser;

import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class GroupNameRenderer extends DefaultTableCellRenderer {
  public static final Icon GROUP_ICON = FrontendUtil.loadImage( "group_16.png" );

  @Override
  public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
    String groupName = (String) value;
    value = "[" + groupName + "]";
    // The superclass sets the text and colours on this reused component, and then the icon is
    // added.
    super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    setIcon( GROUP_ICON );
    return this;
  }
}
