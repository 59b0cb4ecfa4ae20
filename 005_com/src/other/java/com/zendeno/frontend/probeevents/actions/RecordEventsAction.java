/*
 * General event recording action for a probe view. Recording state comes from the model's event
 * recording flag. The event key is built from the probe's name. Texts come from the
 * "record.events" and "stop.events" messages, and the icons are loaded once into static fields.
 * Enabling and toggling come from RecordAction.
 */
package com.zendeno.frontend.probeevents.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView2;

import javax.swing.Icon;

public class RecordEventsAction extends RecordAction {

	/**
	 * Static, so every instance shares the icons loaded at class initialization.
	 */
	private static final Icon recordIcon16 = DialogUtil.loadIcon("record_events_16.png");
	private static final Icon recordIcon24 = DialogUtil.loadIcon("record_events_24.png");

	private static final Icon stopIcon16 = DialogUtil.loadIcon("stop_events_16.png");
	private static final Icon stopIcon24 = DialogUtil.loadIcon("stop_events_24.png");

	public RecordEventsAction(ProbeEventsView2 view) {
		super(view);
	}

	@Override
	protected Icon getRecordIcon16() {
		return recordIcon16;
	}

	@Override
	protected Icon getRecordIcon24() {
		return recordIcon24;
	}

	@Override
	protected Icon getStopIcon16() {
		return stopIcon16;
	}

	@Override
	protected Icon getStopIcon24() {
		return stopIcon24;
	}

	@Override
	protected boolean isRecording() {
		// Reads the model's event recording flag, unlike RecordLeaksAction, which reads the first
		// record flag.
		return getView().getProbe().getModel().isEventRecording();
	}

	@Override
	public String getEventKey() {
		// The key depends on the probe: a probe named "jdbc" gives "jdbc_events".
		return getView().getProbe().getModel().getProbeName() + "_events";
	}

	@Override
	protected String showStoppedState() {
		return ProbeMessages.getString("record.events.label");
	}

	@Override
	public String getText() {
		return ProbeMessages.getString("record.events.action");
	}

	@Override
	protected String getToolbarText() {
		return ProbeMessages.getString("record.events.toolbar");
	}

	@Override
	protected String getDescription() {
		return ProbeMessages.getString("record.events.description");
	}

	@Override
	public String getStopText() {
		return ProbeMessages.getString("stop.events.action");
	}

	@Override
	protected String getStopToolbarText() {
		return ProbeMessages.getString("stop.events.toolbar");
	}

	@Override
	protected String getStopDescription() {
		return ProbeMessages.getString("stop.events.description");
	}
}
