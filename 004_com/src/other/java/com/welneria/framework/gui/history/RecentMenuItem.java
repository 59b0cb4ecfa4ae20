/*
 * Submenu item listing recent names from a RecentStore. Its popup is rebuilt when about to show.
 * attachTo also rebuilds it whenever the parent menu is selected, so the submenu's content is
 * current before it opens.
 */
package com.welneria.framework.gui.history;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.PopupMenuItem;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class RecentMenuItem extends PopupMenuItem {

    private final RecentPopupListener listener;

    public RecentMenuItem(String text, RecentStore store) {
        super(text);
        // The placeholder icon keeps the text aligned with sibling items that have icons.
        setIcon(GuiUtils.ICON_PLACEHOLDER);
        listener = new RecentPopupListener(getPopupMenu(), store);
        getPopupMenu().addPopupMenuListener(listener);
    }

    public void attachTo(JMenu menu) {
        menu.add(this);
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                listener.refresh();
            }
            @Override
            public void menuDeselected(MenuEvent e) {}
            @Override
            public void menuCanceled(MenuEvent e) {}
        });
    }

}
