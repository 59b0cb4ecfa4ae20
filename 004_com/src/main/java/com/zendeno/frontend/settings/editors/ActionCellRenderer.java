/*
 * Renders each cell of the action table as the text of the action's type beside that type's large
 * icon, with a fixed icon-text gap and a slightly taller row than the label alone needs.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerAction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ActionCellRenderer extends DefaultTableCellRenderer {
    public static final int TEXT_GAP = 8;
    public static final int ICON_SIZE = 24;

    public ActionCellRenderer() {
        setIconTextGap(TEXT_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Adds 4 pixels to the label's own preferred height.
        size.height += 4;
        return size;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TriggerAction action = (TriggerAction) value;
        // The type, not the action, is handed to the base renderer, so the cell text is the type's
        // toString; a null cell value skips the lookup, giving empty text and no icon.
        ActionType actionType = action == null ? null : ActionType.findByInstance(action);
        super.getTableCellRendererComponent(table, actionType, isSelected, hasFocus, row, column);
        setIcon(action == null ? null : ActionIcons.getLargeIcon(actionType));

        return this;
    }
}
