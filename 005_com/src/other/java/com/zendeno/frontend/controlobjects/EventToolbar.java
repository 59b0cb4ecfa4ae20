/*
 * Builds the menu for control object rows by adding, after the inherited selection filter items,
 * the view's tracker submenu and heap walker action when they exist, then its selection action and
 * a spacer, all at low priority.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.table.filter.SelectionFilterMenu;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerMenu;

public class EventToolbar extends SelectionFilterMenu<ProbedObject> {

    private ControlObjectsView node;

    public EventToolbar( ControlObjectsView node ) {
        super( node );
        // populateMenu reads node, so it has to be set before any menu is built.
        this.node = node;
        initMenu();
    }

    @Override
    protected void populateMenu( MenuBuilder menu ) {
        super.populateMenu( menu );
        AddToTrackerMenu trackerMenu = node.getTrackerActions();
        // The tracker menu and the heap walker action may be absent and are then left out; the
        // selection action is always added.
        if( trackerMenu != null ) {
            menu.addItem( trackerMenu.createMenu(), MenuBuilder.PRIORITY_LOW );
        }

        ShowInHeapWalkerAction heapWalkerAction = node.getHeapWalkerAction();
        if (heapWalkerAction != null) {
            menu.addAction( heapWalkerAction, MenuBuilder.PRIORITY_LOW );
        }
        menu.addAction( node.getSelectionAction(), MenuBuilder.PRIORITY_LOW );
        menu.addSpacer( MenuBuilder.PRIORITY_LOW );
    }

}
