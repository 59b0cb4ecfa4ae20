/*
 * Adds a time scale radio group to the hot spot dialog for views measured in time, so subclasses
 * only supply a ScaleSettings object and a title. That one scale settings object also serves as
 * the signature settings and the view settings, so every value the dialog saves goes to it. onShow
 * lets the base class load its widgets first. shouldShow stores the scale before delegating and
 * returns the base result, which is true.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;
import com.zendeno.settings.view.ScaleSettings;
import com.zendeno.display.units.TimeScale;

import javax.swing.JPanel;

public abstract class AbstractTimeSettingsPanel extends AbstractHotSpotSettingsPanel {

    /**
     * Built from all TimeScale constants.
     */
    private EnumRadioButtonGroup<TimeScale> timeScaleComboBox;

    protected AbstractTimeSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("time.differences.title");
    }

    public abstract ScaleSettings getScaleSettings();

    @Override
    protected void onShow() {
        super.onShow();
        ScaleSettings settings = getScaleSettings();
        timeScaleComboBox.setValue(settings.getTimeScale());
    }

    @Override
    protected boolean shouldShow() {
        ScaleSettings settings = getScaleSettings();
        // The base shouldShow saves only the signature and difference options, so the scale has to
        // be stored here.
        settings.setScale(timeScaleComboBox.getValue());

        return super.shouldShow();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        timeScaleComboBox = new EnumRadioButtonGroup<TimeScale>(TimeScale.values());
    }

    @Override
    protected JPanel getContentPanel() {
        return ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("time.scale.title"), timeScaleComboBox);
    }

    @Override
    public AbstractSignatureSettings getSignatureSettings() {
        // ScaleSettings is returned as AbstractSignatureSettings, so the base class loads and
        // saves the signature options on this same object.
        return getScaleSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getScaleSettings();
    }

}
