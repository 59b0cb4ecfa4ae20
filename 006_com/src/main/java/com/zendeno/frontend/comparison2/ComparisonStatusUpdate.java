/*
 * Runnable that Comparison.onProgressAvailable builds for each progress event. It copies the
 * event's progress into the wizard's busy overlay and shows the progress state's description as
 * the subtitle.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.core.comm.event.ProgressAvailableEvent;

class ComparisonStatusUpdate implements Runnable {
  final ProgressAvailableEvent message;
  final Comparison comparison;
  ComparisonStatusUpdate(Comparison comparison, ProgressAvailableEvent message) {
    this.comparison = comparison;
    this.message = message;
  }

  @Override
  public void run() {
    WizardPanel wizard = ((Comparison)comparison).wizard.getBusyOverlay();
    wizard.setProgress(message.getProgress());
    wizard.setSubtitle(message.getProgressState().getDescription());
  }
}
