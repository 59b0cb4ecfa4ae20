/*
 * Panel that edits the sort settings of a difference column on the DifferenceSettings object it
 * receives at construction. Radio buttons choose the DifferenceDisplayType, and a check box
 * chooses between absolute and normal ordering. loadSettings copies the object into the controls,
 * and saveSettings writes them back to the same object.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.view.DifferenceSettings;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.OrderingMode;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DifferenceSortPanel extends JPanel {
    private DifferenceSettings settings;
    private RadioButtonGroup<DifferenceDisplayType> sortModeBox;
    private JCheckBox absoluteCheckBox;

    public DifferenceSortPanel(DifferenceSettings settings) {
        this.settings = settings;
        // The controls must exist before createSortPanel adds them to the column panel.
        createSortControls();

        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createSortPanel());
    }

    private void createSortControls() {
        absoluteCheckBox = new JCheckBox("Sort by absolute values");
        sortModeBox = new RadioButtonGroup<DifferenceDisplayType>(DifferenceDisplayType.values());
    }

    private JPanel createSortPanel() {
        JPanel panel = ComponentFactory.createColumnPanel("Sorting of Difference Column",
                "The difference column is shown when you use the \"Mark Current\" action. The differences to the baseline " +
                        "can be expressed as absolute values or percentages, resulting in different sort orders.");

        sortModeBox.addAllTo(panel);

        panel.add(absoluteCheckBox, "newline unrel");

        return panel;
    }

    protected void loadSettings() {
        sortModeBox.setSelectedValue(settings.getDifferenceDisplayType());
        // The box is checked only for OrderingMode.ABSOLUTE; any other mode shows it unchecked.
        absoluteCheckBox.setSelected(settings.getDifferenceMode() == OrderingMode.ABSOLUTE);
    }

    public void saveSettings() {
        settings.setDifferenceDisplayType(sortModeBox.getSelectedValue());
        // Unchecked saves NORMAL, so a mode other than these two does not survive a load and save
        // round trip.
        settings.setDifferenceMode(absoluteCheckBox.isSelected() ? OrderingMode.ABSOLUTE : OrderingMode.NORMAL);
    }
}
