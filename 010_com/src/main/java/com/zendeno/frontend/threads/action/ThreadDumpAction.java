/*
 * Base for the dump-taking actions. It stores the DumpHandler and starts disabled. On activation
 * it passes the subclass's getDumpType result to takeDump.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.DumpHandler;
import com.zendeno.frontend.threadtree.ThreadKind;

import java.awt.event.ActionEvent;

public abstract class ThreadDumpAction extends ToolbarAction
{
	private DumpHandler dumpHandler;

	public ThreadDumpAction(DumpHandler dumpHandler)
	{
		this.dumpHandler = dumpHandler;
		// Each subclass begins disabled and stays that way until setEnabled(true) is called on it.
		setEnabled(false);
	}

	protected abstract ThreadKind getDumpType();

	@Override
	public void actionPerformed(ActionEvent e)
	{
		dumpHandler.takeDump(getDumpType());
	}
}
