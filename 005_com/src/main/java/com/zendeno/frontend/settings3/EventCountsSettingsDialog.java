/*
 * A checked settings panel for the chrono view's event counts; the title and check-box text come
 * from message keys, and every settings accessor returns the same object, the chrono view settings
 * from the probe configuration.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.settings.view.ViewSettings;

public class EventCountsSettingsDialog extends AbstractCheckedSettingsPanel {
    public EventCountsSettingsDialog(FrontendContext frontend) {
        super(frontend);
        // initialize runs after super(frontend) so that the overridden title and settings methods
        // are available while the panel builds itself.
        initialize();
    }

    @Override
    protected String getPanelTitle() {
        return FrontendMessages.getMessage("event.counts.title");
    }

    @Override
    protected String getCheckBoxText() {
        return FrontendMessages.getMessage("logarithmic.events.checkbox");
    }

    @Override
    public LogarithmicViewSettings getLogarithmicSettings() {
        // The three accessors below all delegate here, so the logarithmic, grid, timeline and
        // general view settings are one object.
        return getSession().getJfrChronoView();
    }

    @Override
    public TimelineGridSettings createScaleToFitPanel() {
        return getLogarithmicSettings();
    }

    @Override
    public TimelineViewSettings getSettings2() {
        return getLogarithmicSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getLogarithmicSettings();
    }
}
