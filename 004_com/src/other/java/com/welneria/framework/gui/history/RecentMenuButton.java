/*
 * Button with a drop-down icon that opens a recent-items popup backed by a RecentStore.
 * updateEnabled disables the button when the store has no recent names, and the popup calls it
 * again after the list is cleared.
 */
package com.welneria.framework.gui.history;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.PopupButton;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class RecentMenuButton extends PopupButton {

    private static final Icon dropIcon = Icons.getIcon("wizard_down_16.png");

    private RecentStore store;

    public RecentMenuButton(String name, RecentStore store) {
        super(name, dropIcon, null);
        this.store = store;
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        return new RecentPopupMenu(this, store);
    }

    public void updateEnabled() {
        setEnabled(store.getRecent().size() > 0);
    }

}
