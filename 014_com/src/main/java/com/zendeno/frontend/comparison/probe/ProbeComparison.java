/*
 * Probe comparison wizard that passes the name "probe", the host and the baseline snapshot to its
 * base. Each call to showOverlay builds a new list of three comparison pages, for hot spots, call
 * tree and telemetry, and each page gets this wizard as its owner.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.snapshot.SnapshotRef;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard for the probe comparisons.
 */
public class ProbeComparison extends ComparisonWizard
{
  public ProbeComparison(AnalysisHost host, SnapshotRef baselineRef)
  {
    super("probe", host, baselineRef);
  }

  @Override
  protected String getWizardTitle()
  {
    return null;
  }

  @Override
  protected List<AbstractComparison> showOverlay()
  {
    List<AbstractComparison> result = new ArrayList<AbstractComparison>();
    result.add(new ProbeHotSpotsComparison(this));
    result.add(new ProbeCallTreeComparison(this));
    result.add(new TelemetryComparison(this));
    return result;
  }
}
