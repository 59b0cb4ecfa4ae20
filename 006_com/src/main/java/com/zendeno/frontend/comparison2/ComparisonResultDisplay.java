/*
 * Runnable that ComparisonWizard.openResult passes to invokeSafely. It adds the finished
 * comparison panel to the snapshots of the wizard's frame.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

class ComparisonResultDisplay implements Runnable {
  final ComparisonPanel comparisonResult;
  final ComparisonWizard wizard;

  ComparisonResultDisplay(ComparisonWizard wizard, ComparisonPanel comparisonResult) {
    this.wizard = wizard;
    this.comparisonResult = comparisonResult;
  }
  @Override
  public void run() {
    // hideBusyOverlay here just returns the frame given to the wizard's constructor.
    SnapshotComparisonFrame frame = wizard.hideBusyOverlay();
    frame.getSnapshots().addComparison(comparisonResult);
  }
}
