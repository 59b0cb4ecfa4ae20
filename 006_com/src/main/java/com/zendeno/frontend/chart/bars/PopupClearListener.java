/*
 * Clears the row-list selection when the bar panel's popup menu closes or is cancelled, undoing
 * the selection showPopup makes before showing the menu; BarPanel.onInit registers it.
 */
package com.zendeno.frontend.chart.bars;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupClearListener implements PopupMenuListener {
    final BarPanel owner;

    PopupClearListener(BarPanel panel) {
        this.owner = panel;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
        this.owner.list.clearSelection();
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {
        this.owner.list.clearSelection();
    }
}
