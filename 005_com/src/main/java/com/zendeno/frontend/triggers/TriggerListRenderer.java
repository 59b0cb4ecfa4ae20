/*
 * Renders each list entry, which must be a Trigger, as its description text with the small icon of
 * its trigger type.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class TriggerListRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The cast throws ClassCastException if the list holds anything other than Trigger
        // objects, and a null value fails at getDescription.
        Trigger trigger = (Trigger) value;

        // The description is passed in place of the value, so the label text comes from
        // getDescription rather than from toString.
        super.getListCellRendererComponent(list, trigger.getDescription(), index, isSelected, cellHasFocus);

        setIcon(TriggerIcons.icon16(TriggerType.findByTrigger(trigger)));

        return this;
    }
}
