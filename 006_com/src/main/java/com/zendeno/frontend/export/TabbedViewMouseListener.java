/*
 * Mouse handler for ViewBase's tab strip. A popup-trigger press or release opens the popup menu of
 * the tab under the pointer, and any other middle-button press is passed to selectTabAtPoint.
 */
package com.zendeno.frontend.export;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TabbedViewMouseListener extends MouseAdapter {
  final ViewBase view;

  TabbedViewMouseListener(ViewBase view) {
    this.view = view;
  }

  public void mousePressed(MouseEvent e) {
    // Popup triggers are checked on both press and release because platforms differ in which event
    // reports them.
    if (e.isPopupTrigger()) {
      view.showTabPopup(e);
    } else if (e.getButton() == MouseEvent.BUTTON2) {
      view.selectTabAtPoint(e);
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      view.showTabPopup(e);
    }
  }
}
