/*
 * Popup menu listener that refills a menu from a RecentHistory each time the menu is about to
 * appear. It routes clicks on the rebuilt items either to clearing the history or to opening the
 * clicked entry.
 */
package com.welneria.framework.gui.recent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class RecentPopupListener implements PopupMenuListener {

    private JPopupMenu menu;
    private final RecentHistory history;

    public RecentPopupListener(JPopupMenu menu, RecentHistory history) {
        this.menu = menu;
        this.history = history;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        refresh();
    }

    /**
     * Rebuilds the whole menu through RecentMenuBuilder with one shared action listener, which
     * uses the action command to tell the clear item apart from entry items.
     */
    public void refresh() {
        RecentMenuBuilder.populate(menu, evt -> {
            if (evt.getActionCommand().equals(RecentMenuBuilder.CLEAR_COMMAND)) {
                clearHistory();
            } else {
                // Item text is the history entry, so the entry is passed back to openEntry with its
                // stored values.
                String item = ((JMenuItem)evt.getSource()).getText();
                history.openEntry(item, history.get(item));
            }
        }, history);
    }

    /**
     * Overridable hook: RecentPopupMenu extends it so its button rechecks its enabled state after
     * the history is emptied.
     */
    public void clearHistory() {
        history.clear();
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent evt) {
    }
}
