/*
 * Refills its popup menu from the history each time the menu is about to show, so the items match
 * the current keys. One action listener, created per rebuild, handles every item: the clear item
 * empties the history, and any other item reopens the entry named by its text together with that
 * entry's stored parameters.
 */
package com.welneria.framework.gui.recent;

import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class HistoryPopupListener implements PopupMenuListener {
    private JPopupMenu menu;
    private final RecentHistory history;

    public HistoryPopupListener(JPopupMenu menu, RecentHistory history) {
        this.menu = menu;
        this.history = history;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        rebuild();
    }

    public void rebuild()
    {
        RecentMenuBuilder.populate(menu, e -> {
            if (e.getActionCommand().equals(RecentMenuBuilder.CLEAR_COMMAND)) {
                clearHistory();
            } else {
                // Items built by RecentMenuBuilder carry the history key as their text, so the
                // text is the lookup key.
                JMenuItem item = (JMenuItem) e.getSource();
                String action = item.getText();
                Map<String,String> filterParams = history.get(action);
                history.openEntry(action, filterParams);
            }
        }, history);
    }

    public void clearHistory() {
        history.clear();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
