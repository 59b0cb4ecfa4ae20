/*
 * Titled panel for the call tree display threshold: a checkbox that turns the threshold on and a
 * decimal text field for the percentage, tied to the checkbox through bindEnabled. The
 * TimeViewSettings model comes from the supplier on each load or apply, so the panel follows
 * whatever model its owner currently returns. loadValues copies the model into the widgets.
 * applyValues validates the input, writes it back and reports whether the tree structure may
 * change.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.DigitTextField;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.view.settings.TimeViewSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ThresholdPanel extends JPanel {
  private Supplier<TimeViewSettings> treeSupplier;
  private JCheckBox hideCheckBox;
  private DigitTextField thresholdField;

  public ThresholdPanel(Supplier<TimeViewSettings> treeSupplier) {
    this.treeSupplier = treeSupplier;
    createWidgets();
    layoutPanel();
  }

  private void createWidgets() {
    hideCheckBox = new JCheckBox(FrontendMessages.getMessage("hide.calls.with.less.than.checkbox"));
    thresholdField = SwingLafUtils.bindEnabled(new DigitTextField(5), hideCheckBox);
    thresholdField.setDecimalAllowed(true);
    // Capping the maximum size at the preferred five-column width keeps the layout from stretching
    // the field.
    thresholdField.setMaximumSize(thresholdField.getPreferredSize());
  }

  private void layoutPanel() {
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("display.threshold.title"));
    add(hideCheckBox, "split, gapright unrel");
    add(thresholdField);
    add(new JLabel("%"));
    add(new HelpLabel(FrontendMessages.getHtml("cpu.call.tree.percentage.threshold",
        "If a display threshold is selected, only methods with a self-time exceeding the configured percentage are shown. " +
        "Intermediate nodes are shown in cases where they are part of a call sequence which leads to a node with an self-time " +
        "above the given threshold. Those nodes are indicated by a grayed out icon."),
        new JComponent[]{hideCheckBox, thresholdField}));
  }

  public void loadValues() {
    TimeViewSettings treeSettings = getCallTree();
    hideCheckBox.setSelected(treeSettings.isUsePercentageThreshold());
    // The float is shown via String.valueOf, so a stored threshold of 1 appears as "1.0".
    thresholdField.setText(String.valueOf(treeSettings.getPercentageThreshold()));
  }

  private TimeViewSettings getCallTree() {
    return treeSupplier.get();
  }

  public ThresholdResult applyValues() {
    TimeViewSettings treeSettings = getCallTree();
    boolean changed = false;
    try {
      // Parsing happens before anything is written. Text such as "abc", or an empty field, throws,
      // shows an error, focuses the field and returns ERROR with the model untouched. Text "2.5"
      // against a stored 1.0 stores 2.5 and counts as a change.
      float threshold = Float.parseFloat(thresholdField.getText());
      if (threshold != treeSettings.getPercentageThreshold()) {
        changed = true;
        treeSettings.setPercentageThreshold(threshold);
      }
    } catch (NumberFormatException e) {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.decimal.number.alert"), null, JOptionPane.ERROR_MESSAGE);
      thresholdField.requestFocus();
      return ThresholdResult.ERROR;
    }

    // Toggling the checkbox counts as a change even when the number is the same; the checkbox
    // state is then written in either case.
    if (hideCheckBox.isSelected() != treeSettings.isUsePercentageThreshold()) {
      changed = true;
    }
    treeSettings.setUsePercentageThreshold(hideCheckBox.isSelected());
    // Callers such as BaseSettingsPanel act on OK_TREE_STRUCTURE_AFFECTED, which is returned when
    // the percentage or its on/off state differs from the stored values.
    return changed ? ThresholdResult.OK_TREE_STRUCTURE_AFFECTED : ThresholdResult.OK;
  }

  /**
   * OK means nothing changed, OK_TREE_STRUCTURE_AFFECTED means the value or the toggle changed
   * (even with the checkbox off), and ERROR means the text was not a number.
   */
  public enum ThresholdResult {OK, OK_TREE_STRUCTURE_AFFECTED, ERROR}
}
