/*
 * Cell renderer for TrackedItem values, used by the item combo in TrackedItemsPanel and by
 * AddTrackedItemDialog. It lets the search renderer set up the cell first, then shows the item's
 * name instead of toString and chooses a class or package icon by the item's type.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.session.config.ClassItem;
import com.zendeno.session.config.PackageItem;
import com.zendeno.session.config.TrackedItem;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

/**
 * Renders items for tracker selection list.
 *
 * <ul>
 *   <li>Renders class tracker items for GUI.</li>
 *   <li>Renders tracked class/package names instead of {@link TrackedItem#toString()}</li>
 * </ul>
 */
public class TrackedItemRenderer extends SearchListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object obj,
                                                  int i,
                                                  boolean flag,
                                                  boolean flag1)
    {
        // The base call comes first so the text and icon set below override what it set; the cast
        // requires every value to be a TrackedItem.
        super.getListCellRendererComponent(list, obj, i, flag, flag1);

        TrackedItem item = (TrackedItem) obj;
        setText(item.getName());

        // Other TrackedItem types get a null icon, which also clears the icon left over from the
        // previously rendered cell.
        Icon icon = null;
        if (item instanceof ClassItem) {
            icon = TreeIcons.callClassIcon;
        } else if (item instanceof PackageItem) {
            icon = TreeIcons.callPackageIcon;
        }
        setIcon(icon);

        return this;
    }
}
