/*
 * Menu action that starts tracking one value type of a probe. Its ValueSource builds the tracking
 * info, the detail view shows it, and a tracking request keyed by the probe's key is submitted
 * through the session control.
 */
package com.zendeno.frontend.probe.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.command.TrackingRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.view.probe.tracking.ValueSource;

import java.awt.event.ActionEvent;

public class TrackProbeValueAction extends ToolbarAction {
	private ProbeDetailView context;
	private ValueSource source;
	private ProbeValueType valueType;

	public TrackProbeValueAction(ProbeDetailView context, ValueSource source, ProbeValueType valueType, String displayName) {
		this.context = context;
		this.source = source;
		this.valueType = valueType;
		putValue(NAME, displayName);
		setEnabled(false);
	}

	public ProbeValueType getValueType() {
		return valueType;
	}

	/**
	 * The view shows the tracking before the request is submitted. The session's session must be a
	 * FrontendFrame, otherwise the cast throws.
	 */
	public void actionPerformed(ActionEvent ev) {
		TrackingInfo trackingInfo = source.getTrackingInfo(valueType);
		TrackingRequest request = new TrackingRequest(context.getNode().getKey(), trackingInfo, true);
		context.showTracking(trackingInfo);
		FrontendFrame frame = (FrontendFrame) context.getSession().getSession();
		frame.getSessionControl().submit(request);
	}

	/**
	 * Returns the display name, so the action reads as its label wherever it is turned into a
	 * string.
	 */
	public String toString() {
		return (String) getValue(NAME);
	}
}
