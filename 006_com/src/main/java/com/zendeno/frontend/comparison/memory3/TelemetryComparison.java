/*
 * Wizard for comparing VM telemetry across several snapshots, supplying its list of comparison
 * steps and its intro text to the ComparisonWizard base.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.stats.StatisticType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.actions.CreateComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class TelemetryComparison extends ComparisonWizard {
  public TelemetryComparison(SnapshotComparisonFrame frame, CreateComparisonAction action) {
    super("VM telemetry", frame, action);
  }

  /**
   * Returns the comparison steps in display order: heap statistics, then statistics comparisons
   * for objects, classes and threads.
   */
  @Override
  protected List showBusyOverlay() {
    ArrayList steps = new ArrayList();

    steps.add(new HeapStatisticsStep(this));
    steps.add(new StatisticsComparisonStep(this, StatisticType.OBJECT_STATISTICS));
    steps.add(new StatisticsComparisonStep(this, StatisticType.CLASS_STATISTICS));
    steps.add(new StatisticsComparisonStep(this, StatisticType.THREAD_STATISTICS));

    return steps;
  }

  /**
   * Returns the explanatory sentence that describes what every comparison of this wizard does.
   */
  @Override
  protected String getLayeredRoot() {
    return "All comparisons are between multiple snapshots and compare certain values of the selected telemetry type.";
  }
}
