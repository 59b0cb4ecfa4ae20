/*
 * Graph settings dialog for a single telemetry, given as a ProfileDataSource. It edits the
 * session's telemetry settings for that source, uses the source's name as the view name and builds
 * itself in the constructor.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.data.source.ProfileDataSource;
import com.zendeno.frontend.MainFrame;

public class TelemetrySettingsDialog extends SettingsDescriptorHolder<MainFrame>  {
    private static final String SETTINGS_KEY = "zendeno.views.telemetry.settings";


    public TelemetrySettingsDialog(MainFrame owner, ProfileDataSource descriptor) {
        super(owner, descriptor);

        buildDialog();
    }

    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }


    protected ViewSettings2 getGraphSettings2() {
        // Looked up on every call with the descriptor passed to the constructor, so the dialog
        // always edits the session's settings for that one source.
        return getOwner().getSession().getTelemetrySettings(getDescriptor());
    }


    protected String getViewName() {
        return getDescriptor().getName();
    }

    protected GraphSettings getGraphSettings() {
        return getGraphSettings2();
    }
}
