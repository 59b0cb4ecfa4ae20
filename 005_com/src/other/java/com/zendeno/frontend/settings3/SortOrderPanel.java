/*
 * Panel that edits two properties of a DiffColumnSettings object bound at construction: the
 * difference display type, and whether the difference column is ordered by absolute values. The
 * box maps to OrderType.ABSOLUTE and to OrderType.NORMAL when unticked. Components are built and
 * laid out in the constructor, and load and apply read and write the bound object.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.view.settings.DiffColumnSettings;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.views.options.OrderType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SortOrderPanel extends JPanel {

    /**
     * Every load and apply works on this one object.
     */
    private DiffColumnSettings settingsSource;

    private EnumRadioButtonGroup<DifferenceDisplayType> sortCombo;
    private JCheckBox absoluteCheckBox;

    public SortOrderPanel(DiffColumnSettings settingsSource) {
        this.settingsSource = settingsSource;
        initComponents();
        // A single growing, filling column, so the described panel spans the full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createPanel());
    }

    private void initComponents() {
        absoluteCheckBox = new JCheckBox(FrontendMessages.getMessage("sort.by.absolute.values.checkbox"));
        sortCombo = new EnumRadioButtonGroup<>(DifferenceDisplayType.values());
    }

    private JPanel createPanel() {
        JPanel panel = PanelFactory.createDescribedPanel(FrontendMessages.getMessage("sorting.of.difference.column.title"),
                FrontendMessages.getHtml("difference.column.description", "The difference column is shown when you use the \"Mark Current\" action. The differences to the baseline can be expressed as absolute values or percentages, resulting in different sort orders."));
        sortCombo.addButtonsTo(panel);
        // The constraint string puts the check box on a new row below the radio buttons with an
        // unrelated-gap spacing.
        panel.add(absoluteCheckBox, "newline unrel");
        return panel;
    }

    protected void load() {
        sortCombo.setSelectedItem(settingsSource.getDifferenceDisplayType());
        // Only ABSOLUTE ticks the box; any other order leaves it unticked.
        absoluteCheckBox.setSelected(settingsSource.getDiffColumnOrder() == OrderType.ABSOLUTE);
    }

    public void apply() {
        settingsSource.setDifferenceDisplayType(sortCombo.getSelectedItem());
        // Unticked always stores NORMAL, so any other previous order value is replaced on apply.
        settingsSource.setDiffColumnOrder(absoluteCheckBox.isSelected() ? OrderType.ABSOLUTE : OrderType.NORMAL);
    }
}
