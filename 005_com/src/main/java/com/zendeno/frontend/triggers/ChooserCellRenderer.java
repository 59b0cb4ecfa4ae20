/*
 * Renders list entries with the default label look and adds an icon: the matching trigger-type
 * icon when the entry is a TriggerType, and a generic choose icon for any other value.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class ChooserCellRenderer extends DefaultListCellRenderer {
    private static final Icon chooseIcon = DialogUtil.loadIcon("choose_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass call sets the text, colours and border from the value and the selection
        // state, so only the icon has to be replaced afterwards.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof TriggerType) {
            setIcon(TriggerIcons.icon16((TriggerType)value));
        } else {
            setIcon(chooseIcon);
        }

        return this;
    }
}
