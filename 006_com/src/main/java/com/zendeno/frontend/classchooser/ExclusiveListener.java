/*
 * Handles the "Add exclusive filter" popup item by asking the filter panel to append a new
 * exclusive filter row and open its name for editing.
 */
package com.zendeno.frontend.classchooser;

import com.zendeno.a.filter.FilterType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExclusiveListener implements ActionListener {
  final FilterPanel panel;

  ExclusiveListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    panel.addFilter( FilterType.EXCLUSIVE );
  }
}
