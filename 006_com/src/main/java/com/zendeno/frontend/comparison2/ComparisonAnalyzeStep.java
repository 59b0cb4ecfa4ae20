/*
 * Wizard action added by ComparisonWizard.finish that runs the wizard's current comparison and
 * opens its result during validation.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.core.snapshot.SnapshotException;

class ComparisonAnalyzeStep extends SnapshotAnalysisStepBase {
  final ComparisonWizard wizard;
  ComparisonAnalyzeStep(ComparisonWizard wizard) {
    this.wizard = wizard;

  }

  @Override
  public boolean validate(final WizardPanel2 panel) {
    try {
      wizard.openResult(wizard.getComparison());
      return true;
    } catch (SnapshotException e) {
      // An analysis failure is stored via setHelpKey and validation returns false instead of
      // letting the exception propagate.
      setHelpKey("Error analyzing snapshots: " + e.getMessage());
      return false;
    }
  }
}
