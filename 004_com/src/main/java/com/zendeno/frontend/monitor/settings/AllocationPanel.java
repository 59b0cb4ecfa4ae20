/*
 * Provides a reusable section for the allocation view settings, tied to the global backend
 * settings from ConfigManager rather than to any session. useTotalValues chooses between the total
 * and the per-view AllocationSettings; showModeSection decides whether the cumulate check box is
 * laid out. saveSettings writes the cumulate flag, the call-tree page, the percentage calculation
 * and the size scale. When the cumulate flag changes and the owner is a ValueSelector, it marks
 * that owner stale.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.OptionPanels;
import com.welneria.framework.gui.SettingsSection;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import com.zendeno.config.ConfigManager;
import com.zendeno.backend.BackendSettings;
import com.zendeno.backend.viewsettings.AllocationSettings;
import com.zendeno.backend.viewsettings.options.PercentageCalculation;
import com.zendeno.backend.viewsettings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class AllocationPanel extends SettingsSection {
    /**
     * Used as the cumulate check box's component name, so the box can be found by name.
     */
    public static final String COMPONENT_NAME = "cumulateAllocations";
    private AbstractSettingsDialog<MainWindow> owner;
    /**
     * When true, getActiveSettings returns getTotalAllocationSettings; otherwise it returns
     * getAllocationSettings.
     */
    private boolean useTotalValues;
    /**
     * When false, the check box is still loaded and saved but never added; after loadSettings it
     * writes back its unchanged value and does not mark the owner stale.
     */
    private boolean showModeSection;
    private JCheckBox cumulateCheckBox;
    private AllocationCallTreeSettingsPage sortPanel;
    private EnumChoice<PercentageCalculation> percentageCombo;
    private EnumChoice<SizeScale> scaleCombo;

    public AllocationPanel(AbstractSettingsDialog<MainWindow> owner, boolean useTotalValues,
            boolean showModeSection) {
        super(owner);

        this.owner = owner;
        this.useTotalValues = useTotalValues;
        this.showModeSection = showModeSection;

        createControls();

        layoutControls();
    }

    @Override
    public boolean saveSettings() {
        // Resolved again on every call, so it always reads the current backend settings object.
        AllocationSettings settings = getActiveSettings();

        boolean selected = cumulateCheckBox.isSelected();
        // Only a real change counts: with a stored value of true and the box unchecked, the owner
        // is marked stale and the setting becomes false; an unchanged value skips both steps.
        if (selected != settings.isCumulated()) {
            // a changed cumulation mode marks the owning dialog stale
            if (owner instanceof ValueSelector) {
                ((ValueSelector) owner).setStale(true);
            }
            settings.setCumulated(selected);
        }

        // The page resolves its target through the same getActiveSettings reference, so it writes
        // to the same settings object as the lines around it.
        sortPanel.commitChanges();

        settings.setPercentageCalculation(percentageCombo.getSelectedValue());
        settings.setSizeScale((SizeScale) scaleCombo.getSelectedValue());

        // Always reports success.
        return true;
    }

    @Override
    protected void loadSettings() {
        AllocationSettings settings = getActiveSettings();

        cumulateCheckBox.setSelected(settings.isCumulated());
        sortPanel.refreshControls();

        percentageCombo.setSelectedValue(settings.getPercentageCalculation());
        scaleCombo.setSelectedValue(settings.getSizeScale());
    }

    private void createControls() {
        cumulateCheckBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
        cumulateCheckBox.setName(COMPONENT_NAME);

        // Shares this panel's choice between total and per-view settings through the method
        // reference.
        sortPanel = new AllocationCallTreeSettingsPage(this::getActiveSettings);

        percentageCombo = new EnumChoice<>(PercentageCalculation.values());
        scaleCombo = new EnumChoice<>(SizeScale.values());
    }

    private void layoutControls() {
        // Adds the titled mode section only when requested; the remaining three parts are always
        // added, in the order scale, call-tree page, percentage.
        if (showModeSection) {
            add(createModePanel());
        }

        add(OptionPanels.createChoicePanel(FrontendMessages.getMessage("size.scale.title"), scaleCombo));

        add(sortPanel);

        add(OptionPanels.createChoicePanel(FrontendMessages.getMessage("percentage.calculation.title"), percentageCombo));
    }

    private JPanel createModePanel() {
        JPanel panel = createTitledSection(FrontendMessages.getMessage("view.mode.title"));

        OptionPanels.addDescribedOption(cumulateCheckBox, panel,
                FrontendMessages.getHtml("allocation.settings.cumulate",
                        "If selected, allocations are cumulated and include all allocations from the descendant nodes. Otherwise, only the self-allocations directly attributed to a node are shown."));

        return panel;
    }

    private AllocationSettings getActiveSettings() {
        BackendSettings backendSettings = ConfigManager.getInstance().getBackendSettings();

        // With useTotalValues true, the total allocation settings are returned; with false, the
        // per-view ones.
        if (useTotalValues) {
            return backendSettings.getTotalAllocationSettings();
        }

        return backendSettings.getAllocationSettings();
    }
}
