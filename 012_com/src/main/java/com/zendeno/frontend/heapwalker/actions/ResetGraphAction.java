/*
 * Menu action with a spacer icon. When triggered it resets the graph by asking the owning
 * references view to refresh its current selection; it keeps no state of its own.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.heapwalker.classes.ReferencesView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ResetGraphAction extends AbstractAction
{
	private ReferencesView owner;

	public ResetGraphAction(ReferencesView owner)
	{
		this.owner = owner;

		putValue(Action.NAME, "Reset Graph");
		putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.refreshSelection();
	}
}
