/*
 * Background time-axis settings dialog for the probe time line, editing the session's probe
 * TimelineView.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.TimeAxisView;
import com.zendeno.session.view.TimelineView;
import com.zendeno.frontend.FrontendFrame;

public class ProbeTimeLineSettings extends AbstractBackgroundTimeAxisSettings {

    public ProbeTimeLineSettings(FrontendFrame frontend) {
        super(frontend);
        buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.views.probes.timeLine";
    }

    @Override
    protected TimelineView getTimelineSettings() {
        return ((FrontendFrame) getSettingsHost()).getSession2().getProbeTimeLine();
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        // Set after super.layoutContent, so it replaces any title set during that layout.
        setTitle("Probe Time Line View Settings");
    }

    /**
     * Returns the same object as getTimelineSettings, just as the base class's getSettings does.
     */
    @Override
    protected TimeAxisView getSettings() {
        return getTimelineSettings();
    }
}
