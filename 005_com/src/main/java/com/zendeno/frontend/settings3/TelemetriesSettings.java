/*
 * Settings dialog for probe telemetries. The session's probe telemetry GraphTypeSettings object
 * serves at once as the graph-type, grid, timeline and general view settings, so every getter
 * returns that one object.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.GraphTypeSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class TelemetriesSettings extends GraphTypeSettingsPanel {
    public TelemetriesSettings(FrontendContext f) {
        super(f);
    }

    /**
     * The other three getters delegate here, so changing this source changes all four views of the
     * settings together.
     */
    @Override
    public GraphTypeSettings getGraphTypeSettings() {
        return getSession().getProbeTelemetrySettings();
    }

    @Override
    protected String getTelemetryTitle() {
        return FrontendMessages.getMessage("probe.telemetries.view.title");
    }

    @Override
    public TimelineGridSettings getGridSettings() {
        return getGraphTypeSettings();
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getGraphTypeSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getGraphTypeSettings();
    }

}
