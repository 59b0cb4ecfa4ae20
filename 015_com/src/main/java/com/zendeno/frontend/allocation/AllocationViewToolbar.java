package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.views.calltree.tracking.CallTreeToolbar;
import com.zendeno.frontend.views.memory.TreeActionProvider;

import javax.swing.JMenuItem;

/**
 * Popup-menu toolbar for allocation views. The owner must be an AllocationViewBase, since getOwner
 * is cast to it.
 */
public class AllocationViewToolbar extends CallTreeToolbar {

    /**
     * Set only in buildPopupMenu; setMenuItemVisible before the menu is built would throw a
     * NullPointerException.
     */
    private JMenuItem modeMenuItem;

    public AllocationViewToolbar(AllocationViewBase tle) {
        super(tle);
    }

    public void setMenuItemVisible(boolean visible) {
        modeMenuItem.setVisible(visible);
    }

    @Override
    protected void buildPopupMenu(MenuBuilder menuBuilder) {
        super.buildPopupMenu(menuBuilder);

        AllocationViewBase view = (AllocationViewBase) getOwner();
        menuBuilder.addItem(view.getAggregateButton(), MenuBuilder.GROUP_TOP);

        modeMenuItem = menuBuilder.addItem(view.getToggleAction(), MenuBuilder.GROUP_VIEW);
        // Starts with the same visibility rule as the GC toggle: hidden in LIVE mode.
        modeMenuItem.setVisible(view.getLivenessMode() != LivenessMode.LIVE);
        menuBuilder.addSeparator(MenuBuilder.GROUP_VIEW + 1);

        if (view instanceof TreeActionProvider) {
            TreeActionProvider theThis = (TreeActionProvider) view;

            menuBuilder.addItem(theThis.getTreeModeAction(), MenuBuilder.GROUP_TREE);
            menuBuilder.addItem(theThis.getTreeOptionAction(), MenuBuilder.GROUP_TREE);
            menuBuilder.addSeparator(MenuBuilder.GROUP_TREE);
        }

        menuBuilder.addItem(view.getSelectionHandler().getMenuItem(), MenuBuilder.GROUP_TREE);

        // The owning tab's mode action goes last, in its own separated group.
        menuBuilder.addSeparator(MenuBuilder.GROUP_EXTRA);
        menuBuilder.addItem(view.getMainView().getModeAction(), MenuBuilder.GROUP_EXTRA);
    }

}
