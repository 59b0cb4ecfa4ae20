package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.threads.ThreadMessages;
import com.zendeno.frontend.views.threads.ThreadsPanel;

import java.awt.event.ActionEvent;

public class ShowSimilarThreadsAction extends ToolbarAction
{
	private ThreadsPanel differenceAction;

	public ShowSimilarThreadsAction(ThreadsPanel differenceAction)
	{
		this.differenceAction = differenceAction;

		setActionName(ThreadMessages.getString("show.similar.threads.action"));
		putValue(SHORT_DESCRIPTION, ThreadMessages.getString("show.similar.threads.description"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		differenceAction.showSimilarThreads();
	}
}
