/*
 * Supplies the localized title for the all-objects view settings; everything else comes from
 * AbstractSortedSettings.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class AllObjectsSettingsPage extends AbstractSortedSettings {

    public AllObjectsSettingsPage(MainWindow mainWindow) {
        super(mainWindow);
    }

    @Override
    protected String getViewTitle() {
        return FrontendMessages.getMessage("all.objects.view.settings.title");
    }
}
