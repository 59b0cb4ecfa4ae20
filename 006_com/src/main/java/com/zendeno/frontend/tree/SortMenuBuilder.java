/*
 * Builds a view's popup menu from its owner's actions in priority groups. The groups are: primary,
 * secondary and output-file items; settings store and load when node options are used; a Sort
 * submenu of radio items; toolbar actions; the session's extra action; and, last, the owner's
 * general actions. The radio items share a ButtonGroup that updateSortSelection hands back to the
 * owner, which selects the item for the current sort column.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseMenu;
import com.zendeno.frontend.view.actions.SortOrderAction;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class SortMenuBuilder extends BaseMenu
{
    private AbstractTreeView owner;
    /**
     * Recreated on each populate call and null before the first one.
     */
    private ButtonGroup sortGroup;

    public SortMenuBuilder(AbstractTreeView owner)
    {
        this(owner, true);
    }

    protected SortMenuBuilder(AbstractTreeView owner, boolean showMenu)
    {
        this.owner = owner;

        // With showMenu false, initialize is skipped and the menu is not built at construction.
        if (showMenu)
            initialize();
    }

    public void updateSortSelection()
    {
        owner.findSortOrderAction(sortGroup);
    }

    @Override
    protected void populate(MenuBuilder builder)
    {
        if (showPrimaryItems())
        {
            builder.addAction(owner.getPrimaryMenuItems(), MenuBuilder.PRIORITY_NORMAL);
            builder.addAction(owner.getSecondaryMenuItems(), MenuBuilder.PRIORITY_NORMAL);

            builder.addAction(owner.chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }

        if (owner.usesNodeOptions())
        {
            builder.addAction(owner.storeSettings(), MenuBuilder.PRIORITY_NORMAL);
            builder.addAction(owner.loadSettings(), MenuBuilder.PRIORITY_NORMAL);
            builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }

        sortGroup = new ButtonGroup();
        SortOrderAction[] sortActions = owner.getSortActions();
        // Null sort actions leave out the submenu, but the empty group is still kept.
        if (sortActions != null)
        {
            JMenu sortMenu = new KeyBindings("Sort " + owner.getSortLabel());
            sortMenu.setIcon(FrontendUtil.spacerIcon);
            for (SortOrderAction sortAction : sortActions)
            {
                JRadioButtonMenuItem radioMenuItem = new JRadioButtonMenuItem(sortAction);
                sortMenu.add(radioMenuItem);
                sortGroup.add(radioMenuItem);
            }

            builder.addItem(sortMenu, MenuBuilder.PRIORITY_LOW);
        }

        builder.addAction(owner.getToolbarActions(), MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.addAction(owner.getSession().getExtraAction(), MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LAST);
        builder.addAction(owner.getActions(), MenuBuilder.PRIORITY_LAST);
    }

    protected boolean showPrimaryItems()
    {
        // Override to false to drop the first group and its separator.
        return true;
    }

    protected AbstractTreeView getOwner()
    {
        return owner;
    }
}
