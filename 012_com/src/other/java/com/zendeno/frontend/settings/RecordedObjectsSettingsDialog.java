/*
 * DataModel dialog for the recorded objects view that supplies only its settings key and window
 * title.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.MainFrame;

public class RecordedObjectsSettingsDialog extends DataModel {
    private static final String SETTINGS_KEY = "zendeno.views.memory.recordedObjects.settings";

    public RecordedObjectsSettingsDialog(MainFrame owner) {
        super(owner);
    }

    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    protected String getWindowTitle() {
        return "Recorded Objects View Settings";
    }
}
