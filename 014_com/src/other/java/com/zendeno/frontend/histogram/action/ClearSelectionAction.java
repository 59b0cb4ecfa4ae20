/*
 * Toolbar action that clears the selection of an IntervalSelectionController. In
 * MULTIPLE_INTERVALS mode the wording is plural ("Clear Selections", "Clear all selections"); in
 * any other mode it is singular.
 */
package com.zendeno.frontend.histogram.action;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.chart.selection.IntervalSelectionController;

public class ClearSelectionAction extends ToolbarAction {
	private static final Icon CLEAR_ICON = IconLoader.getIcon("clear_selection_16.png");

	private IntervalSelectionController histogram;

	public ClearSelectionAction(IntervalSelectionController histogram) {
		this.histogram = histogram;
		String name = "selection" + (histogram.getSelectionMode() == IntervalSelectionController.SelectionMode.MULTIPLE_INTERVALS ? "s" : "");
		putValue(SMALL_ICON, CLEAR_ICON);
		putValue(NAME, "Clear " + StringUtils.capitalize(name));
		putValue(SHORT_DESCRIPTION, "Clear all " + name);
		// Starts disabled; nothing in this class enables it.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		histogram.clearSelection();
	}
}
