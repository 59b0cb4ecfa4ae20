/*
 * Menu action for one tracked value type. When triggered, it builds tracking information for that
 * type from the control objects view, shows it in the probe view and asks the session controller
 * to start tracking it for the current probe item.
 */
package com.zendeno.frontend.probe.tracker.actions;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.requests.TrackingRequest;
import com.zendeno.frontend.probe.tracker.ProbeView;
import com.zendeno.frontend.controlobjects.ControlObjectsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddToTrackerAction extends BaseAction {
    private ProbeView view;
    private ControlObjectsView tracker;
    private ProbeValueType valueType;

    public AddToTrackerAction(ProbeView view, ControlObjectsView tracker,
                              ProbeValueType valueType, String value) {
        this.view = view;
        this.tracker = tracker;
        this.valueType = valueType;
        putValue(Action.NAME, value);
        setEnabled(false);
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        TrackingInfo trackingInfo = tracker.createTrackingInfo(valueType);
        // The true flag makes this a request to start tracking; removeTrackedIdOf in the tracker
        // view passes false to stop.
        TrackingRequest request = new TrackingRequest(view.getItem().getKey(), trackingInfo, true);
        view.showTrackingInfo(trackingInfo);
        view.getMainWindow().getFrontend().getSessionController().setProbeTracking(request);
    }

    /**
     * The name doubles as display text, for example in the combo box that lists these actions.
     */
    @Override
    public String toString() {
        return (String) getValue(NAME);
    }
}
