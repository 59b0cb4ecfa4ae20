/*
 * Concrete grid settings dialog for the class tracker view. It edits the session's class tracker
 * view settings, which serve as grid settings, timeline settings and settings model. The
 * constructor calls initialize itself because the superclass constructors shown here do not.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.core.CoreMessages;
import com.zendeno.frontend.FrontendContext;

public class ClassTrackerSettingsPanel extends AbstractGridSettingsPanel<FrontendContext> {

    public ClassTrackerSettingsPanel(FrontendContext frontend) {
        super(frontend);
        initialize();
    }

    @Override
    public TimelineGridSettings getGridSettings() {
        return getSession().getClassTrackerView();
    }

    @Override
    protected String getViewName() {
        // The localized name becomes the first part of the dialog title.
        return CoreMessages.getString("telemetry.type.class.tracker");
    }

    @Override
    public TimelineViewSettings getTimelineSettings() {
        return getGridSettings();
    }

    @Override
    public ViewSettings getSettingsModel() {
        return getGridSettings();
    }
}
