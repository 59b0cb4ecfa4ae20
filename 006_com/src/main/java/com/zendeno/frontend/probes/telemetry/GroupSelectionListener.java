/*
 * Combo-box action listener that passes each selection event to
 * TelemetryGroupSelector.applySelection, which shows the matching telemetry card.
 */
package com.zendeno.frontend.probes.telemetry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupSelectionListener implements ActionListener {
  final TelemetryGroupSelector selector;

  GroupSelectionListener(TelemetryGroupSelector selector) {
    this.selector = selector;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    selector.applySelection();
  }
}
