/*
 * One-shot listener that ComparisonWizard.setVisible adds for a reopened wizard: it finishes the
 * wizard when the dialog opens, then removes itself so later openings don't finish again.
 */
package com.zendeno.frontend.comparison2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ComparisonWizardWindowListener extends WindowAdapter {
  final ComparisonWizard wizard;

  ComparisonWizardWindowListener(ComparisonWizard wizard)  {
    this.wizard = wizard;
  }

  @Override
  public void windowOpened(WindowEvent e) {
    wizard.finish();
    wizard.getDialog().removeWindowListener(this);
  }
}
