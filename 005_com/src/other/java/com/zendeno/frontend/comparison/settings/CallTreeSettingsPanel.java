/*
 * Call tree comparison dialog for timing data: it adds a time scale radio group above the base
 * percentage bar and only-common options. The call tree settings from ConfigManager act both as
 * the base difference model and as the source of the time scale. onShow lets the base load first
 * and then sets the scale. shouldShow saves the scale before the base records the only-common
 * change and returns true.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.settings.view.CalltreeSettings;
import com.zendeno.display.units.TimeScale;

import javax.swing.JPanel;

public class CallTreeSettingsPanel extends AbstractCallStackSettingsPanel {

    private EnumRadioButtonGroup<TimeScale> timeScaleComboBox;

    public CallTreeSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("call.tree.comparison.view.settings.title");
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("time.differences.title");
    }

    public CalltreeSettings getCallTreeSettings() {
        // This is fetched through the ConfigManager singleton on every call, and nothing is cached
        // in the panel.
        return ConfigManager.getInstance().getAgentSettings().getCalltreeSettings();
    }

    @Override
    protected void onShow() {
        super.onShow();
        timeScaleComboBox.setValue(getCallTreeSettings().getTimeScale());
    }

    @Override
    protected boolean shouldShow() {
        // The scale goes into the same object that getSettingsModel returns, so the base save that
        // follows writes to it as well.
        getCallTreeSettings().setScale(timeScaleComboBox.getValue());
        return super.shouldShow();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Built from all TimeScale constants.
        timeScaleComboBox = new EnumRadioButtonGroup<TimeScale>(TimeScale.values());
    }

    @Override
    protected void addExtraSettings(JPanel contentPanel) {
        contentPanel.add(ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("time.scale.title"), timeScaleComboBox));
    }

    @Override
    public AbstractDifferenceSettings getSettingsModel() {
        return getCallTreeSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getCallTreeSettings();
    }

}
