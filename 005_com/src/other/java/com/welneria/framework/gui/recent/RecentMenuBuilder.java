/*
 * Rebuilds a popup menu from a RecentHistory. It adds one item per entry in list order, then a
 * separator and a clear item, or a single disabled placeholder when the history is empty.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.Messages2;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class RecentMenuBuilder {

    public static final String CLEAR_LIST_COMMAND = "clearList";

    public static void populate(JPopupMenu menu, ActionListener listener, RecentHistory history) {
        // Everything is removed first, so rebuilding on every show never stacks duplicate items.
        menu.removeAll();
        List<String> entries = history.getItems();
        if (entries.size() > 0) {
            for (String entry : entries) {
                JMenuItem mi = new JMenuItem(entry);
                mi.addActionListener(listener);
                menu.add(mi);
            }
            menu.addSeparator();
            JMenuItem clearMI = new JMenuItem(Messages2.getString("clear.list.action"));
            // One listener serves every item, so this command is how it recognises the clear item.
            clearMI.setActionCommand(CLEAR_LIST_COMMAND);
            clearMI.addActionListener(listener);
            menu.add(clearMI);
        } else {
            JMenuItem emptyMI = new JMenuItem(Messages2.getString("empty.menu"));
            emptyMI.setEnabled(false);
            menu.add(emptyMI);
        }
    }
};
