/*
 * Renders each list element, which must be a Swing Action, as a centered label showing the
 * action's name and small icon, with a fixed padding border of 10, 10, 10 and 14 pixels.
 */
package com.zendeno.frontend.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.border.Border;

class ActionCellRenderer extends DefaultListCellRenderer {

  public static final Border CELL_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 14);

  ActionCellRenderer() {
    setHorizontalAlignment(CENTER);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Action action = (Action) value;
    // Passes false for selection and focus so the default renderer never applies its selected or
    // focused colors or focus border to a cell.
    super.getListCellRendererComponent(list, action.getValue(Action.NAME), index, false, false);
    setIcon((Icon) action.getValue(Action.SMALL_ICON));
    setBorder(CELL_BORDER);
    return this;
  }

}
