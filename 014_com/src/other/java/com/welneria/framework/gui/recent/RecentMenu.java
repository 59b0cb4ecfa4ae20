/*
 * A submenu that lists recent history entries. Its popup is rebuilt by a HistoryPopupListener when
 * shown, and attachTo also rebuilds it whenever the parent menu is selected, so the items are
 * current before the submenu opens.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.SwingLafUtils;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class RecentMenu extends JMenu {
    private final HistoryPopupListener listener;

    public RecentMenu(String title, RecentHistory history) {
        setText(title);
        setIcon(SwingLafUtils.emptyIcon);

        listener = new HistoryPopupListener(getPopupMenu(), history);
        getPopupMenu().addPopupMenuListener(listener);
    }

    public void attachTo(JMenu menu) {
        menu.add(this);
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                listener.rebuild();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }
}
