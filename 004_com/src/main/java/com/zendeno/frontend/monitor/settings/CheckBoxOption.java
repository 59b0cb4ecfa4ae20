/*
 * Groups a sort-mode choice and two check boxes, show zero values and show common only, in one
 * panel for a DifferenceConfig. The panel holds no config of its own: the caller passes one to
 * loadSettings, isChanged and saveSettings. isChanged lets the caller tell whether saving would
 * alter anything.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumChoice;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.OptionPanels;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.backend.viewsettings.DifferenceConfig;
import com.zendeno.backend.viewsettings.options.SortMode;
import com.zendeno.frontend.FrontendMessages;

public class CheckBoxOption extends JPanel {
    /**
     * Component names for the two check boxes, so they can be looked up by name.
     */
    public static final String SHOW_ZERO_VALUES_CHECKBOX = "showZeroValuesCheckBox";
    public static final String SHOW_COMMON_ONLY_CHECKBOX = "showCommonOnlyCheckBox";
    private EnumChoice<SortMode> sortCombo;
    private JCheckBox showZeroCheckBox;
    private JCheckBox showCommonOnlyCheckBox;

    public CheckBoxOption(String title, String legend) {
        this.sortCombo = new EnumChoice<>(SortMode.values());
        this.showZeroCheckBox = new JCheckBox(FrontendMessages.getMessage("show.zero.difference.values.checkbox"));
        this.showZeroCheckBox.setName(SHOW_ZERO_VALUES_CHECKBOX);

        // The legend is used as this box's label, while the title goes to the hint border.
        this.showCommonOnlyCheckBox = new JCheckBox(legend);
        this.showCommonOnlyCheckBox.setName(SHOW_COMMON_ONLY_CHECKBOX);

        // 设置hint border
        GuiUtils.setHintBorder(this, title, FrontendMessages.getHtml("difference.display.settings",
                "The second column contains a bidirectional bar chart. Increases are painted in red and to the right, while decreases are painted in green and to the left.<p>Here you can choose whether you want this bar chart to display absolute changes or the percentage of the change. The other value is displayed in parentheses. This setting also determines how this column is sorted.</p>"));

        // No insets and one column that wraps, so the combo, the zero-values option and the
        // common-only box each sit on their own row.
        this.setLayout(new MigLayout("insets 0, wrap", "[]"));

        this.sortCombo.addTo(this);
        // Adds the check box together with its help text.
        OptionPanels.addOption(showZeroCheckBox, this,
                FrontendMessages.getHtml("difference.display.check.zero", "If selected, rows that did not change between the first and the second snapshot are shown with a zero value. Otherwise these rows are not present in the view."));

        this.add(this.showCommonOnlyCheckBox);
    }

    public void loadSettings(DifferenceConfig settings) {
        this.sortCombo.setSelectedValue(settings.getSortMode());
        this.showZeroCheckBox.setSelected(settings.isShowZeroValues());
        this.showCommonOnlyCheckBox.setSelected(settings.isShowCommonOnly());
    }

    public boolean isChanged(DifferenceConfig settings) {
        // True when any of the three controls differs from the config; for example, if the sort
        // mode matches but the zero box is checked while the config says false, the result is
        // true.
        return this.sortCombo.getSelectedValue() != settings.getSortMode() || this.showZeroCheckBox.isSelected() != settings.isShowZeroValues()
                || this.showCommonOnlyCheckBox.isSelected() != settings.isShowCommonOnly();
    }

    public void saveSettings(DifferenceConfig settings) {
        // Writes all three values whether or not they changed; callers can check isChanged first.
        settings.setSortMode(this.sortCombo.getSelectedValue());
        settings.setShowZeroValues(this.showZeroCheckBox.isSelected());
        settings.setShowCommonOnly(this.showCommonOnlyCheckBox.isSelected());
    }
}
