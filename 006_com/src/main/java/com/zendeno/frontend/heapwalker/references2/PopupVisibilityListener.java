/*
 * Refreshes the cumulated incoming view's action enablement by calling updateTitle each time its
 * popup menu is about to open; closing and cancelling do nothing.
 */
package com.zendeno.frontend.heapwalker.references2;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupVisibilityListener implements PopupMenuListener {

    final CumulatedInReferencesView owner;

    PopupVisibilityListener(CumulatedInReferencesView view) {
        owner = view;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        owner.updateTitle();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
