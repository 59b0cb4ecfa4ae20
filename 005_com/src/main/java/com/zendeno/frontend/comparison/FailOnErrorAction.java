/*
 * Runs the analysis of the comparison held by a wizard step. If it throws an AnalysisException,
 * the action stores an error message; only when built with stopOnError does it also jump back to
 * that step and return false.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.frontend.snapshots.SnapshotMessages;

public class FailOnErrorAction extends AbstractComparisonPanel {
  private final ComparisonStep page;
  private final boolean stopOnError;

  public FailOnErrorAction(ComparisonStep page) {
    this(page, false);
  }

  public FailOnErrorAction(ComparisonStep page, boolean stopOnError) {
    this.page = page;
    this.stopOnError = stopOnError;
  }

  @Override
  public boolean perform(PhasedDialog dialog) {
    try {
      ComparisonController comparison = page.getComparison();
      comparison.analyze();
    } catch (AnalysisException e) {
      setErrorMessage(SnapshotMessages.getString("error.analyzing.snapshots.0.alert", new Object[]{e.getMessage()}));
      // When stopOnError is false, the error message is still set, but perform falls through and
      // returns true.
      if (stopOnError) {
        showStep(page.getName());
        return false;
      }
    }

    return true;
  }
}
