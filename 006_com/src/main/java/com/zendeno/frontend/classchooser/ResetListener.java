/*
 * Forwards the toolbar's reset button to the panel's resetFilters, which asks before restoring the
 * default excludes.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetListener implements ActionListener {
  final FilterPanel panel;

  ResetListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    panel.resetFilters();
  }
}
