/*
 * Forwards a popup-menu click to the filter panel's addFromBrowser, so the user can pick filters
 * from a package browser.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseListener implements ActionListener {
  final FilterPanel panel;

  BrowseListener( FilterPanel panel ) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    panel.addFromBrowser();
  }
}
