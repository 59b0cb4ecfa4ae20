/*
 * Context menu that, when the display's selection mode is not NONE, adds "up to here" and "from
 * here" items and the display's clear-selection action. Clicks on those items go to the chart
 * container with the x position of the click that opened the menu, which turns it into a value
 * interval. Every other action is passed to the base menu.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public class SelectionPopupMenu extends ContextMenuBase
{
    private static final ThemedSvgIcon SELECT_UP_TO_HERE_ICON = DialogUtil.loadIcon("selection_up_to_here.svg");
    private static final ThemedSvgIcon SELECT_FROM_HERE_ICON = DialogUtil.loadIcon("selection_from_here.svg");

    private JMenuItem upToHereItem;
    private JMenuItem fromHereItem;

    public SelectionPopupMenu(Display display)
    {
        this(display, true);
    }

    /**
     * Passing false skips initMenu, leaving the call to a subclass.
     */
    protected SelectionPopupMenu(Display display, boolean initialize)
    {
        super(display);
        if (initialize) {
            initMenu();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        CellContainer chart = (CellContainer) getOwnerPanel().getContainer();
        Object source = e.getSource();
        // Sources are compared by identity. When the mode is NONE both items stay null, so a click
        // always falls through to the base class.
        if (source == upToHereItem) {
            chart.selectUpToHere(getClickX());
        }
        else if (source == fromHereItem) {
            chart.selectFromHere(getClickX());
        }
        else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder)
    {
        super.addMenuItems(menuBuilder);
        Display display = (Display) getOwnerPanel();
        // The items are rebuilt on each call, and their listeners point back to this menu.
        if (display.getSelectionMode() != Display.SelectionMode.NONE) {
            upToHereItem = new JMenuItem(FrontendMessages.getMessage("select.up.to.here.action"), SELECT_UP_TO_HERE_ICON);
            upToHereItem.addActionListener(this);
            fromHereItem = new JMenuItem(FrontendMessages.getMessage("select.from.here.action"), SELECT_FROM_HERE_ICON);
            fromHereItem.addActionListener(this);
            menuBuilder.addItem(upToHereItem, MenuBuilder.DEFAULT_PRIORITY);
            menuBuilder.addItem(fromHereItem, MenuBuilder.DEFAULT_PRIORITY);
            // The clear action and its separator get a priority 10 above the two selection items.
            menuBuilder.addAction(display.getSelectionHelper(), MenuBuilder.DEFAULT_PRIORITY + 10);
            menuBuilder.addSeparator(MenuBuilder.DEFAULT_PRIORITY + 10);
        }
    }
}
