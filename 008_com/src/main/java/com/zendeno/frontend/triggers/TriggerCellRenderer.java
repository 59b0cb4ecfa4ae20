/*
 * Renders a trigger in a standard Swing list cell as its description text, with the 16-pixel icon
 * for its type taken from the TriggerIcons cache.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TriggerCellRenderer extends DefaultListCellRenderer {
  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                         boolean isSelected, boolean cellHasFocus) {
    // Every list element must be a Trigger, or this cast throws ClassCastException.
    Trigger trigger = (Trigger)value;
    super.getListCellRendererComponent(list, trigger.getDescription(), index, isSelected,
        cellHasFocus);
    setIcon(TriggerIcons.icon16(TriggerType.findByTrigger(trigger)));
    return this;
  }
}
