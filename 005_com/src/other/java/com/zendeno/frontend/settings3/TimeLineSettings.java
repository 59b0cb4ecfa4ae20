/*
 * Background settings dialog for the probe time line view. The session's probe time line settings
 * supply the background model, which the two overrides also return as the timeline and general
 * view settings, and the title comes from a message key.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class TimeLineSettings extends AbstractBackgroundSettings {
    public TimeLineSettings(FrontendContext f) {
        super(f);
        initDialog();
    }

    @Override
    public BackgroundSettings getBackgroundSettings() {
        return getSession().getProbeTimeLineSettings();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("probe.time.line.view.settings.title"));
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getBackgroundSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getBackgroundSettings();
    }
}
