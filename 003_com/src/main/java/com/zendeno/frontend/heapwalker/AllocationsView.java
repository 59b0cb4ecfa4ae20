/*
 * A settings tab that edits allocation view preferences: the cumulation check box, the size scale
 * mode, the percentage mode and the size scale panel. The `cumulate` flag chooses which of two
 * `AllocationSettings` groups in the global preferences the tab reads and writes. `selfOnly`
 * decides whether the cumulation check box is laid out. `loadSettings` copies stored values into
 * the controls, and `applySettings` copies them back, flagging an `AllocationViewSettingsDialog`
 * owner when cumulation changed.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.SettingsTab;
import com.welneria.framework.gui.ValueComboBox;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.Settings;
import com.zendeno.config.view.AllocationSettings;
import com.zendeno.config.view.allocation.PercentageMode;
import com.zendeno.config.view.allocation.SizeScaleMode;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationsView extends SettingsTab {

    public static final String CUMULATE_KEY = "cumulateAllocations";

    /**
     * Kept here so that `applySettings` can test whether the owner is an
     * `AllocationViewSettingsDialog`.
     */
    private SettingsPage<FrontendSession> frontendDialog;

    private boolean cumulate;
    private boolean selfOnly;

    private JCheckBox cumulateBox;
    private SizeScalePanel sizeScalePanel;
    private ValueComboBox<PercentageMode> percentageBox;
    private ValueComboBox<SizeScaleMode> sizeScaleBox;

    public AllocationsView(SettingsPage<FrontendSession> frontendDialog, boolean cumulate, boolean selfOnly) {
        super(frontendDialog);
        this.frontendDialog = frontendDialog;
        this.cumulate = cumulate;
        this.selfOnly = selfOnly;
        // `layoutControls` adds the controls that `createControls` builds, so these two calls must
        // stay in this order.
        createControls();
        layoutControls();
    }


    @Override
    public boolean applySettings() {
        AllocationSettings allocationSettings = getConfig();

        boolean selected = cumulateBox.isSelected();
        // Only a real change sets the owner's cumulation-changed flag. For example, a stored false
        // with the box still unchecked leaves both the setting and the flag untouched, while
        // checking the box sets both.
        if (selected != allocationSettings.isCumulated()) {

            if (frontendDialog instanceof AllocationViewSettingsDialog) {
                ((AllocationViewSettingsDialog) frontendDialog).setCumulationChanged(true);
            }

            allocationSettings.setCumulated(selected);
        }

        sizeScalePanel.applyValues();
        allocationSettings.setPercentageMode(percentageBox.getSelectedValue());
        allocationSettings.setSizeScaleMode(sizeScaleBox.getSelectedValue());

        return true;
    }

    @Override
    protected void loadSettings() {
        AllocationSettings allocationSettings = getConfig();

        cumulateBox.setSelected(allocationSettings.isCumulated());

        sizeScalePanel.loadValues();
        percentageBox.setSelectedValue(allocationSettings.getPercentageMode());
        sizeScaleBox.setSelectedValue(allocationSettings.getSizeScaleMode());
    }

    private void createControls() {
        cumulateBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
        cumulateBox.setName(CUMULATE_KEY);

        // The panel gets a supplier rather than a fixed object, so each call resolves to whichever
        // `AllocationSettings` group `getConfig` picks.
        sizeScalePanel = new SizeScalePanel(this::getConfig);

        percentageBox = new ValueComboBox<PercentageMode>(PercentageMode.values());
        sizeScaleBox = new ValueComboBox<SizeScaleMode>(SizeScaleMode.values());
    }

    private void layoutControls() {
        // When `selfOnly` is false, the check box is still created, loaded and applied; it is only
        // left out of the layout.
        if (selfOnly) {
            add(createCumulatePanel());
        }
        add(LayoutUtil.createTitledBox(FrontendMessages.getMessage("size.scale.title"), sizeScaleBox));
        add(sizeScalePanel);
        add(LayoutUtil.createTitledBox(FrontendMessages.getMessage("percentage.calculation.title"), percentageBox));
    }

    private JPanel createCumulatePanel() {
        JPanel panel = createTitledPanel(FrontendMessages.getMessage("view.mode.title"));

        LayoutUtil.addCheckBoxWithHelp(cumulateBox, panel,
                FrontendMessages.getText("allocation.settings.cumulate",
                        "If selected, allocations are cumulated and include " +
                                "all allocations from the descendant nodes. " +
                                "Otherwise, only the self-allocations directly attributed to a node are shown."));

        return panel;
    }

    /**
     * Preferences are fetched from `ConfigManager` on every call rather than cached. `cumulate`
     * set selects the alternate group, and otherwise the regular group is used.
     */
    private AllocationSettings getConfig() {
        Settings settings = ConfigManager.getInstance().getPreferences();
        if (cumulate) {
            return settings.getAlternateAllocationSettings();
        }
        return settings.getAllocationSettings();
    }
}
