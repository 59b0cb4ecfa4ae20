/*
 * Record action for open connections. It reads its recording state from the first of the probe
 * model's record flags. Its texts come from the "record.leaks" and "stop.leaks" messages. Its
 * icons are loaded once into static fields shared by all instances. The event key is the fixed
 * "openConnections" and does not depend on the probe.
 */
package com.zendeno.frontend.probeevents.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.connectionleaks.view.ConnectionLeaksView;

import javax.swing.Icon;

/**
 * Action that records open connections.
 */
public class RecordLeaksAction extends RecordAction {

	/**
	 * Loaded once when the class initializes and shared by every instance.
	 */
	private static final Icon openRecordIcon16 = DialogUtil.loadIcon("record_open_connections_16.png");//$NON-NLS-N$
	private static final Icon openRecordIcon24 = DialogUtil.loadIcon("record_open_connections_24.png");//$NON-NLS-N$

	private static final Icon stopRecordIcon16 = DialogUtil.loadIcon("stop_open_connections_16.png");//$NON-NLS-N$
	private static final Icon stopRecordIcon24 = DialogUtil.loadIcon("stop_open_connections_24.png");//$NON-NLS-N$

	/**
	 * ConnectionLeaksView is passed on as the ProbeEventsView2 that RecordAction binds to.
	 */
	public RecordLeaksAction(ConnectionLeaksView view) {
		super(view);
	}

	public String getEventKey() {
		return "openConnections";
	}

	protected String showStoppedState() {
		return ProbeMessages.getString("record.leaks.label");
	}

	public String getText() {
		return ProbeMessages.getString("record.leaks.action");
	}

	protected String getToolbarText() {
		return ProbeMessages.getString("record.leaks.toolbar");
	}

	protected String getDescription() {
		return ProbeMessages.getString("record.leaks.description");
	}

	public String getStopText() {
		return ProbeMessages.getString("stop.leaks.action");
	}

	protected String getStopToolbarText() {
		return ProbeMessages.getString("stop.leaks.toolbar");
	}

	protected String getStopDescription() {
		return ProbeMessages.getString("stop.leaks.description");
	}

	protected boolean isRecording() {
		// Only element 0 of the record flags decides this action's recording state.
		return getView().getProbe().getModel().getRecordFlags()[0];
	}

	protected Icon getRecordIcon16() {
		return openRecordIcon16;
	}

	protected Icon getRecordIcon24() {
		return openRecordIcon24;
	}

	protected Icon getStopIcon16() {
		return stopRecordIcon16;
	}

	protected Icon getStopIcon24() {
		return stopRecordIcon24;
	}
}
