/*
 * Settings page for the allocation hot spots view that combines a percentage bar option,
 * percentage base and size scale selectors, and a difference sort panel. All of them are backed by
 * the session's AllocationHotspotsSettings, which getSettings() also returns. Loading and saving
 * visit the same four parts, and saving always returns true, so this page never rejects input.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.AllocationHotspotsSettings;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.option.PercentageBase;
import com.zendeno.view.config.option.SizeUnit;

import javax.swing.JPanel;

public class AllocationHotSpotsSettings extends SettingsPage {

    private AllocationPercentageBar percentBar;
    private RadioButtonGroup<PercentageBase> percentageSelector;
    private RadioButtonGroup<SizeUnit> sizeScaleSelector;
    private DifferenceSortPanel hotSpotsPanel;

    public AllocationHotSpotsSettings(SessionFrame parent) {
        super(parent);
        setScrollable(false);
        init();
    }

    public AllocationHotspotsSettings getHotspotsSettings() {
        return getFrame().getSessionConf().getAllocationHotspotsSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        AllocationHotspotsSettings config = getHotspotsSettings();

        percentBar.applyValues();

        config.setPercentageBase(percentageSelector.getSelectedValue());

        hotSpotsPanel.saveSettings();

        config.setSizeScale(sizeScaleSelector.getSelectedValue());

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        AllocationHotspotsSettings config = getHotspotsSettings();

        percentBar.loadValues();

        percentageSelector.setSelectedValue(config.getPercentageBase());

        hotSpotsPanel.loadSettings();

        sizeScaleSelector.setSelectedValue(config.getSizeScale());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        // The bar gets a method reference and looks the settings up each time it uses them.
        percentBar = new AllocationPercentageBar(this::getHotspotsSettings);

        percentageSelector = new RadioButtonGroup<>(PercentageBase.values());

        sizeScaleSelector = new RadioButtonGroup<>(SizeUnit.values());

        // The sort panel instead receives the settings object fetched once, at creation.
        hotSpotsPanel = new DifferenceSortPanel(getHotspotsSettings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle("Allocation Hot Spots View Settings");

        JPanel panel = getMainPanel();
        // The layout order differs from the load and save order: size scale, percentage bar,
        // percentage base, then the sort panel.
        panel.add(createHorizontalPanel("Size Scale", sizeScaleSelector));
        panel.add(percentBar);
        panel.add(createHorizontalPanel("Percentage Calculation", percentageSelector));
        panel.add(hotSpotsPanel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewSettingsBase getSettings() {
        return getHotspotsSettings();
    }
}
