/*
 * Configures the table settings dialog for the recorded objects view. It supplies only the
 * settings key and the title through the getDialogTitle hook.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;

public class RecordedObjectsSettingsDialog extends TableSettingsDialog {
    private static final String RECORDED_OBJECTS_SETTINGS_KEY = "zendeno.views.memory.recordedObjects.settings";

    public RecordedObjectsSettingsDialog(MainWindow window) {
        super(window);
    }

    @Override
    protected String getSettingsKey() {
        return RECORDED_OBJECTS_SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Recorded Objects View Settings";
    }

}
