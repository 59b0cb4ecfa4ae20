/*
 * Provides the probe comparison options panel, which adds a metric combo box ahead of the base
 * options. On each refresh, the combo box model is rebuilt from the probe whose key matches the
 * selected probe name. The box is hidden when no probe matches, so setProbes must be called before
 * onRefresh. The base metric wrapper is shown only while the chosen metric has no structure. From
 * the console, a 1-based metric index can be given, and it is checked against the current item
 * count.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.Probe;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.common.export.ExportFormat;
import com.zendeno.core.data.threads.ThreadState;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.ComparisonData;
import com.zendeno.frontend.comparison.wizard.ComparisonContext;
import com.zendeno.frontend.comparison.wizard.hotspots.ComparisonView;
import com.zendeno.frontend.comparison.wizard.hotspots.OptionsPanelBase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threads.MetricComboBox;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class ProbeMetricPanel extends OptionsPanelBase {
  public final static String METRIC_WRAPPER_PARAMETER = "metricWrapper";
  public final static String METRIC_INDEX_PARAMETER = "metricIndex";

  /**
   * The help message is formatted with "threadstatus" as its argument.
   */
  public static final ConsoleOption METRIC_INDEX_OPTION = new ConsoleOption(METRIC_INDEX_PARAMETER,
          "<number>", FrontendMessages.getMessage("metric.help.console", new Object[] {
                  "threadstatus"
          }));

  private Collection<Probe> probes;
  private MetricComboBox metricChooser;

  public ProbeMetricPanel(ProbeComparison context) {
    super(context);
  }

  protected ProbeComparison getProbeComparison() {
    return (ProbeComparison)super.getComparisonView();
  }

  @Override
  public void writeParameters(ComparisonData data) {
    // The label is null while the chooser is hidden, but the selected metric is still written.
    data.addParameter(METRIC_WRAPPER_PARAMETER,
            metricChooser.isVisible()?FrontendMessages.getString("metric.parameter.label"):null,
            metricChooser.getSelectedMetric());
    super.writeParameters(data);
  }

  @Override
  protected boolean isMetricVisible() {
    // Follows the base metric wrapper, which the chooser listener shows or hides.
    return getMetricWrapper().isVisible();
  }

  @Override
  public void addConsoleOptions(List<ConsoleOption> options) {
    options.add(METRIC_INDEX_OPTION);
    super.addConsoleOptions(options);
  }

  @Override
  public boolean readParameters(Properties p, ExportFormat format) {
    // Base options are read first; the metric index is optional, and without it the current
    // selection is kept.
    if (!super.readParameters(p, format)) {
      return false;
    }
    String value = p.getProperty(METRIC_INDEX_PARAMETER, null);
    if (value != null) {
      try {
        int index = Integer.parseInt(value);
        // Example: with 3 items, index 3 selects item 2, while 0 or 4 is rejected with the valid
        // range printed.
        int itemCount = metricChooser.getItemCount();
        if (index < 1 || index > itemCount) {
          System.err.println("Metric index for the selected probe must be between 1 and " + itemCount);
          return false;
        }
        // the console index is 1-based
        metricChooser.setSelectedIndex(index - 1);
      } catch (NumberFormatException e) {
        System.err.println("Could not parse metric index \"" + value + "\" as a number");
        return false;
      }
    }
    return true;
  }

  /**
   * Fixed answers to the base panel: all thread states, a single metric, and an always-enabled
   * metric.
   */
  @Override
  protected ThreadState getMetricType() {
    return ThreadState.ALL;
  }

  @Override
  protected boolean allowsMultipleMetrics() {
    return false;
  }

  @Override
  protected boolean isMetricEnabled() {
    return true;
  }

  /**
   * Stores the collection itself; findProbe iterates it on every refresh.
   */
  public void setProbes(Collection<Probe> probes) {
    this.probes = probes;
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    metricChooser = new MetricComboBox();
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    // The base metric wrapper is visible only when the selected metric has no structure.
    metricChooser.addActionListener(event ->
            getMetricWrapper().setVisible(metricChooser.getSelectedStructure() == null));
  }

  @Override
  protected void addComponents(JPanel contentPanel) {
    addLabeledComponent(FrontendMessages.getString("metric.parameter.label"), metricChooser, contentPanel);
    super.addComponents(contentPanel);
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    // Looks up the probe whose key equals the name currently selected in the probe selection.
    Probe probe = findProbe(getProbeComparison().getProbeSelection().getSelectedName());
    if (probe != null) {
      List additionalMetrics =  probe.getAdditionalPayloadMetrics();
      // The model is built from the probe's untimed flag and its additional payload metrics.
      metricChooser.setModel(new MetricComboBox.MetricListModel(probe.isUntimed(), additionalMetrics));
      metricChooser.setVisible(true);
    } else {
      metricChooser.setVisible(false);
    }
  }

  /**
   * Linear search that returns the first probe whose key equals the given name, or null.
   */
  private Probe findProbe(String key) {
    for (Probe probe : probes) {
      if (probe.getKey().equals(key)) {
        return probe;
      }
    }
    return null;
  }

  @Override
  protected ComparisonView getComparisonView() {
    return getProbeComparison();
  }

  @Override
  protected ComparisonContext getContext() {
    return getProbeComparison();
  }
}
