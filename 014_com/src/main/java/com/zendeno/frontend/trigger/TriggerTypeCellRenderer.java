/*
 * List renderer for trigger types that adds each type's 16-pixel icon to the default label text.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.triggers.TriggerIcons;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggerTypeCellRenderer extends DefaultListCellRenderer
{
    /**
     * Loaded once and shared by all instances; used for any list value that is not a TriggerType,
     * such as a prompt entry.
     */
    private static final Icon defaultIcon = DialogUtil.loadIcon("choose_16.png");

    public TriggerTypeCellRenderer() {
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The default renderer sets the text from the value's toString before the icon is
        // replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof TriggerType) {
            setIcon(TriggerIcons.icon16((TriggerType) value));
        }
        else {
            setIcon(defaultIcon);
        }
        return this;
    }
}
