/*
 * Asks the references view's active controller to update its title each time the popup menu is
 * about to open; closing and cancelling the menu do nothing.
 */
package com.zendeno.frontend.heapwalker2;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ReferencesPopupListener
        implements PopupMenuListener
{
    final ReferencesView owner;

    ReferencesPopupListener(ReferencesView owner) {
        this.owner = owner;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        owner.activeView.updateTitle();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
