/*
 * Draws feed rows with the tree connector icon for ordinary entries. Summary entries, null values
 * and the closed combo display (index below zero) get the blank icon. FeedModel.getElementAt sets
 * the lastItem flag and the shared TreeLineIcon reads it.
 */
package com.zendeno.frontend.i.windows;

import com.welneria.framework.gui.SizedIcon;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TreeLineListCellRenderer extends DefaultListCellRenderer
{
    boolean lastItem = false;
    private TreeLineIcon treeIcon;
    Icon blankIcon = new SizedIcon(0, 0);

    public TreeLineListCellRenderer()
    {
        super();
        treeIcon = new TreeLineIcon(this);
    }

    public void setLastItem(boolean lastItem)
    {
        this.lastItem = lastItem;
    }

    public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                  final boolean isSelected, final boolean cellHasFocus)
    {
        // With a null list the inherited setup is skipped and only the icon is updated.
        if (list != null) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (index < 0 || value == null || ((FeedEntry) value).isSummary()) setIcon(blankIcon);
        else setIcon(treeIcon);
        return this;
    }
}
