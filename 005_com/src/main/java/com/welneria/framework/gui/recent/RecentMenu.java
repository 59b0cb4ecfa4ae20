/*
 * Submenu of recent-history entries with a blank icon. A RecentPopupListener rebuilds its popup
 * from the history each time the popup is about to show. Once attachTo has been called, the popup
 * is also rebuilt whenever the parent menu is selected.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class RecentMenu extends ShortcutMenu {

    private final RecentPopupListener popupListener;

    public RecentMenu(final String name, final RecentHistory history) {
        super(name);
        setIcon(SwingLafUtils.emptyIcon);

        // Kept in a field so the parent-menu listener added in attachTo can trigger the same
        // rebuild.
        popupListener = new RecentPopupListener(getPopupMenu(), history);
        getPopupMenu().addPopupMenuListener(popupListener);
    }

    public void attachTo(JMenu parentMenu) {
        parentMenu.add(this);

        parentMenu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(final MenuEvent evt) {
                // Rebuilding when the parent opens fills in the submenu's items before the submenu
                // itself is opened.
                popupListener.refresh();
            }

            @Override
            public void menuDeselected(final MenuEvent e) {
            }

            @Override
            public void menuCanceled(final MenuEvent e) {
            }
        });
    }
}
