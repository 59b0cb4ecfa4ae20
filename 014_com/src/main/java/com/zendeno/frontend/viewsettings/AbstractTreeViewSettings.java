/*
 * Base settings page for call tree views that edits the CallTreeSettings object subclasses return
 * from getCallTreeSettings(). It holds a display-options panel, a time scale selector, a threshold
 * panel and a percentage base selector. createButtons() creates these widgets; buildLayout(),
 * loadFromConfig() and saveToConfig() all use them afterwards. Subclasses choose which sections
 * appear through hasTimeScale(), hasCallTree() and hasThreshold().
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.PercentageBase;
import com.zendeno.settings.view.options.TimeScale;

import javax.swing.JPanel;

public abstract class AbstractTreeViewSettings extends SettingsPage {

    private CallTreeDisplayOptionsPanel optionsPanel;

    private RadioButtonGroup<TimeScale> timeScaleSelector;

    private ThresholdPanel thresholdPanel;

    private RadioButtonGroup<PercentageBase> percentageSelector;

    protected AbstractTreeViewSettings(SessionFrame parent) {
        super(parent);
        setScrollable(false);
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewSettingsBase getSettings() {
        return getCallTreeSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        CallTreeSettings config = getCallTreeSettings();

        // Both sub-panels read their values through the same getCallTreeSettings supplier, so only
        // the two selectors are filled from config here.
        optionsPanel.loadValues();

        timeScaleSelector.setSelectedValue(config.getTimeScale());

        thresholdPanel.loadSettings();

        percentageSelector.setSelectedValue(config.getPercentageBase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        CallTreeSettings config = getCallTreeSettings();

        optionsPanel.applyValues();
        config.setTimeScale(timeScaleSelector.getSelectedValue());
        // The options panel and time scale are already written if the threshold text fails to
        // parse, and returning false then leaves the percentage base unwritten. A threshold change
        // sets the stale flag so the displayed tree is regenerated.
        switch (thresholdPanel.applySettings()) {
            case ERROR:
                return false;
            case OK_TREE_STRUCTURE_AFFECTED:
                setStale(true);
                break;
            case OK:
                break;
        }
        config.setPercentageBase(percentageSelector.getSelectedValue());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();
        // hasTimeScale() doubles as the panel's timeEnabled flag and hasCallTree() as its
        // selfTimeEnabled flag, so both decide which checkboxes the panel lays out.
        optionsPanel = new CallTreeDisplayOptionsPanel(this::getCallTreeSettings,
            getFrame()::getSessionConf, hasTimeScale(), hasCallTree());

        timeScaleSelector = new RadioButtonGroup<>(TimeScale.values());

        thresholdPanel = new ThresholdPanel(this::getCallTreeSettings);

        percentageSelector = new RadioButtonGroup<>(PercentageBase.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();

        JPanel mainPanel = getMainPanel();

        mainPanel.add(optionsPanel);

        if (hasTimeScale()) {
            mainPanel.add(
                createHorizontalPanel("Time Scale", timeScaleSelector));
        }

        // The threshold panel is always created and always applied on save, even when it is not
        // laid out here.
        if (hasThreshold()) {
            mainPanel.add(thresholdPanel);
        }
        mainPanel.add(
            createHorizontalPanel("Percentage Calculation", percentageSelector));
    }

    protected abstract CallTreeSettings getCallTreeSettings();

    protected abstract boolean hasCallTree();

    protected abstract boolean hasThreshold();

    protected boolean hasTimeScale() {
        return true;
    }

}
