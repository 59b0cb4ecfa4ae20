/*
 * Recording toggle for the open connections of an OpenConnectionsView. It supplies 16 and 24 pixel
 * record and stop icons, and takes its labels, toolbar texts and descriptions from ProbeMessages
 * under the record.leaks and stop.leaks keys. The recording state is the first element of the
 * probe's recording flags. Unlike the events action, its recording id is one fixed string that
 * does not depend on the probe.
 */
package com.zendeno.frontend.view.probe.data.action;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.view.probe.data.OpenConnectionsView;

import javax.swing.Icon;

/**
 * Action to record open connections.
 */
public class RecordOpenConnectionsAction extends RecordActionBase
{
    /**
     * Icons are loaded once per class and shared by all instances.
     */
    private static final Icon recordIcon16 = GuiHelper.loadIcon("record_open_connections_16.png");
    private static final Icon recordIcon24 = GuiHelper.loadIcon("record_open_connections_24.png");
    private static final Icon stopIcon16 = GuiHelper.loadIcon("stop_open_connections_16.png");
    private static final Icon stopIcon24 = GuiHelper.loadIcon("stop_open_connections_24.png");

    /**
     * Accepting only OpenConnectionsView restricts this action to that view type.
     */
    public RecordOpenConnectionsAction(OpenConnectionsView symbolView) {
        super(symbolView);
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
        // Reads index 0, so the probe's flag array must have at least one element.
        return getOwner().getProbeView().getProbe().getRecordingFlags()[0];
    }

    @Override
    public String getRecordingId() {
        // The same id is returned for every probe.
        return "openConnections";
    }

    @Override
    protected String getRecordLabel() {
        // The record texts use the record.leaks keys, and the stop texts below use the stop.leaks
        // keys.
        return ProbeMessages.getString("record.leaks.label");
    }

    @Override
    public String getRecordActionText() {
        return ProbeMessages.getString("record.leaks.action");
    }

    @Override
    protected String getRecordToolbarText() {
        return ProbeMessages.getString("record.leaks.toolbar");
    }

    @Override
    protected String getRecordDescription() {
        return ProbeMessages.getString("record.leaks.description");
    }

    @Override
    public String getStopActionText() {
        return ProbeMessages.getString("stop.leaks.action");
    }

    @Override
    protected String getStopToolbarText() {
        return ProbeMessages.getString("stop.leaks.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return ProbeMessages.getString("stop.leaks.description");
    }
}
