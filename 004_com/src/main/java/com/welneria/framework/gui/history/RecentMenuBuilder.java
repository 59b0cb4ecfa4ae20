/*
 * Fills a popup menu from a RecentStore: one item per recent name in store order, each wired to
 * the given listener, then a separator and a clear item carrying CLEAR_LIST_COMMAND so the
 * listener can tell it apart. An empty store gives a single disabled placeholder item.
 */
package com.welneria.framework.gui.history;

import com.welneria.framework.gui.Messages;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class RecentMenuBuilder {

    public static final String CLEAR_LIST_COMMAND = "clearList";

    public static void populate(JPopupMenu menu, ActionListener listener, RecentStore store) {
        // Rebuilds from scratch on each call, so repeated calls do not pile up items.
        menu.removeAll();
        List<String> entries = store.getRecent();
        if (entries.size() > 0) {
            for (String entry : entries) {
                // No action command is set on the item, so Swing reports its text, the recent
                // name, as the command.
                JMenuItem item = new JMenuItem(entry);
                item.addActionListener(listener);
                menu.add(item);
            }
            menu.addSeparator();
            JMenuItem clearMenu = new JMenuItem(Messages.getString("clear.list.action"));
            clearMenu.setActionCommand(CLEAR_LIST_COMMAND);
            clearMenu.addActionListener(listener);
            menu.add(clearMenu);
        } else {
            JMenuItem emptyMenu = new JMenuItem(Messages.getString("empty.menu"));
            emptyMenu.setEnabled(false);
            menu.add(emptyMenu);
        }
    }

}
