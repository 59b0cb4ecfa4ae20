/*
 * Hot-spot settings for the allocation classes view, which fetches its config from the session on
 * every call.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.config.view.AllocationClassesConfig;
import com.zendeno.config.view.ComparisonConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class AllocationClassesSettingsPage extends AbstractHotSpotSettings {

    public AllocationClassesSettingsPage(MainWindow mainWindow) {
        super(mainWindow);
    }

    @Override
    public AllocationClassesConfig getTypedSettings() {
        return getSession().getAllocationClassesViewConfig();
    }

    @Override
    protected String getViewTitle() {
        return FrontendMessages.getMessage("allocation.classes.view.settings.title");
    }

    /**
     * Returns the same object as getTypedSettings, under the wider ComparisonConfig type that the
     * dialog contract uses.
     */
    @Override
    public ComparisonConfig getSettings() {
        return getTypedSettings();
    }
}
