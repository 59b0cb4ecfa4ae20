/*
 * Popup listener that fills the window menu with the current window entries when it opens and
 * strips them when it closes; cancellation does nothing here.
 */
package com.zendeno.frontend.window;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class WindowMenuListener implements PopupMenuListener
{
    final WindowMenu menu;

    WindowMenuListener(WindowMenu menu) {
        this.menu = menu;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        menu.addWindowItems();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        menu.removeWindowItems();
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
