/*
 * Forwards Skip button clicks to the panel's onSkip callback, read on each click so later
 * setOnSkip calls take effect.
 */
package com.zendeno.frontend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SkipListener implements ActionListener {

  final ProgressPanel panel;

  SkipListener(ProgressPanel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (panel.onSkip != null) {
      panel.onSkip.run();
    }
  }

}
