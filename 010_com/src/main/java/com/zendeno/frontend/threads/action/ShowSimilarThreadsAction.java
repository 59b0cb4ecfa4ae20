/*
 * Toolbar action that forwards each activation to showSimilarThreads on the ThreadsPanel supplied
 * at construction. It sets only a name and a tooltip, with no icon or keystroke.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threads.ThreadsPanel;

import java.awt.event.ActionEvent;

public class ShowSimilarThreadsAction extends ToolbarAction
{
	/**
	 * Held for the action's lifetime; a null panel fails only when the action fires, with a
	 * NullPointerException in actionPerformed.
	 */
	private ThreadsPanel differenceAction;

	public ShowSimilarThreadsAction(ThreadsPanel differenceAction)
	{
		this.differenceAction = differenceAction;

		setActionName(Messages2.getString("show.similar.threads.action"));
		putValue(SHORT_DESCRIPTION, Messages2.getString("show.similar.threads.description"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		differenceAction.showSimilarThreads();
	}
}
