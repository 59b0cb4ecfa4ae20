/*
 * Adds a row-shading ("Background") selector to the time-axis settings dialog for a timeline view
 * whose settings a subclass supplies through getTimelineSettings. getViewSettings returns the same
 * TimelineSettings object, so the inherited grid, bookmark and scale-to-fit values and the
 * background mode are all read and written on one object. Loading lets the superclass fill its
 * controls first. Saving writes the background mode before delegating, and returns the superclass
 * result.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.settings.view.OverviewSettings;
import com.zendeno.settings.view.TimelineSettings;

import javax.swing.JPanel;

public abstract class BackgroundSettingsView extends TimeAxisSettingsView<FrontendContext> {
    private SegmentedSelector<com.zendeno.settings.option.RowShading> backgroundModes;

    protected BackgroundSettingsView(FrontendContext frontend) {
        super(frontend);
    }

    protected abstract TimelineSettings getTimelineSettings();

    @Override
    protected void loadSettings() {
        super.loadSettings();

        TimelineSettings timelineSettings = getTimelineSettings();

        backgroundModes.setSelectedItem(timelineSettings.getBackgroundMode());
    }

    @Override
    protected boolean saveSettings() {
        getTimelineSettings().setBackgroundMode(backgroundModes.getSelectedItem());

        return super.saveSettings();
    }

    @Override
    protected void createControls() {
        super.createControls();

        backgroundModes = new SegmentedSelector<>(com.zendeno.settings.option.RowShading.values());
    }

    @Override
    protected void addExtraControls(JPanel groupPanel) {
        // TimeAxisSettingsView calls this hook last in setupControls, so the Background row is the
        // final row in the content panel.
        groupPanel.add(HelpText.createLabeledRow("Background", backgroundModes));
    }

    @Override
    protected OverviewSettings getViewSettings() {
        return getTimelineSettings();
    }
}
