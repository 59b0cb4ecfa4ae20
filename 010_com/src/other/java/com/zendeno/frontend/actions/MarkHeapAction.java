/*
 * Marks every object currently on the heap as old in the profiled JVM. Each invocation sends the
 * mark command through the session's command executor and shows a status bar notification when the
 * response arrives. It also records a mark-heap event at the current time through the frame's
 * command dispatcher.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.RemoteCommand;
import com.zendeno.core.comm.responses.MarkHeapResponse;
import com.zendeno.core.events.EventType;
import com.zendeno.core.events.ProfilerEvent;
import com.zendeno.frontend.CommandDispatcher;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class MarkHeapAction extends ToolbarAction {
	private final static ActionIcon markHeapIcon = Dialogs.loadIcon("mark_heap.svg");

	private Frontend frame;

	public MarkHeapAction(Frontend frame) {
		this.frame = frame;
		setActionName(FrontendMessages.getString("mark.heap.action"));
		putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getString("mark.heap.description"));
		markHeapIcon.applyTo(this);
		setToolbarText(FrontendMessages.getString("mark.heap.toolbar"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The request carries no payload, so the argument is null. The lambda runs only once a
		// MarkHeapResponse arrives.
		frame.getSession().getCommandExecutor().execute(RemoteCommand.HEAP_DUMP_MARK_OLD, null, MarkHeapResponse.class,
				response -> frame.getStatusBar().showNotification(FrontendMessages.getString("all.instances.old", "All instances that are currently on the heap<br/>have been marked as old."), markHeapIcon.getIcon()));

		CommandDispatcher commandDispatcher = frame.getCommandDispatcher();
		// The event is dispatched immediately, without waiting for the remote response.
		ProfilerEvent event = new ProfilerEvent(EventType.MARK_HEAP, commandDispatcher.getCurrentTime());
		commandDispatcher.dispatch(event, commandDispatcher);
	}
}
