/*
 * Forwards the toolbar's open button to the panel's openTemplate, which replaces the current
 * filters with a chosen template.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenTemplateListener implements ActionListener {
  final FilterPanel panel;

  OpenTemplateListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    panel.openTemplate();
  }
}
