/*
 * Defines the probe call tree comparison type. It supplies its label, type name and description,
 * builds a ProbeCallTreeModel from the comparison data and current snapshots, and reports that a
 * probe selection is required.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.comparison.Messages;
import com.zendeno.frontend.comparison.view.ComparisonData;
import com.zendeno.frontend.comparison.view.ComparisonResultView;
import com.zendeno.frontend.comparison.view.probe.ProbeCallTreeModel;

public class ProbeCallTreeComparison extends ProbeComparison {
  /**
   * Returned by getTypeName to identify this comparison type.
   */
  public final static String TYPE_NAME = "ProbeCallTree";

  public ProbeCallTreeComparison(ProbeComparisonDialog context) {
    super(context);
  }

  @Override
  public String getLabel() {
    return Messages.getString("probe.call.tree.comparison.label");
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String getDescription() {
    return Messages.getStringWithDefault("comparison.probe.calltree",
            "Calculates a differential probe call tree of two snapshots. Use this comparison "
                    + "to show a detailed analysis of the performance changes between two runs.");
  }

  @Override
  protected ComparisonResultView createResultModel(ComparisonData data) {
    return new ProbeCallTreeModel(data, getSnapshots());
  }

  @Override
  public boolean usesProbeSelection() {
    return true;
  }
}
