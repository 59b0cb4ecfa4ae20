/*
 * Runs the panel's groupSelected from the "Group selected filters" menu item, but only when
 * panel.canAct() returns true.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupListener implements ActionListener {
  final FilterPanel panel;

  GroupListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    if (panel.canAct()) {
      panel.groupSelected();
    }
  }
}
