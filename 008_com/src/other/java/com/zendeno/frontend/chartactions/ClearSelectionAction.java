/*
 * Offers a command that clears an interval selector's selection, labelled in singular or plural
 * depending on the selector's mode. It starts disabled, so other code must enable it when there is
 * a selection.
 */
package com.zendeno.frontend.chartactions;

import com.welneria.framework.util.TextUtils;
import com.zendeno.frontend.view.common.chart.IntervalSelector;
import com.zendeno.frontend.GuiHelper;
import com.sylanex.core.widgets.BasicAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ClearSelectionAction extends BasicAction
{
	private static final Icon clearIcon = GuiHelper.loadIcon("clear_selection_16.png");

	private IntervalSelector selection;

	public ClearSelectionAction(IntervalSelector selection)
	{
		this.selection = selection;

		// Gives "selections" in MULTIPLE_INTERVALS mode and "selection" in any other mode, which
		// feeds both the name and the tooltip.
		String name = "selection" + (selection.getMode() == IntervalSelector.SelectionMode.MULTIPLE_INTERVALS ? "s" : "");

		putValue(Action.SMALL_ICON, clearIcon);
		putValue(Action.NAME, "Clear " + TextUtils.capitalize(name));
		putValue(Action.SHORT_DESCRIPTION, "Clear all " + name);

		// Starts disabled; nothing in this class enables it.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		selection.clearSelection();
	}
}
