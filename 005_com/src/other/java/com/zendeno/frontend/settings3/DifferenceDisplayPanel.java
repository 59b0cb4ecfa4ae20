/*
 * Self-contained panel that edits a DifferenceDisplaySettings object passed in on each call. It
 * offers a difference display type radio group, a show-zero-values box and a show-common-only box
 * whose label the caller supplies. No settings object is kept: load copies values in, isModified
 * compares all three, and apply writes all three back. Components are built during construction
 * and laid out under a titled border with help text.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.PanelFactory;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.view.settings.DifferenceDisplaySettings;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DifferenceDisplayPanel extends JPanel {
  public static final String SHOW_ZERO_VALUES_NAME = "showZeroValuesCheckBox";
  public static final String SHOW_COMMON_ONLY_NAME = "showCommonOnlyCheckBox";

  /**
   * Field initializers run before the constructor body, so both of these exist when it names and
   * lays them out.
   */
  private EnumRadioButtonGroup<DifferenceDisplayType> sortCombo = new EnumRadioButtonGroup<DifferenceDisplayType>(DifferenceDisplayType.values());
  private JCheckBox showZeroCheckBox = new JCheckBox(FrontendMessages.getMessage("show.zero.difference.values.checkbox"));
  private JCheckBox showCommonOnlyCheckBox;

  /**
   * The title and the common-only label come from the caller, so one panel class serves different
   * contexts.
   */
  public DifferenceDisplayPanel(String title, String commonOnlyText) {
    showZeroCheckBox.setName(SHOW_ZERO_VALUES_NAME);
    showCommonOnlyCheckBox = new JCheckBox(commonOnlyText);
    showCommonOnlyCheckBox.setName(SHOW_COMMON_ONLY_NAME);

    SwingUtils.setTitledBorderWithHelp(this, title,
                                       FrontendMessages.getHtml("difference.display.settings", "The second column contains a bidirectional bar chart. Increases are painted in red and to the right, while decreases are painted in green and to the left.<p>Here you can choose whether you want this bar chart to display absolute changes or the percentage of the change. The other value is displayed in parentheses. This setting also determines how this column is sorted.</p>"));
    // One column with wrapping and no insets.
    setLayout(new MigLayout("insets 0, wrap", "[]"));
    sortCombo.addButtonsTo(this);
    PanelFactory.addOptionWithHelp(showZeroCheckBox, this,
                                   FrontendMessages.getHtml("difference.display.check.zero", "If selected, rows that did not change between the first and the second snapshot are shown with a zero value. Otherwise these rows are not present in the view."));
    add(showCommonOnlyCheckBox);
  }

  public void load(DifferenceDisplaySettings settings) {
    sortCombo.setSelectedItem(settings.getDifferenceDisplayType());
    showZeroCheckBox.setSelected(settings.isShowZeroValues());
    showCommonOnlyCheckBox.setSelected(settings.isShowCommonOnly());
  }

  public boolean isModified(DifferenceDisplaySettings settings) {
    // Enum values compare by identity. For example, matching type and zero flag but a ticked
    // common-only box against stored false gives true.
    return sortCombo.getSelectedItem() != settings.getDifferenceDisplayType() ||
      showZeroCheckBox.isSelected() != settings.isShowZeroValues() ||
      showCommonOnlyCheckBox.isSelected() != settings.isShowCommonOnly();
  }

  public void apply(DifferenceDisplaySettings settings) {
    // All three are written unconditionally; callers that need to detect a change use isModified
    // before this.
    settings.setDifferenceDisplayType(sortCombo.getSelectedItem());
    settings.setShowZeroValues(showZeroCheckBox.isSelected());
    settings.setShowCommonOnly(showCommonOnlyCheckBox.isSelected());
  }
}
