/*
 * Renders a trigger action in the actions table as its action type's label with the alternate
 * icon. The gap between icon and text is fixed, and rows are four pixels taller than the base
 * preferred height.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.selector.table2.CellRendererWithoutFocusImpl;
import com.zendeno.trigger.ActionType;
import com.zendeno.trigger.TriggerAction;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JTable;

public class ActionTableRenderer extends CellRendererWithoutFocusImpl {
    public static final int ICON_TEXT_GAP = 8;
    public static final int ICON_SIZE = 24;

    public ActionTableRenderer() {
        setIconTextGap(ICON_TEXT_GAP);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height += 4;
        return preferredSize;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TriggerAction item = (TriggerAction) value;
        // The base class receives the ActionType rather than the action, so the text comes from
        // the type.
        ActionType actionType = item == null ? null : ActionType.findByInstance(item);
        super.customizeStyledLabel(table, actionType, isSelected, hasFocus, row, column);
        // A null row value gives no icon; otherwise the cached alternate icon for the type is
        // used.
        Icon icon = item == null ? null : ActionIcons.getAlternateIcon(actionType);
        setIcon(icon);
    }
}
