/*
 * Detail table for the control objects view whose context menu adds, after the inherited items, an
 * optional tracker action, the owner's select action and a separator.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.probe.tracker.actions.AddSelectionToTrackerMenu;
import com.zendeno.frontend.window.components.table.DetailTableView;

public class ControlObjectsDetailTable extends DetailTableView
{
    private ControlObjectsView owner;

    public ControlObjectsDetailTable(ControlObjectsView objectsController)
    {
        super(objectsController);
        this.owner = objectsController;
        // Called only after owner is assigned, so anything reached from initialize that reads
        // owner already sees it.
        initialize();
    }

    @Override
    protected void addMenuItems(MenuBuilder menu)
    {
        super.addMenuItems(menu);

        AddSelectionToTrackerMenu eventTrackerMenu = owner.getEventChartPanel();
        // The tracker menu may be absent; then the menu gets only the select action and the
        // separator.
        if (eventTrackerMenu != null)
            menu.addAction(eventTrackerMenu.getAction(), MenuBuilder.PRIORITY_NORMAL);

        menu.addAction(owner.getSelectAction(), MenuBuilder.PRIORITY_NORMAL);
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
