/*
 * Configures the difference settings dialog for the recorded-objects memory view, supplying only
 * its help key and title.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;

public class RecordedObjectsSettings extends AbstractDifferenceSettings {

    /**
     * Returned as the help key.
     */
    private static final String settingsKey = "zendeno.views.memory.recordedObjects.settings";

    public RecordedObjectsSettings(FrontendFrame frontend) {
        super(frontend);
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected String getTitleText() {
        return "Recorded Objects View Settings";
    }
}
