/*
 * Time-axis settings dialog whose model is the session's AllocationView, with only the common grid
 * line, bookmark and scale-to-fit controls.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.AllocationView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.frontend.FrontendFrame;

public class GraphHistorySettings extends AbstractTimeAxisSettings {

    private static final String settingsKey = "zendeno.views.monitors.graphHistory.settings";

    public GraphHistorySettings(FrontendFrame frontend) {
        super(frontend);
        buildDialog();
    }

    @Override
    protected TimeAxisView getSettings() {
        return getGraphHistorySettings();
    }

    protected AllocationView getGraphHistorySettings() {
        // Looked up through the host frame's session on every call; a host that isn't a
        // FrontendFrame makes the cast throw.
        return ((FrontendFrame) getSettingsHost()).getSession2().getAllocationView();
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

}
