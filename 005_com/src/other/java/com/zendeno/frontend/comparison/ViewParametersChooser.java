/*
 * Abstract wizard step for a comparison's view parameters. Subclasses add their settings to the
 * comparison data and may fill the empty console hooks, while addRow places a label and control
 * into a subclass panel.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implement this step for each comparison's configuration parameters.
 */
public abstract class ViewParametersChooser extends ComparisonStep {

  public static final String AGGREGATION_KEY = "aggregation";
  private static final String CLASS_NAME = ViewParametersChooser.class.getName();
  protected static final String PARAMETER_HEADER = SnapshotMessages.getString("comparison.parameter.header");

  protected ViewParametersChooser(ComparisonController comparison) {
    super(comparison, CLASS_NAME);
    initStep();
  }

  public abstract void addParameters(ComparisonData data);

  /**
   * By default no console options are added, and loadProperties accepts any properties.
   */
  public void addConsoleOptions(List<CliOption> options) {

  }

  public boolean loadProperties(Properties props, ExportFormat format) {
    return true;
  }

  @Override
  public String getStepTitle() {
    return SnapshotMessages.getString("view.parameters.index.label");
  }

  @Override
  protected String getDescription() {
    return SnapshotMessages.getString("select.view.parameters.label");
  }

  protected void addRow(String label, JComponent component, JPanel panel) {
    if (label != null) {
      // The label gets ": " appended and is passed with its component to SwingUtils.bindState.
      panel.add(SwingUtils.bindState(new JLabel(label + ": "), component));
    }

    // Constraints depend on the kind of component: non-buttons grow horizontally, an unlabeled row
    // skips the label cell, and combo boxes share the dropdown size group. For example, a labeled
    // JComboBox gets "growx,sgy dropdown".
    StringJoiner joiner = new StringJoiner(",");
    if (!(component instanceof AbstractButton)) {
      joiner.add("growx");
    }

    if (label == null) {
      joiner.add("skip");
    }

    if (component instanceof JComboBox) {
      joiner.add("sgy dropdown");
    }

    panel.add(component, joiner.toString());
  }
}
