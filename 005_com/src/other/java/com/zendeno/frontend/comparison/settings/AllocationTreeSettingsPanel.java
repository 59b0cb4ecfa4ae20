/*
 * Call tree comparison dialog for allocation data. On top of the base percentage bar and
 * only-common options, it adds a cumulate checkbox in a view mode section and a size scale radio
 * group. All values go to the allocation call tree settings from ConfigManager, which also serve
 * as the difference settings model for the base class. Both hooks handle this class's widgets
 * before calling the base, so the base's commonOnly check and save run last.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.settings.view.AllocationCalltreeSettings;
import com.zendeno.display.units.SizeScale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationTreeSettingsPanel extends AbstractCallStackSettingsPanel {

    private JCheckBox cumulateCheckBox;
    private EnumRadioButtonGroup<SizeScale> sizeScaleComboBox;

    public AllocationTreeSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("allocation.tree.comparison.view.settings.title");
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("size.differences.title");
    }

    @Override
    protected boolean shouldShow() {
        AllocationCalltreeSettings settings = getAllocationSettings();
        // Cumulate and size scale are written before super.shouldShow, which then records the
        // only-common change and returns true.
        settings.setCumulate(cumulateCheckBox.isSelected());
        settings.setSizeScale(sizeScaleComboBox.getValue());
        
        return super.shouldShow();
    }

    @Override
    protected void onShow() {
        AllocationCalltreeSettings settings = getAllocationSettings();
        cumulateCheckBox.setSelected(settings.isCumulate());
        sizeScaleComboBox.setValue(getAllocationSettings().getSizeScale());
        
        super.onShow();
    }

    public AllocationCalltreeSettings getAllocationSettings() {
        return ConfigManager.getInstance().getAgentSettings().getAllocationCalltreeSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        cumulateCheckBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
        sizeScaleComboBox = new EnumRadioButtonGroup<SizeScale>(SizeScale.values());
    }

    @Override
    protected void addExtraSettings(JPanel contentPanel) {
        // Both rows appear above the base percentage bar and only-common panel, because the base
        // layout calls this hook before adding those.
        contentPanel.add(createModePanel());
        contentPanel.add(ComponentFactory.createLabeledCombo(FrontendMessages.getMessage("size.scale.title"), sizeScaleComboBox));
    }

    private JPanel createModePanel() {
        // Wraps the cumulate checkbox in its own titled panel headed by the view mode title.
        JPanel modePanel = createTitledPanel(FrontendMessages.getMessage("view.mode.title"));
        modePanel.add(cumulateCheckBox);
        return modePanel;
    }

    @Override
    public AbstractDifferenceSettings getSettingsModel() {
        // This same AllocationCalltreeSettings object feeds the base class's percentage bar and
        // difference panel.
        return getAllocationSettings();
    }

    @Override
    public ViewSettings getSettings() {
        return getAllocationSettings();
    }

}
