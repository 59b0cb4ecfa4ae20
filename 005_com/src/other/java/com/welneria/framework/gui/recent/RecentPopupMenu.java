/*
 * Popup menu for RecentDropdownButton that rebuilds itself from the history on each show; after a
 * clear, it has the button recheck whether it should stay enabled.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.DefaultPopupMenu;

class RecentPopupMenu extends DefaultPopupMenu {

    public RecentPopupMenu(final RecentDropdownButton button, final RecentHistory history) {
        super();

        addPopupMenuListener(new RecentPopupListener(this, history) {

            @Override
            public void clearHistory() {
                super.clearHistory();
                button.updateEnabled();
            }
        });
    }
};
