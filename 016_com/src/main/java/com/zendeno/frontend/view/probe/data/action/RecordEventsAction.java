/*
 * Recording toggle for probe events. It supplies 16 and 24 pixel record and stop icons, and takes
 * its labels, toolbar texts and descriptions from ProbeMessages under the record.events and
 * stop.events keys. The recording state comes from the probe's isRecordingEvents, which the base
 * class reads whenever the recording control changes. The recording id is built from the probe
 * name, so each probe gets its own id.
 */
package com.zendeno.frontend.view.probe.data.action;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.view.probe.data.ProbeDataView;

import javax.swing.Icon;

/**
 * Action to start/stop the recording of probe events.
 */
public class RecordEventsAction extends RecordActionBase
{
    /**
     * Icons are loaded once per class and shared by all instances.
     */
    private static final Icon recordIcon16 = GuiHelper.loadIcon("record_events_16.png");
    private static final Icon recordIcon24 = GuiHelper.loadIcon("record_events_24.png");
    private static final Icon stopIcon16 = GuiHelper.loadIcon("stop_events_16.png");
    private static final Icon stopIcon24 = GuiHelper.loadIcon("stop_events_24.png");

    public RecordEventsAction(ProbeDataView owner) {
        super(owner);
    }

    @Override
    protected Icon getRecordIcon() {
        return recordIcon16;
    }

    @Override
    protected Icon getRecordLargeIcon() {
        return recordIcon24;
    }

    @Override
    protected Icon getStopIcon() {
        return stopIcon16;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopIcon24;
    }

    @Override
    protected boolean isRecording() {
        // Called by the base class's updateState to decide the selected state.
        return getOwner().getProbeView().getProbe().isRecordingEvents();
    }

    @Override
    public String getRecordingId() {
        // For example, a probe named X gives the id "X_events".
        return getOwner().getProbeView().getProbe().getName() + "_events";
    }

    @Override
    protected String getRecordLabel() {
        // The record texts use the record.events keys, and the stop texts below use the
        // stop.events keys.
        return ProbeMessages.getString("record.events.label");
    }

    @Override
    public String getRecordActionText() {
        return ProbeMessages.getString("record.events.action");
    }

    @Override
    protected String getRecordToolbarText() {
        return ProbeMessages.getString("record.events.toolbar");
    }

    @Override
    protected String getRecordDescription() {
        return ProbeMessages.getString("record.events.description");
    }

    @Override
    public String getStopActionText() {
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
