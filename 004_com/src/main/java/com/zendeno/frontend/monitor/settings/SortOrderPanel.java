/*
 * Edits two fields of one SortOrderConfig given at construction: the sort mode and the difference
 * display mode. The display mode appears as a single check box: ABSOLUTE shows as checked, and
 * every other mode shows as unchecked. Saving maps unchecked to NORMAL, so a loaded mode other
 * than ABSOLUTE or NORMAL is saved back as NORMAL. The caller must call loadSettings before
 * showing the panel and saveSettings to write back.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.OptionPanels;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.backend.viewsettings.SortOrderConfig;
import com.zendeno.backend.viewsettings.options.DifferenceDisplayMode;
import com.zendeno.backend.viewsettings.options.SortMode;
import com.zendeno.frontend.FrontendMessages;

public class SortOrderPanel extends JPanel {
    private SortOrderConfig settings;

    private EnumChoice<SortMode> sortCombo;
    private JCheckBox absoluteCheckBox;

    public SortOrderPanel(SortOrderConfig settings) {
        // The reference is kept for the panel's lifetime, so load and save always target this same
        // config object.
        this.settings = settings;

        createComponents();

        // A single column that grows and fills, holding only the described sort panel.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));

        add(createSortPanel());
    }

    private void createComponents() {
        absoluteCheckBox = new JCheckBox(FrontendMessages.getMessage("sort.by.absolute.values.checkbox"));

        sortCombo = new EnumChoice<>(SortMode.values());
    }

    private JPanel createSortPanel() {
        JPanel panel = OptionPanels.createDescribedPanel(FrontendMessages.getMessage("sorting.of.difference.column.title"),
                FrontendMessages.getHtml("difference.column.description",
                        "The difference column is shown when you use the \"Mark Current\" action. The differences to the baseline can be expressed as absolute values or percentages, resulting in different sort orders."));

        sortCombo.addTo(panel);

        // "newline unrel" puts the check box on a new row, separated from the combo by an
        // unrelated-component gap.
        panel.add(absoluteCheckBox, "newline unrel");

        return panel;
    }

    protected void loadSettings() {
        sortCombo.setSelectedValue(settings.getSortMode());
        // Checked only for ABSOLUTE; any other mode leaves the box unchecked.
        absoluteCheckBox.setSelected(settings.getDifferenceDisplayMode() == DifferenceDisplayMode.ABSOLUTE);
    }

    public void saveSettings() {
        settings.setSortMode(sortCombo.getSelectedValue());
        // Unchecked always saves NORMAL, whatever mode was loaded.
        settings.setDifferenceDisplayMode(absoluteCheckBox.isSelected() ? DifferenceDisplayMode.ABSOLUTE : DifferenceDisplayMode.NORMAL);
    }
}
