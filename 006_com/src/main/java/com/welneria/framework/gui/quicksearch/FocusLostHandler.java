package com.welneria.framework.gui.quicksearch;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Handle focus lost events to close off graphics.
 */
public class FocusLostHandler extends FocusAdapter {
  /**
   * Stops the search on focus loss so the highlighting doesn't stay after focus moves away.
   */
  private QuickSearchController controller;

  public FocusLostHandler(QuickSearchController cntl) {
    controller = cntl;
  }

  @Override
  public void focusLost(FocusEvent event) {
    /*
     * make sure the rendering goes to a non-search state
     */
    controller.stopSearch();
  }
}
