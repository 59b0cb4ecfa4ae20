/*
 * A settings dialog for the allocation hot spots view that binds checkboxes and enum radio groups
 * to the AllocationHotspotsSettings object held by the main window. createComponents builds the
 * widgets and layoutComponents places them in one column. loadSettings copies the stored values
 * into the widgets and saveSettings copies them back. Both read the settings through getSettings,
 * so they work on the same object that the window's getSettings2() exposes.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.OrderMode;
import com.zendeno.chart.options.PathMode;
import com.zendeno.ui.settings.SortType;
import com.zendeno.view.settings.AllocationHotspotsSettings;
import com.sylanex.widgets.EnumRadioGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The constructor calls init() itself, after turning off compact mode.
 */
public class AllocationHotSpotsSettingsDialog extends DataSource2<MainWindow> {
    private JCheckBox showPercentageBar;
    private JCheckBox showSignature;
    private JCheckBox showFullyQualifiedNames;
    private EnumRadioGroup<PathMode> percentageCalculation;
    private EnumRadioGroup<MemoryUnit> sizeScale;
    private JCheckBox sortByAbsoluteValues;
    private EnumRadioGroup<SortType> differenceSorting;

    /**
     * Key returned by getSettingsKey; it is distinct from the keys used by the other settings
     * dialogs here.
     */
    private static final String ALLOCATION_SETTINGS_KEY = "zendeno.views.memory.allocationHotspots.settings";

    public AllocationHotSpotsSettingsDialog(MainWindow window) {
        super(window);
        setCompact(false);
        init();
    }

    @Override
    protected String getSettingsKey() {
        return ALLOCATION_SETTINGS_KEY;
    }

    /**
     * This is fetched from the window on every call rather than cached, so load and save always
     * act on the window's current object.
     */
    @Override
    public AllocationHotspotsSettings getSettings() {
        return getWindow().getSettings2().getAllocationHotspotsSettings();
    }

    @Override
    protected boolean saveSettings() {
        AllocationHotspotsSettings settings = getSettings();

        settings.setShowPercentageBar(showPercentageBar.isSelected());
        settings.setAlwaysShowFqn(showFullyQualifiedNames.isSelected());
        settings.setAlwaysShowSignature(showSignature.isSelected());
        settings.setPercentageBase(percentageCalculation.getValue());
        settings.setDifferenceDisplayType(differenceSorting.getValue());
        // The single checkbox maps onto a two-value enum: checked stores ABSOLUTE and unchecked
        // stores NORMAL.
        settings.setDiffColumnOrder(sortByAbsoluteValues.isSelected() ? OrderMode.ABSOLUTE : OrderMode.NORMAL);
        settings.setSizeScale(sizeScale.getValue());

        return true;
    }

    @Override
    protected void loadSettings() {
        AllocationHotspotsSettings settings = getSettings();

        showPercentageBar.setSelected(settings.isShowPercentageBar());
        showFullyQualifiedNames.setSelected(settings.isAlwaysShowFqn());
        showSignature.setSelected(settings.isAlwaysShowSignature());
        percentageCalculation.setValue(settings.getPercentageBase());
        differenceSorting.setValue(settings.getDifferenceDisplayType());
        // Loading is the reverse test, so only ABSOLUTE ticks the box and any other stored
        // OrderMode leaves it clear.
        sortByAbsoluteValues.setSelected(settings.getDiffColumnOrder() == OrderMode.ABSOLUTE);
        sizeScale.setValue(settings.getSizeScale());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        showPercentageBar = new JCheckBox("Show percentage bar");
        showFullyQualifiedNames = new JCheckBox("Always show fully qualified names");
        showSignature = new JCheckBox("Always show signature");
        percentageCalculation = new EnumRadioGroup<PathMode>(PathMode.values());
        sizeScale = new EnumRadioGroup<MemoryUnit>(MemoryUnit.values());
        sortByAbsoluteValues = new JCheckBox("Sort by absolute values");
        differenceSorting = new EnumRadioGroup<SortType>(SortType.values());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle("Allocation Hot Spots View Settings");
        JPanel panel = getContentPanel();
        // The content panel gets one column (gridx 0) whose rows stretch horizontally. Rows come
        // out as 0 size scale, 1 node description, 2 percentage calculation and 3 sorting.
        panel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add(createLabeledGroup("Size Scale", sizeScale), constraints);
        constraints.gridy++;
        panel.add(createDescriptionPanel(), constraints);
        constraints.gridy++;
        panel.add(createLabeledGroup("Percentage Calculation", percentageCalculation), constraints);
        constraints.gridy++;
        panel.add(createSortingPanel(), constraints);

        // Row 4 is an empty panel with weighty 1 that fills BOTH, so it absorbs the spare height
        // and keeps the real rows packed at the top.
        constraints.gridy++;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(new JPanel(), constraints);
    }

    private JPanel createDescriptionPanel() {
        JPanel panel = createTitledPanel("Node Description");
        panel.add(showPercentageBar);
        panel.add(showFullyQualifiedNames);
        panel.add(showSignature);
        return panel;
    }

    /**
     * The radio buttons come first, then a 5-pixel vertical gap, then the absolute-value checkbox,
     * all in one titled panel.
     */
    private JPanel createSortingPanel() {
        JPanel panel = createTitledPanel("Sorting of Difference Column", 1);
        differenceSorting.addButtonsTo(panel);
        panel.add(Box.createVerticalStrut(5));
        panel.add(sortByAbsoluteValues);
        return panel;
    }

}
