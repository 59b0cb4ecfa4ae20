/*
 * Settings dialog for the allocation hot spots view of the main frame, editing the HotspotSettings
 * held by the owner's session. createButtons makes three node-description check boxes and three
 * enum selectors. layoutDialog stacks them in one column of the plain panel. populateFields copies
 * each setting into its control, and applyFields copies each control back into the same settings
 * object. The constructor turns tabs off and then builds the dialog.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.chart.options.OrderMode;
import com.zendeno.frontend.chart.options.PathMode;
import com.zendeno.frontend.chart.options.SizeUnit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationHotSpotsSettingsDialog extends LegendModel<MainFrame> {
    private JCheckBox percentageBarBox;
    private JCheckBox signatureBox;
    private JCheckBox fullyQualifiedBox;
    private EnumRadioGroup<PathMode> percentageCombo;
    private EnumRadioGroup<OrderMode> differenceSortCombo;
    private EnumRadioGroup<SizeUnit> sizeScaleCombo;

    private static final String SETTINGS_KEY = "zendeno.views.memory.allocationHotspots.settings";

    public AllocationHotSpotsSettingsDialog(MainFrame owner) {
        super(owner);

        // Tabs are switched off before buildDialog, because layoutDialog places every section on
        // the plain panel.
        setUseTabs(false);
        buildDialog();
    }

    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    public HotspotSettings getAllocationSettings() {
        // Looked up through the owner's session on every call. populateFields and applyFields
        // therefore work on whatever object the session holds at that moment.
        return getOwner().getSession().getAllocationHotSpotSettings();
    }

    protected boolean applyFields() {
        HotspotSettings settings = getAllocationSettings();

        settings.setShowPercentageBar(percentageBarBox.isSelected());
        settings.setAlwaysShowFQN(fullyQualifiedBox.isSelected());
        settings.setAlwaysShowSignature(signatureBox.isSelected());
        settings.setPercentageBase(percentageCombo.getSelectedKey());
        settings.setDiffColumnOrder(differenceSortCombo.getSelectedKey());
        settings.setScale(sizeScaleCombo.getSelectedKey());

        // No input is checked here, so this method always reports success.
        return true;
    }

    protected void populateFields() {
        HotspotSettings settings = getAllocationSettings();
        percentageBarBox.setSelected(settings.isShowPercentageBar());
        fullyQualifiedBox.setSelected(settings.isAlwaysShowFQN());
        signatureBox.setSelected(settings.isAlwaysShowSignature());
        percentageCombo.selectKey(settings.getPercentageBase());
        differenceSortCombo.selectKey(settings.getDiffColumnOrder());
        sizeScaleCombo.selectKey(settings.getScale());
    }

    protected void createButtons() {
        super.createButtons();

        // These fields are assigned only here. populateFields, applyFields and layoutDialog
        // therefore rely on createButtons having run first.
        percentageBarBox = new JCheckBox("Show percentage bar");
        fullyQualifiedBox = new JCheckBox("Always show fully qualified names");
        signatureBox = new JCheckBox("Always show signature");
        percentageCombo = new EnumRadioGroup<PathMode>(PathMode.values());
        differenceSortCombo = new EnumRadioGroup<OrderMode>(OrderMode.values());
        sizeScaleCombo = new EnumRadioGroup<SizeUnit>(SizeUnit.values());
    }

    protected void layoutDialog() {
        super.layoutDialog();
        setTitle("Allocation Hot Spots View Settings");

        JPanel plainPanel = getPlainPanel();
        plainPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Single-column layout in which each section is a new row filling the width. weightx 1
        // gives that column all the extra horizontal space.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        plainPanel.add(createSelectorPanel("Size Scale", sizeScaleCombo), c);

        c.gridy++;
        plainPanel.add(createNodeDescriptionPanel(), c);

        c.gridy++;
        plainPanel.add(createSelectorPanel("Percentage Calculation", percentageCombo), c);

        c.gridy++;
        plainPanel.add(createSelectorPanel("Sorting of Difference Column", differenceSortCombo), c);

        c.gridy++;
        // A blank last row with weighty 1 and BOTH fill takes the leftover height and keeps the
        // sections at the top.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        plainPanel.add(new JPanel(), c);
    }

    /**
     * Groups the three check boxes under a "Node Description" box panel. The order they are added
     * here is the order in which they are shown.
     */
    private JPanel createNodeDescriptionPanel() {
        JPanel panel = createBoxPanel("Node Description");
        panel.add(percentageBarBox);
        panel.add(fullyQualifiedBox);
        panel.add(signatureBox);
        return panel;
    }

    public ConfigNode getSettingsObject() {
        return getAllocationSettings();
    }
}
