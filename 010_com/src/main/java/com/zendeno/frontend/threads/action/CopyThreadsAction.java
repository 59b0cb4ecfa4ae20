/*
 * Wraps a ThreadsPanel in a toolbar action that, when fired, asks the panel to copy its threads.
 * It takes the copy icon and the keystroke from CopyThreadDumpsAction.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.clipboard.CopyAction;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threads.ThreadsPanel;

import java.awt.event.ActionEvent;

public class CopyThreadsAction extends ToolbarAction
{
	private ThreadsPanel	differenceAction;

	public CopyThreadsAction(ThreadsPanel differenceAction)
	{
		this.differenceAction = differenceAction;

		// The name and tooltip keys share the "copy.threads.to.clipboard" prefix and differ only
		// in their ".action" or ".description" suffix.
		setActionName(Messages2.getString("copy.threads.to.clipboard" + ".action"));
		putValue(SHORT_DESCRIPTION, Messages2.getString("copy.threads.to.clipboard" + ".description"));

		CopyAction.icon.apply(this);

		putValue(ACCELERATOR_KEY, CopyThreadDumpsAction.COPY_ACCELERATOR_KEY);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		differenceAction.copyThreads();
	}
}
