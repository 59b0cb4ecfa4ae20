/*
 * Renders trigger-type choices in a list. TriggerType values get their 16-pixel icon, and any
 * other value, null included, gets the generic choose icon.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggerKindRenderer extends DefaultListCellRenderer {
  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    // The standard renderer sets the text from the value and applies the selection colours, so
    // only the icon has to be replaced afterwards.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof TriggerType) setIcon(TriggerIcons.icon16((TriggerType)value));
    else setIcon(CHOOSE_ICON);
    return this;
  }

  private static Icon CHOOSE_ICON = GuiHelper.loadIcon("choose_16.png");
}
