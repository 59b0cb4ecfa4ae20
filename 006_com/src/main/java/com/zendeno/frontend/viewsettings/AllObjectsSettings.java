/*
 * Configures the difference settings dialog for the all-objects memory view, supplying only its
 * help key and title.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;

public class AllObjectsSettings extends AbstractDifferenceSettings {

    /**
     * Returned as the help key.
     */
    private static final String settingsKey = "zendeno.views.memory.allObjects.settings";

    public AllObjectsSettings(FrontendFrame frontend) {
        super(frontend);
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected String getTitleText() {
        return "All Objects View Settings";
    }

}
