/*
 * Handles link events in the define-filters note: only an activated link, not hover enter or exit,
 * starts the package prompt on the panel.
 */
package com.zendeno.frontend.filters;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class BrowseLinkListener implements HyperlinkListener {

  final DefineFiltersPanel panel;

    BrowseLinkListener(DefineFiltersPanel panel) {
      this.panel = panel;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) panel.promptForFilters();
  }
}
