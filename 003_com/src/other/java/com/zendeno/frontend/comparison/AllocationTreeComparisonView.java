/*
 * Settings page for the allocation tree comparison, adding a cumulate-allocations checkbox and a
 * size scale combo to the comparison settings base class. Both controls map to the allocation tree
 * settings from the ConfigManager singleton. restoreSettings fills them before the base controls,
 * and applyChanges writes them before delegating. addPanels lays out only these two controls, with
 * the checkbox inside a titled view mode panel.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.LabeledPanels;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.comparison.AllocationTreeComparisonSettings;
import com.zendeno.config.view.comparison.TreeComparisonSettings;
import com.zendeno.config.view.options.SizeScale;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationTreeComparisonView extends ComparisonSettingsView {

    private JCheckBox cumulateCheckBox;
    private EnumComboBox<SizeScale> sizeScaleCombo;

    public AllocationTreeComparisonView(ComparisonFrame parent) {
        super(parent);
    }

    @Override
    protected String getSettingsTitle() {
        return FrontendMessages.getMessage("allocation.tree.comparison.view.settings.title");
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("size.differences.title");
    }

    @Override
    protected boolean applyChanges() {
        // Both values are written before super.applyChanges, so they persist whatever the
        // superclass returns.
        AllocationTreeComparisonSettings aSettings = getAllocationSettings();
        aSettings.setCumulateAllocations(cumulateCheckBox.isSelected());
        aSettings.setScale(sizeScaleCombo.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void restoreSettings() {
        // This view loads its own controls before super.restoreSettings, the reverse of the call
        // tree view. Both controls need createComponents to have run first.
        AllocationTreeComparisonSettings aSettings = getAllocationSettings();
        cumulateCheckBox.setSelected(aSettings.isCumulateAllocations());
        sizeScaleCombo.setSelectedValue(getAllocationSettings().getScale());
        super.restoreSettings();
    }

    public AllocationTreeComparisonSettings getAllocationSettings() {
        return ConfigManager.getInstance().getOptions().getAllocationTreeSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        cumulateCheckBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
        sizeScaleCombo = new EnumComboBox<>(SizeScale.values());
    }

    @Override
    protected void addPanels(JPanel p) {
        // super.addPanels is not called here, so only the view mode panel and the size scale are
        // added, in that order.
        p.add(createViewModePanel());
        p.add(LabeledPanels.create(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo));

    }

    private JPanel createViewModePanel() {

        // createTitledPanel comes from the base class, and the checkbox is its only content.
        JPanel gridPanel = createTitledPanel(FrontendMessages.getMessage("view.mode.title"));

        gridPanel.add(cumulateCheckBox);

        return gridPanel;
    }

    @Override
    public TreeComparisonSettings getComparisonSettings() {
        return getAllocationSettings();
    }

    @Override
    public ViewSettings getModel() {
        return getAllocationSettings();
    }
}
