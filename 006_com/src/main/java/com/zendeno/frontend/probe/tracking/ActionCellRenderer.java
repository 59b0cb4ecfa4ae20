/*
 * Renders a table cell holding a trigger action as the text of its action type (its toString)
 * beside that type's large icon, with an 8 pixel gap between them.
 */
package com.zendeno.frontend.probe.tracking;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerAction;

public class ActionCellRenderer extends DefaultTableCellRenderer {

  public static final int ICON_GAP = 8;
  public static final int ICON_SIZE = 24;

  public ActionCellRenderer() {
    setIconTextGap(ICON_GAP);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    TriggerAction action = (TriggerAction)value;
    // A null cell yields a null type, so the cell shows empty text and no icon instead of failing.
    ActionType actionType = action == null ? null : ActionType.findByInstance(action);
    super.getTableCellRendererComponent(table, actionType, isSelected, hasFocus, row, column);
    setIcon(action == null ? null : ActionIcons.getLargeIcon(actionType));
    return this;
  }
}
