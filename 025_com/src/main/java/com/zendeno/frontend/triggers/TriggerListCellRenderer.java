/*
 * Renders each list entry, which must be a trigger, by passing its description to the base
 * renderer as cell text and setting an icon chosen from the trigger's type.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.BasicListCellRenderer;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.JList;

public class TriggerListCellRenderer extends BasicListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A value of any other type, or null, fails here before anything is drawn.
        Trigger t = (Trigger) value;
        super.getListCellRendererComponent(list, t.getDescription(), index, isSelected, cellHasFocus);
        setIcon(TriggerIcons.icon16(TriggerType.findByTrigger(t)));
        return this;
    }
}
