/*
 * A popup menu that rebuilds itself from the history when it opens and, after Clear List, tells
 * the owning button to re-check whether it should stay enabled.
 */
package com.welneria.framework.gui.recent;

import javax.swing.JPopupMenu;

class HistoryPopupMenu extends JPopupMenu {
    public HistoryPopupMenu(final HistoryDropDownButton button, RecentHistory history) {
        addPopupMenuListener(new HistoryPopupListener(this, history) {
            @Override
            public void clearHistory() {
                super.clearHistory();
                button.ensurePopupMenu();
            }
        });
    }
}
