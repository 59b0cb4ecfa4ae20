/*
 * Fills a popup with one item per history key, in the order keys() returns, followed by a
 * separator and a Clear List item; an empty history gives a single disabled (Empty) item instead.
 * Every enabled item shares the one listener passed in.
 */
package com.welneria.framework.gui.recent;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class RecentMenuBuilder {
    public static final String CLEAR_COMMAND = "clearList";

    public static void populate(JPopupMenu menu, ActionListener listener, RecentHistory history) {
        // Removing the old items first lets the same menu be refilled on every opening.
        menu.removeAll();
        List<String> keys = history.keys();
        if (keys.size() > 0) {
            for (String s : keys) {
                JMenuItem item = new JMenuItem(s);
                item.addActionListener(listener);
                menu.add(item);
            }
            menu.addSeparator();
            JMenuItem item = new JMenuItem("Clear List");
            item.setActionCommand(CLEAR_COMMAND);
            item.addActionListener(listener);
            menu.add(item);
        } else {
            JMenuItem item = new JMenuItem("(Empty)");
            item.setEnabled(false);
            menu.add(item);
        }
    }
}
