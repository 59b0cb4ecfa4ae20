/*
 * Settings dialog for probe tracker telemetry, built on the grid settings panel and titled from a
 * core message key.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.core.CoreMessages;
import com.zendeno.frontend.FrontendContext;

public class TrackerTelemetrySettings extends AbstractGridSettingsPanel<FrontendContext> {
    public TrackerTelemetrySettings(FrontendContext f) {
        super(f);
        initDialog();
    }

    /**
     * Looked up from the session on each call; the grid, timeline and general settings getters all
     * return this one GraphTypeSettings object.
     */
    public GraphTypeSettings getTrackerModel() {
        return getSession().getProbeTrackerSettings();
    }

    @Override
    protected String getTelemetryTitle() {
        return CoreMessages.getString("telemetry.type.probe.tracker");
    }

    @Override
    public TimelineGridSettings getGridSettings() {
        return getTrackerModel();
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getTrackerModel();
    }

    @Override
    public ViewSettings getSettings() {
        return getTrackerModel();
    }
}
