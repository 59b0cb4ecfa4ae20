/*
 * Specialises ShowDifferenceAction for the threads view. It routes activation to
 * ThreadsPanel.showDifference and supplies a threads-specific tooltip.
 */
package com.zendeno.frontend.threads.action;

import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threads.ThreadsPanel;

import java.awt.event.ActionEvent;

public class ShowThreadsDifferenceAction extends ShowDifferenceAction
{
	private ThreadsPanel	differenceAction;

	public ShowThreadsDifferenceAction(ThreadsPanel differenceAction)
	{
		this.differenceAction = differenceAction;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		differenceAction.showDifference();
	}

	/**
	 * Runs during superclass construction, while differenceAction is still null, so it touches
	 * only the message bundle.
	 */
	@Override
	protected String getDescription()
	{
		return Messages2.getString("show.difference.of.threads.description");
	}
}
