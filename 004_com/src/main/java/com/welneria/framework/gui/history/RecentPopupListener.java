/*
 * Rebuilds a recent-items popup each time it is about to show, so the popup reflects the store at
 * that moment. Choosing an item passes its name and current values back to the store's put.
 * Choosing the clear item calls clearAll, which subclasses may extend.
 */
package com.welneria.framework.gui.history;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class RecentPopupListener implements PopupMenuListener {

    private JPopupMenu menu;
    private final RecentStore store;

    public RecentPopupListener(final JPopupMenu menu, RecentStore store) {
        this.menu = menu;
        this.store = store;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        refresh();
    }

    public void refresh() {
        RecentMenuBuilder.populate(menu, e -> {
            if (e.getActionCommand().equals(RecentMenuBuilder.CLEAR_LIST_COMMAND)) {
                clearAll();
            } else {
                // The name is the clicked item's text, which RecentMenuBuilder set to the recent
                // name.
                String name = ((JMenuItem)e.getSource()).getText();
                store.put(name, store.get(name));
            }
        }, store);
    }

    public void clearAll() {
        store.clear();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
