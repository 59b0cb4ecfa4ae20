/*
 * Renders list cells with the base renderer's text and colors, then swaps in an icon: a per-type
 * icon for trigger-type values, and one shared choose icon for anything else, including null.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.BasicListCellRenderer;
import com.zendeno.trigger.TriggerType;
import com.zendeno.frontend.DialogUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class ChooseIconRenderer extends BasicListCellRenderer {
    private static final Icon CHOOSE_ICON = DialogUtil.loadIcon("choose_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The base call runs first so that text, colors and selection state are set before the
        // icon is replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof TriggerType) {
            setIcon(TriggerIcons.icon16((TriggerType) value));
        } else {
            setIcon(CHOOSE_ICON);
        }

        return this;
    }
}
