/*
 * Builds the toolbar popup menu for an allocation view from the owning view's actions, following
 * the order that AllocationViewBase.buildMenu uses, and adds the controller's mode action at low
 * priority. It keeps the liveness menu item so that the view's setLivenessMode can show or hide it
 * later.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.views.calltree.tracking.CallTreeToolbar;
import com.zendeno.frontend.views.memory.TreeActionProvider;

import javax.swing.JMenuItem;

public class AllocationViewToolbar extends CallTreeToolbar {

    private JMenuItem modeMenuItem;

    public AllocationViewToolbar(AllocationViewBase tle) {
        super(tle);
    }

    public void setMenuItemVisible(boolean visible) {
        // buildPopupMenu must have run first, because modeMenuItem is assigned only there.
        modeMenuItem.setVisible(visible);
    }

    @Override
    protected void buildPopupMenu(MenuBuilder menuBuilder) {
        super.buildPopupMenu(menuBuilder);

        AllocationViewBase view = (AllocationViewBase) getOwner();
        menuBuilder.addItem(view.getAggregateButton(), MenuBuilder.PRIORITY_TOP);

        modeMenuItem = menuBuilder.addAction(view.getToggleAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        // Initial visibility follows the current mode, and later changes come through
        // setMenuItemVisible.
        modeMenuItem.setVisible(view.getLivenessMode() != LivenessMode.LIVE);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50 + 1);

        if (view instanceof TreeActionProvider) {
            TreeActionProvider theThis = (TreeActionProvider) view;

            menuBuilder.addAction(theThis.getTreeModeAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            menuBuilder.addAction(theThis.getTreeOptionAction(), MenuBuilder.PRIORITY_NORMAL + 80);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
        }

        // Unlike the view's own menu, the selection item shares the +80 priority with the tree
        // actions.
        menuBuilder.addItem(view.getSelectionHandler().getMenuItem(), MenuBuilder.PRIORITY_NORMAL + 80);

        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW + 20);
        menuBuilder.addAction(view.getMainView().getModeAction(), MenuBuilder.PRIORITY_LOW + 20);
    }

}
