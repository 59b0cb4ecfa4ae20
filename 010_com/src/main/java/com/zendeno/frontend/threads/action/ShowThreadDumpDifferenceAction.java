/*
 * Specialises ShowDifferenceAction for thread dumps. Firing it asks the ThreadDumpPanel to compare
 * its selected dumps, and getDescription supplies the tooltip.
 */
package com.zendeno.frontend.threads.action;

import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.threadtree.ThreadDumpPanel;

import java.awt.event.ActionEvent;

public class ShowThreadDumpDifferenceAction extends ShowDifferenceAction
{
	private ThreadDumpPanel	tdp;

	public ShowThreadDumpDifferenceAction(ThreadDumpPanel tdp)
	{
		this.tdp = tdp;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		tdp.compareSelected();
	}

	/**
	 * Called from the ShowDifferenceAction constructor before tdp is assigned, so it reads no
	 * field and returns only a message string.
	 */
	@Override
	protected String getDescription()
	{
		return Messages2.getString("show.difference.of.thread.dumps.description");
	}
}
