/*
 * Recent-items popup for RecentMenuButton; after clearing the store it asks the button to re-check
 * its enabled state, so an emptied list disables the button.
 */
package com.welneria.framework.gui.history;

import javax.swing.JPopupMenu;

class RecentPopupMenu extends JPopupMenu {

    public RecentPopupMenu(final RecentMenuButton button, RecentStore store) {
        addPopupMenuListener(new RecentPopupListener(this, store) {
            @Override
            public void clearAll() {
                super.clearAll();
                button.updateEnabled();
            }
        });
    }

}
