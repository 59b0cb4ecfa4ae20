/*
 * Defines the probe hot spots comparison type. It supplies its label, type name and description,
 * builds a ProbeHotSpotsModel from the comparison data and current snapshots, and reports that a
 * probe selection is required.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.comparison.Messages;
import com.zendeno.frontend.comparison.view.ComparisonData;
import com.zendeno.frontend.comparison.view.ComparisonResultView;
import com.zendeno.frontend.comparison.view.probe.ProbeHotSpotsModel;

public class ProbeHotSpotsComparison extends ProbeComparison {
  /**
   * Returned by getTypeName to identify this comparison type.
   */
  public final static String TYPE_NAME = "ProbeHotSpots";

  public ProbeHotSpotsComparison(ProbeComparisonDialog context) {
    super(context);
  }

  @Override
  public String getLabel() {
    return Messages.getString("probe.hot.spot.comparison.label");
  }

  @Override
  public String getTypeName() {
    return TYPE_NAME;
  }

  @Override
  public String getDescription() {
    return Messages.getStringWithDefault("comparison.probe.hotspots",
            "Calculates a comparison of the hot spots of a selected probe between two snapshots. "
                    + "This works for all probes that show a hot spots view.");
  }

  @Override
  protected ComparisonResultView createResultModel(ComparisonData data) {
    return new ProbeHotSpotsModel(data, getSnapshots());
  }

  @Override
  public boolean usesProbeSelection() {
    return true;
  }
}
