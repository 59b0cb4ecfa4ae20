/*
 * Popup menu that clears the tooltip of every item added through either add overload, so items
 * built from actions show no tooltip.
 */
package com.app.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ContextMenu extends JPopupMenu
{
    public JMenuItem add(JMenuItem item)
    {
        super.add(item);
        // Cleared after super.add so the tooltip does not show when hovering over the menu entry.
        item.setToolTipText(null);
        return item;
    }

    public JMenuItem add(Action action)
    {
        JMenuItem item = super.add(action);
        item.setToolTipText(null);
        return item;
    }
}
