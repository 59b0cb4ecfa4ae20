/*
 * Swing panel that edits a DifferenceOptions object: a radio group picks the
 * DifferenceDisplayType, and two check boxes toggle zero-value rows and rows common to both
 * snapshots. Callers copy values in with loadSettings, compare them with isModified, and write
 * them back with saveSettings. The panel keeps no reference to the settings object between calls.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A UI panel for the options of a difference column.
 */
public class DifferenceOptionsPanel extends JPanel {
    /**
     * Component names set on the check boxes, so other code can find them through getName().
     */
    public static final String ZERO_VALUES_CHECKBOX = "showZeroValuesCheckBox";
    public static final String COMMON_ONLY_CHECKBOX = "showCommonOnlyCheckBox";

    private RadioButtonGroup<DifferenceDisplayType> modeBox = new RadioButtonGroup<DifferenceDisplayType>(DifferenceDisplayType.values());
    private JCheckBox zeroValuesCheckBox = new JCheckBox("Show zero difference values");
    private JCheckBox commonOnlyCheckBox;

    public DifferenceOptionsPanel(String title, String objectsName) {
        zeroValuesCheckBox.setName(ZERO_VALUES_CHECKBOX);
        // objectsName is spliced into the label, e.g. "classes" gives "Only show classes that
        // appear in both snapshots".
        commonOnlyCheckBox = new JCheckBox("Only show " + objectsName + " that appear in both snapshots");
        commonOnlyCheckBox.setName(COMMON_ONLY_CHECKBOX);

        SwingLafUtils.setTitledBorder(this, title, "The second column contains a bidirectional bar chart. Increases are painted in red and " +
                "to the right, while decreases are painted in green and to the left.<p>Here you can choose whether you want" +
                " this bar chart to display absolute changes or the percentage of the change. The other value is displayed" +
                " in parentheses. This setting also determines how this column is sorted.</p>");

        // One unconstrained column with wrap, so each radio button and check box lands on its own
        // row.
        setLayout(new MigLayout("insets 0, wrap", "[]"));

        modeBox.addAllTo(this);

        ComponentFactory.addAlignedComponent(zeroValuesCheckBox, this,
                "If selected, rows that did not change between the first and the second snapshot are shown with a " +
                        "zero value. Otherwise these rows are not present in the view.");
        add(commonOnlyCheckBox);
    }

    public void loadSettings(DifferenceOptions settings) {
        modeBox.setSelectedValue(settings.getDifferenceDisplayType());
        zeroValuesCheckBox.setSelected(settings.isShowZeroValues());
        // The "common only" box maps to the showDifference property in load, isModified and save
        // alike.
        commonOnlyCheckBox.setSelected(settings.isShowDifference());
    }

    public boolean isModified(DifferenceOptions settings) {
        // Display types are enum constants, so != compares identity; the result is true as soon as
        // any of the three controls differs from the settings.
        return modeBox.getSelectedValue() != settings.getDifferenceDisplayType() ||
                zeroValuesCheckBox.isSelected() != settings.isShowZeroValues() ||
                commonOnlyCheckBox.isSelected() != settings.isShowDifference();
    }

    public void saveSettings(DifferenceOptions settings) {
        settings.setDifferenceDisplayType(modeBox.getSelectedValue());
        settings.setShowZeroValues(zeroValuesCheckBox.isSelected());
        settings.setShowDifference(commonOnlyCheckBox.isSelected());
    }
}
