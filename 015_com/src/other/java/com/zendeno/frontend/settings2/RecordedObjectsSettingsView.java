/*
 * Object settings dialog that only supplies its own title; everything else is inherited from
 * AbstractObjectSettings.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendContext;

public class RecordedObjectsSettingsView extends AbstractObjectSettings {

    public RecordedObjectsSettingsView(FrontendContext frontend) {
        super(frontend);
    }

    @Override
    protected String getViewTitle() {
        return "Recorded Objects View Settings";
    }
}
