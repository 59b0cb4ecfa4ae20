/*
 * Wizard action that, when validated, starts the analysis of the comparison held by its page; a
 * SnapshotException is turned into the action's message instead of propagating.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison2.SnapshotAnalysisStepBase;

class AnalyzeSnapshotsStep extends SnapshotAnalysisStepBase {
  final ComparisonTypePage page;

  AnalyzeSnapshotsStep(ComparisonTypePage page) {
    this.page = page;
  }

  @Override
  public boolean validate(WizardPanel2 panel) {
    try {
      page.getComparison().startAnalysis();
    }
    catch (SnapshotException e) {
      setMessage("Error analyzing snapshots: " + e.getMessage());
    }
    // Returned whether or not the analysis threw, so an analysis error is only reported through
    // the message.
    return true;
  }
}
