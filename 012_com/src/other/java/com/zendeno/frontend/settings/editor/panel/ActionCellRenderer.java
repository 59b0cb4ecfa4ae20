/*
 * Draws each row of the actions table as the text of its ActionType with the type's large icon,
 * set 8 pixels from the text.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionType;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for the table that displays the list of actions of a trigger.
 */
public class ActionCellRenderer extends DefaultTableCellRenderer
{
	public static final int ICON_TEXT_GAP = 8;
	public static final int ICON_SIZE = 24;

	public ActionCellRenderer()
	{
		setIconTextGap(ICON_TEXT_GAP);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Action2 action = (Action2)value;

		ActionType type = ActionType.forAction(action);

		// Passes the type instead of the action, so the cell text comes from the type's toString;
		// the renderer itself is returned once the icon is set.
		super.getTableCellRendererComponent(table, type, isSelected, hasFocus, row, column);

		setIcon(type.getLargeIcon());

		return this;
	}
}
