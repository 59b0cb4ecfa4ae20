/*
 * Non-resizable dialog that edits the session's OutlierSettings. It offers two time scale groups
 * (one for the total time column, one for the other time columns), a maximum-time threshold with
 * its ThresholdType, and a minimum invocation count. updateControls copies the five values into
 * the controls and applyChanges copies them back. applyChanges always returns true, so OK always
 * closes. getSettings returns the same OutlierSettings object as the dialog's ComparisonConfig.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.OutlierSettings;
import com.zendeno.backend.settings.types.ThresholdType;
import com.zendeno.backend.settings.types.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.cpu.outliers.table.OutlierColumns;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class OutlierDetectionSettingsDialog extends AbstractSettingsDialog<MainWindow> {

  /**
   * Keys handed to ComponentFactory when the two spinners are created.
   */
  public static final String MAX_THRESHOLD_SPINNER_KEY = "maxThresholdSpinner";
  public static final String MIN_INVOCATIONS_SPINNER_KEY = "minInvocationsSpinner";

  private EnumButtonGroup<TimeScale> totalTimeScaleSelector;
  private EnumButtonGroup<TimeScale> singleTimeScaleSelector;
  private JSpinner maxThresholdSpinner;
  private EnumComboBox<ThresholdType> thresholdSelector;
  private JSpinner minInvocationsSpinner;

  public OutlierDetectionSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    setResizableDialog(false);
    initDialog();
  }

  /**
   * Fetched from the session on every call, so each refresh and each apply works on the session's
   * current settings object.
   */
  public OutlierSettings getOutlierSettings() {
    return getSession().getOutlierSettings();
  }

  @Override
  protected void updateControls() {
    OutlierSettings model = getOutlierSettings();
    totalTimeScaleSelector.setSelectedValue(model.getTotalTimeScale());
    singleTimeScaleSelector.setSelectedValue(model.getSingleTimeScale());
    maxThresholdSpinner.setValue(model.getMaxThreshold());
    thresholdSelector.setValue(model.getThresholdType());
    minInvocationsSpinner.setValue(model.getMinInvocations());
  }

  @Override
  protected boolean applyChanges() {
    OutlierSettings model = getOutlierSettings();
    model.setTotalTimeScale(totalTimeScaleSelector.getSelectedValue());
    model.setSingleTimeScale(singleTimeScaleSelector.getSelectedValue());

    // The spinner value passes through GuiUtils.styleTextField and is narrowed with intValue, so a
    // fractional Number would be truncated; for example, 12.9 becomes 12.
    model.setMaxThreshold(((Number)GuiUtils.styleTextField(maxThresholdSpinner)).intValue());
    model.setThresholdType(thresholdSelector.getValue());
    model.setMinInvocations(((Number)GuiUtils.styleTextField(minInvocationsSpinner)).intValue());

    return true;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // Two separate groups over the same TimeScale values, so the total time scale and the single
    // time scale can be set independently.
    totalTimeScaleSelector = new EnumButtonGroup<TimeScale>(TimeScale.values());
    singleTimeScaleSelector = new EnumButtonGroup<TimeScale>(TimeScale.values());

    maxThresholdSpinner = ComponentFactory.createSpinner(7, 10, MAX_THRESHOLD_SPINNER_KEY);

    thresholdSelector = new EnumComboBox<>(ThresholdType.values());

    minInvocationsSpinner = ComponentFactory.createIntSpinner(6, MIN_INVOCATIONS_SPINNER_KEY);
  }

  @Override
  protected void setupContent() {
    super.setupContent();

    setTitle(FrontendMessages.getMessage("outlier.detection.view.settings.title"));

    JPanel panel = getContentPanel();
    // Both help texts replace the {0} placeholder with OutlierColumns.TOTAL_TIME, so they name the
    // column as the outlier table defines it.
    panel.add(ComponentFactory.createTitledGroupWithHelp(FrontendMessages.getMessage("total.time.scale.title"), totalTimeScaleSelector,
      FrontendMessages.buildHtml("outlier.detection.total.time.scale",
        "This is the time scale for the \"{0}\" column.<p>It shows larger values than all other columns that only show times comparable to a single method invocation.</p>" +
        "<p>Set it to a fixed unit if you want all numbers to be comparable.</p>").format(OutlierColumns.TOTAL_TIME)));
    panel.add(ComponentFactory.createTitledGroupWithHelp(FrontendMessages.getMessage("single.time.scale.title"), singleTimeScaleSelector,
      FrontendMessages.buildHtml("outlier.detection.single.time.scale",
        "This is the time scale for all columns that display times except for the \"{0}\" column." +
        "<p>Set it to a fixed unit if you want all numbers to be comparable.</p>").format(OutlierColumns.TOTAL_TIME)));
    panel.add(createThresholdsPanel());
  }

  /**
   * Builds the titled thresholds group as a four-column grid with wrap; each addRow call adds
   * exactly four cells, so each call fills one row. The first row pairs the maximum-time spinner
   * with the threshold type selector. The second pairs the invocation spinner with a plain unit
   * label.
   */
  private JPanel createThresholdsPanel() {
    JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("thresholds.title"));
    panel.setLayout(new MigLayout("insets 0, wrap", "[][][][]"));

    addRow(FrontendMessages.getMessage("hide.maximum.times.below.label"), maxThresholdSpinner,
        thresholdSelector, panel,
        FrontendMessages.getHtml("outlier.detection.hide.maximum.time",
           "Methods whose maximum call time is less than the configured threshold will not be displayed in " +
           "the outlier statistics. Increase this value to focus on methods with significant outliers."));

    addRow(FrontendMessages.getMessage("hide.methods.with.less.than.label"), minInvocationsSpinner,
        new JLabel(FrontendMessages.getMessage("invocations.unit")), panel,
        FrontendMessages.getHtml("outlier.detection.hide.minimum.invocations",
           "Methods that are called less often than the configured minimum invocation count will not be displayed in " +
           "the outlier statistics. For low invocation counts, the deviation " +
           "of the maximum time from the average time is not significant and such methods are not interesting " +
           "in terms of outliers."));

    return panel;
  }

  /**
   * Adds the label, spinner, companion component and help label, in that order. The caller's
   * four-column layout depends on these four cells, and the help label is given the spinner as its
   * associated component.
   */
  private void addRow(String title, JSpinner spinner, JComponent component, JPanel panel, String hint) {
    panel.add(new JLabel(title));
    panel.add(spinner);
    panel.add(component);
    panel.add(new HelpLabel(hint, new JComponent[] { spinner }));
  }

  /**
   * The dialog's ComparisonConfig is the outlier settings object itself.
   */
  @Override
  public ComparisonConfig getSettings() {
    return getOutlierSettings();
  }

}
