/*
 * List renderer that shows a trigger as its description text with its type's 16-pixel icon.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.triggers.TriggerIcons;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TriggerListCellRenderer extends DefaultListCellRenderer
{
    public TriggerListCellRenderer() {
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Trigger trigger = (Trigger) value;
        // The description string is passed to the default renderer instead of the trigger, so it
        // becomes the cell text; values must be Trigger instances because of the cast.
        super.getListCellRendererComponent(list, trigger.getDescription(), index, isSelected, cellHasFocus);
        setIcon(TriggerIcons.icon16(TriggerType.findByTrigger(trigger)));
        return this;
    }
}
