/*
 * Runs the panel's ungroupSelected from the "Ungroup selected groups" menu item, but only when
 * panel.canAct() returns true.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UngroupListener implements ActionListener {
  final FilterPanel panel;

  UngroupListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    if (panel.canAct()) {
      panel.ungroupSelected();
    }
  }
}
