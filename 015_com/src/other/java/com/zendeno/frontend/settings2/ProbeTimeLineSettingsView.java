/*
 * Background settings dialog for the probe time line. It reads its TimelineSettings from the
 * session settings and sets its title once the inherited controls are set up. Its getViewSettings
 * override returns the same object as the inherited one.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.TimelineSettings;

public class ProbeTimeLineSettingsView extends BackgroundSettingsView {

    public ProbeTimeLineSettingsView(FrontendContext frontend) {
        super(frontend);

        initDialog();
    }

    @Override
    protected TimelineSettings getTimelineSettings() {
        return getSessionSettings().getProbeTimeLine();
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        setTitle("Probe Time Line View Settings");
    }

    @Override
    protected OverviewSettings getViewSettings() {
        return getTimelineSettings();
    }
}
