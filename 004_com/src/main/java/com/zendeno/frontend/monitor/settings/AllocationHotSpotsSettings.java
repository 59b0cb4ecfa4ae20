/*
 * Edits the session's AllocationHotSpotsConfig through four parts: a size-scale choice, an
 * AllocationCallTreeSettingsPage, a percentage-calculation choice and a SortOrderPanel. Every read
 * goes through getCurrentSettings. The mode page receives that method as a reference, so it
 * resolves the config on each use. The sort panel, in contrast, keeps the instance fetched when it
 * was created. The controls are laid out in a different order from the one in which they are
 * saved.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.OptionPanels;

import javax.swing.JPanel;

import com.zendeno.backend.viewsettings.AllocationHotSpotsConfig;
import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.backend.viewsettings.options.PercentageCalculation;
import com.zendeno.backend.viewsettings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class AllocationHotSpotsSettings extends ValueSelector {
    /**
     * Given getCurrentSettings as a method reference, not a config instance.
     */
    private AllocationCallTreeSettingsPage modePanel;
    private EnumChoice<PercentageCalculation> percentageCombo;
    private EnumChoice<SizeScale> scaleCombo;
    private SortOrderPanel sortPanel;

    public AllocationHotSpotsSettings(MainWindow frame) {
        super(frame);

        setApplyButtonVisible(false);

        setupDialog();
    }

    public AllocationHotSpotsConfig getCurrentSettings() {
        return getSession().getAllocationHotSpotsConfig();
    }

    @Override
    protected boolean applyChanges() {
        // Fetched once here for the two combo values; the mode page and the sort panel reach the
        // config on their own.
        AllocationHotSpotsConfig settings = getCurrentSettings();

        // The mode page commits first, then the percentage calculation, the sort settings and the
        // size scale are written.
        modePanel.commitChanges();

        settings.setPercentageCalculation(percentageCombo.getSelectedValue());
        sortPanel.saveSettings();
        settings.setSizeScale((SizeScale) scaleCombo.getSelectedValue());

        // Always reports success, because none of the controls are checked for invalid input.
        return true;
    }

    @Override
    protected void updateControls() {
        AllocationHotSpotsConfig settings = getCurrentSettings();

        // Refreshes the controls in the same sequence that applyChanges uses to save them.
        modePanel.refreshControls();

        percentageCombo.setSelectedValue(settings.getPercentageCalculation());
        sortPanel.loadSettings();
        scaleCombo.setSelectedValue(settings.getSizeScale());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The method reference lets the page fetch the current config each time, instead of
        // holding one captured now.
        modePanel = new AllocationCallTreeSettingsPage(this::getCurrentSettings);
        percentageCombo = new EnumChoice<>(PercentageCalculation.values());
        scaleCombo = new EnumChoice<>(SizeScale.values());

        // The config is captured here, so the sort panel keeps writing to this instance even if
        // the session later returns another.
        sortPanel = new SortOrderPanel(getCurrentSettings());
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        setTitle(FrontendMessages.getMessage("allocation.hot.spots.view.settings.title"));

        JPanel panel = getContentPanel();

        // On screen the order is scale, mode page, percentage, sort, which differs from the save
        // order in applyChanges.
        panel.add(OptionPanels.createChoicePanel(FrontendMessages.getMessage("size.scale.title"), scaleCombo));

        panel.add(modePanel);

        panel.add(OptionPanels.createChoicePanel(FrontendMessages.getMessage("percentage.calculation.title"), percentageCombo));

        panel.add(sortPanel);
    }

    @Override
    public ComparisonConfig getSettings() {
        return getCurrentSettings();
    }
}
