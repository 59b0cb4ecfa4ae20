/*
 * Parameter page for call time comparisons with a thread status, an aggregation level and a choice
 * between total and average call time differences. The selectors are set interactively or, for
 * export, from properties in validateParameters, and compare copies their current values into the
 * comparison data entries. Subclasses decide which selector rows appear by overriding addSelectors
 * and isAggregationVisible; getThreadSelector gives them the status combo.
 */
package com.zendeno.frontend.comparison.threads;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison2.ViewParametersPage;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;
import com.zendeno.frontend.threads.selector.ThreadStatusPainter;

import java.awt.Color;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTimeComparisonPage extends ViewParametersPage {
  public static final String THREAD_STATUS_KEY = "threadStatus";
  public static final String USE_AVERAGE_TIMES_KEY = "useAverageTimes";
  public static final String DIFFERENCE_CALCULATION_KEY = "differencecalculation";
  /**
   * Shared option descriptor; its allowed values are the pipe-joined CallTimeDifference constants.
   */
  public static final CliOption DIFFERENCE_CALCULATION_OPTION =
          new CliOption(DIFFERENCE_CALCULATION_KEY, ExportView.joinPipe(CallTimeDifference.values()), "Selects the difference calculation method for call times. The default value is total times.");

  private ThreadStatusComboBox threadStatusSelector;
  private AggregationComboBox aggregationSelector;
  private RadioButtonGroup differenceSelector;

  public CallTimeComparisonPage(Comparison comparison) {
    super(comparison);
  }

  @Override
  public void compare(ComparisonData data) {
    ThreadState threadStatus = threadStatusSelector.getStatus();
    // The painter is set to the chosen status and stored with the entry so the status can be drawn
    // next to its value.
    ThreadStatusPainter statusPainter = new ThreadStatusPainter(null, Color.BLACK);
    statusPainter.setStatus(threadStatus);
    data.getEntries().put(THREAD_STATUS_KEY, new ComparisonEntry("Thread status", threadStatus, statusPainter));

    // The aggregation level is stored even when its row is hidden; only the label becomes null in
    // that case.
    data.getEntries().put("aggregationLevel",
                          new ComparisonEntry(isAggregationVisible() ? "Aggregation" : null, aggregationSelector.getSelectedLevel()));

    // The entry under USE_AVERAGE_TIMES_KEY holds the selected CallTimeDifference constant, not a
    // boolean.
    data.getEntries().put(USE_AVERAGE_TIMES_KEY, new ComparisonEntry("Difference calculation", differenceSelector.getSelectedValue()));
  }

  @Override
  public void addExtraPages(List exportOptions) {
    // Keeps the superclass options first, then adds thread status, aggregation and difference
    // calculation in that order.
    super.addExtraPages(exportOptions);

    exportOptions.add(ExportView.THREAD_STATUS_OPTION);
    exportOptions.add(ExportView.AGGREGATION_METHODS_OPTION);
    exportOptions.add(DIFFERENCE_CALCULATION_OPTION);
  }

  @Override
  public boolean validateParameters(Properties properties, ReportFormat reportFormat) {
    // Each step returns at its first failure, so the selectors after a failing one keep their
    // previous values.
    if (!super.validateParameters(properties, reportFormat)) return false;

    // Export property names ("threadstatus", "aggregation") differ from the data entry keys used
    // in compare.
    String threadStatusName = properties.getProperty("threadstatus", null);
    // A missing property is passed on as null, leaving it to selectByName how that is handled.
    if (!threadStatusSelector.selectByName(threadStatusName)) return false;

    String aggregationName = properties.getProperty("aggregation", null);
    if (!aggregationSelector.selectLevelByName(aggregationName)) return false;

    String differenceName = properties.getProperty(DIFFERENCE_CALCULATION_KEY, null);
    // A missing property gives TOTAL_TIMES; only an unknown name is reported and fails.
    CallTimeDifference difference = CallTimeDifference.fromKey(differenceName);
    if (difference == null) {
      System.err.println("Could not find difference calculation method with name \"" + differenceName + "\"");
      return false;
    }
    differenceSelector.setSelectedValue(difference);

    return true;
  }

  @Override
  protected void initialize() {
    super.initialize();

    threadStatusSelector = new ThreadStatusComboBox();
    aggregationSelector = new AggregationComboBox(true);
    differenceSelector = new RadioButtonGroup(CallTimeDifference.values());
  }

  @Override
  public JPanel createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));

    panel.add(new WrappingTextLabel("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n"), "growx, spanx");

    addSelectors(panel);

    // The total-times button sits in the labelled row; the average-times button goes on the next
    // line with no gap, skipping the label column so both buttons line up.
    addRow("Difference calculation", differenceSelector.getButton(CallTimeDifference.TOTAL_TIMES), panel);
    panel.add(differenceSelector.getButton(CallTimeDifference.AVERAGE_TIMES), "skip, newline 0");

    return panel;
  }

  /**
   * Rows appear in this order: thread status, then aggregation level when visible.
   */
  protected void addSelectors(JPanel panel) {
    addRow("Thread status", threadStatusSelector, panel);
    if (isAggregationVisible()) {
      addRow("Aggregation level", aggregationSelector, panel);
    }
  }

  protected ThreadStatusComboBox getThreadSelector() {
    return threadStatusSelector;
  }

  /**
   * Subclasses returning false hide the aggregation row and give its data entry a null label in
   * compare.
   */
  protected boolean isAggregationVisible() {
    return true;
  }
}
