/*
 * Settings dialog for the probe hot-spot view, using the session's probe hot-spot settings as its
 * time view model.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class HotSpotSettings extends AbstractHotSpotSettings {
    private boolean hotSpotEnabled;

    public HotSpotSettings(FrontendContext f, boolean hotSpotEnabled) {
        super(f);
        // Assigned before initDialog, so isTimeShown already returns this flag while the
        // components are created and laid out.
        this.hotSpotEnabled = hotSpotEnabled;
        initDialog();
    }

    @Override
    protected TimeViewSettings getTimeViewSettings() {
        return getSession().getProbeHotSpotSettings();
    }

    @Override
    protected boolean isTimeShown() {
        return hotSpotEnabled;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(FrontendMessages.getMessage("probe.hot.spot.view.settings.title"));
    }
}
