/*
 * Toolbar action that adds a bookmark at the current profiling time. It creates an interactive
 * profiler event and dispatches it through the frame's command dispatcher. The action is
 * constructed disabled, so something else must enable it before it can fire.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.events.EventType;
import com.zendeno.core.events.ProfilerEvent;
import com.zendeno.frontend.CommandDispatcher;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Frontend;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class BookmarkAddAction extends ToolbarAction {
	private final static ActionIcon bookmarkIcon = Dialogs.loadIcon("bookmark_add.svg");
	private Frontend frame;

	public BookmarkAddAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("add.bookmark.action"));
		setToolbarText(FrontendMessages.getString("add.bookmark.toolbar"));
		bookmarkIcon.applyTo(this);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getString("add.bookmark.description"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CommandDispatcher commandDispatcher = frame.getCommandDispatcher();
		// The event is stamped with the dispatcher's current time, so the bookmark marks that
		// moment. The dispatcher also passes itself as the second argument to dispatch.
		ProfilerEvent event = new ProfilerEvent(EventType.INTERACTIVE, commandDispatcher.getCurrentTime());
		commandDispatcher.dispatch(event, frame.getCommandDispatcher());
	}
}
