/*
 * Axis settings dialog with no controls of its own. The timeline settings that the inherited axis
 * controls edit, and the settings that getSettings reports, are both the session's monitor history
 * telemetry settings, fetched anew on every call.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.view.settings.MonitorHistoryTelemetrySettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;

public class MonitorSettingsPanel extends AxisSettingsPanel<FrontendContext>
{
    public MonitorSettingsPanel(FrontendContext frontend)
    {
        super(frontend);
        initDialog();
    }

    public MonitorHistoryTelemetrySettings getTelemetrySettings()
    {
        return getSession().getMonitorHistorySettings();
    }

    @Override
    public TimelineViewSettings getTimelineViewSettings()
    {
        return getTelemetrySettings();
    }

    @Override
    public ViewSettings getSettings()
    {
        return getTelemetrySettings();
    }
}
