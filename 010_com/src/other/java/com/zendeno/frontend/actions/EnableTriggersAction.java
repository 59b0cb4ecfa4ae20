/*
 * Toggle action that switches triggers on and off in the profiled JVM. ToggleAction2 provides the
 * toggling and asks this class for labels, icons and event types. applyState sends an
 * enable-triggers remote command and remembers its ticket. onResponse then updates the active
 * state only from the response that matches that ticket.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.core.comm.RemoteCall;
import com.zendeno.core.comm.RemoteCommand;
import com.zendeno.core.comm.responses.Response;
import com.zendeno.core.comm.requests.EnableTriggersRequest;
import com.zendeno.core.events.EventType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.common.actions.ToggleAction2;

@SuppressWarnings("serial")
public class EnableTriggersAction extends ToggleAction2 {
	/**
	 * Both states use the same icon, so only the labels show whether the next click enables or
	 * disables triggers.
	 */
	public final static ActionIcon triggerIcon = Dialogs.loadIcon("trigger.svg");

	/**
	 * Ticket of the last enable/disable request.
	 */
	private volatile RemoteCall.Ticket pendingRequest;

	public EnableTriggersAction(Frontend frame) {
		super(frame);
		putValue("commonName", FrontendMessages.getString("enable.triggers.common"));
		putValue("commonIcon", triggerIcon.getIcon());
		initState();
	}

	@Override
	public String getId() {
		return "triggers";
	}

	@Override
	protected ActionIcon getActivateIcon() {
		return triggerIcon;
	}

	@Override
	protected ActionIcon getDeactivateIcon() {
		return triggerIcon;
	}

	@Override
	protected EventType getEventType(boolean enabled) {
		return enabled ? EventType.TRIGGERS_ENABLE : EventType.TRIGGERS_DISABLE;
	}

	@Override
	public String getActivateName() {
		return FrontendMessages.getString("enable.triggers.action");
	}

	@Override
	protected String getActivateToolbarText() {
		return FrontendMessages.getString("enable.triggers.toolbar");
	}

	@Override
	protected String getActivateDescription() {
		return FrontendMessages.getString("enable.triggers.description");
	}

	@Override
	public String getDeactivateName() {
		return FrontendMessages.getString("disable.triggers.action");
	}

	@Override
	protected String getDeactivateToolbarText() {
		return FrontendMessages.getString("disable.triggers.toolbar");
	}

	@Override
	protected String getDeactivateDescription() {
		return FrontendMessages.getString("disable.triggers.description");
	}

	@Override
	protected void applyState(boolean enabled) {
		// Each call replaces the ticket, so onResponse ignores replies to earlier requests because
		// they no longer match.
		pendingRequest = getFrame().getRemoteExecutor().execute(RemoteCommand.ENABLE_TRIGGERS, new EnableTriggersRequest(enabled));
	}

	public void onResponse(Response response) {
		if (response.matches(pendingRequest)) {
			// The active flag follows the boolean that came back in the response, not the value
			// that was requested.
			setActive(response.getBooleanResult(), false);
		}
	}
}
