/*
 * Renders a table cell holding a TriggerAction as its ActionType. The text comes from passing the
 * type to the default renderer, the icon comes from the large icon cache, and a fixed gap
 * separates them.
 */
package com.zendeno.frontend.probes.settings;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.ActionType;

public class TriggerCellRenderer extends DefaultTableCellRenderer {
    public static final int ICON_TEXT_GAP = 8;
    public static final int ICON_SIZE = 24;

    public TriggerCellRenderer() {
        setIconTextGap(ICON_TEXT_GAP);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TriggerAction action = (TriggerAction) value;

        ActionType type = ActionType.findByInstance(action);
        // Passing the type instead of the action makes the cell text the type's toString.
        super.getTableCellRendererComponent(table, type, isSelected, hasFocus, row, column);
        setIcon(ActionIconCache.getLargeIcon(type));
        return this;
    }
}
