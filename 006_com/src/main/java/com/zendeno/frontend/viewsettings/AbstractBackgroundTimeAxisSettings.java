/*
 * Adds a background-style radio group to the time-axis settings dialog, reading and writing it on
 * the TimelineView a subclass supplies through getTimelineSettings. getSettings returns that same
 * object, so the grid line, bookmark and scale-to-fit values of the base class and this background
 * style all land on one model.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.session.view.TimelineView;
import com.zendeno.chart.options.BackgroundStyle;
import com.zendeno.frontend.FrontendFrame;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public abstract class AbstractBackgroundTimeAxisSettings extends AbstractTimeAxisSettings {

    /**
     * Created in createButtons, so loadFromModel and applyChanges depend on createButtons having
     * run first.
     */
    private RadioButtonGroup backgroundModel;

    protected AbstractBackgroundTimeAxisSettings(FrontendFrame frontend) {
        super(frontend);
    }

    protected abstract TimelineView getTimelineSettings();

    @Override
    protected void loadFromModel() {
        super.loadFromModel();
        TimelineView settings = getTimelineSettings();
        backgroundModel.select(settings.getBackgroundStyle());
    }

    @Override
    protected boolean applyChanges() {
        TimelineView settings = getTimelineSettings();
        // The background style is written before the base settings, and the base class's result is
        // returned as this method's result.
        settings.setBackgroundStyle((BackgroundStyle) backgroundModel.getSelected());
        return super.applyChanges();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        backgroundModel = new RadioButtonGroup(BackgroundStyle.values());
    }

    @Override
    protected void addExtraRows(JPanel targetPanel, GridBagConstraints c) {
        // Advances the row first because the base layout leaves c on the last row it filled.
        c.gridy++;
        targetPanel.add(createSection("Background", backgroundModel), c);
    }

    @Override
    protected TimeAxisView getSettings() {
        return getTimelineSettings();
    }
}
