/*
 * Forwards the toolbar's save button to the panel's saveTemplate, which stores the current filters
 * as a named template.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveTemplateListener implements ActionListener {
  final FilterPanel panel;

  SaveTemplateListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    panel.saveTemplate();
  }
}
