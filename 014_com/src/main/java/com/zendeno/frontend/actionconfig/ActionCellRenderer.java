/*
 * Shows a table cell that holds an action as the text of its ActionType plus the icon from
 * ActionIcons.getIcon24. The renderer is one component reused for every cell, so each call resets
 * both text and icon for the row being painted.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.trigger.TriggerAction;
import com.zendeno.trigger.ActionType;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for actions.
 */
public class ActionCellRenderer extends DefaultTableCellRenderer {
    public static final int ICON_TEXT_GAP = 8;
    public static final int ROW_HEIGHT = 24;
    
    public ActionCellRenderer() {
        setIconTextGap(ICON_TEXT_GAP);
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
    {
        // A cell value that is not a TriggerAction throws ClassCastException here; a null value
        // gives an empty cell with no icon.
        TriggerAction settings = (TriggerAction) value;
        ActionType type = (settings == null) ? null : ActionType.findByInstance(settings);
        // The type, not the action, is passed on, so the default renderer shows the type's string
        // form.
        super.getTableCellRendererComponent(table, type, isSelected, hasFocus, row, column);
        // The icon is set on every call so a cell never keeps the icon of the row painted before
        // it.
        setIcon((settings == null) ? null : ActionIcons.getIcon24(type));
        return this;
    }
}
