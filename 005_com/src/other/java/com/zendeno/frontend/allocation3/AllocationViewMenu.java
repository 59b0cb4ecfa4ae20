/*
 * Builds the context menu for allocation views from actions owned by the view. It adds the
 * heap-walker and reset-GC items, mark and unmark items for MarkView owners, the tree-node submenu
 * and the record toggle. It keeps the reset-GC item so setLivenessMode can show it only for modes
 * other than LIVE.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.allocation2.MarkView;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

import javax.swing.JMenuItem;

public class AllocationViewMenu extends ThreadTreeColumns {

    /**
     * Set in populate; setItemVisible toggles it.
     */
    private JMenuItem menuItem;

    public AllocationViewMenu(AllocationViewBase view) {
        super(view);
    }

    public void setItemVisible(boolean visible) {
        menuItem.setVisible(visible);
    }

    @Override
    protected void populate(MenuBuilder menu) {
        super.populate(menu);
        // The owner is cast to AllocationViewBase.
        final AllocationViewBase view = (AllocationViewBase) getOwner();
        menu.addAction(view.getFilterMenu(), MenuBuilder.PRIORITY_LOWEST);
        menuItem = menu.addAction(view.getToolBar(), MenuBuilder.PRIORITY_LOW);
        // Initial visibility follows the same rule as setLivenessMode: hidden only for LIVE.
        menuItem.setVisible(view.getLivenessMode() != LivenessMode.LIVE);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW + 1);

        if (view instanceof MarkView) {
            MarkView mv = (MarkView) view;
            menu.addAction(mv.getMarkAction(), MenuBuilder.PRIORITY_MEDIUM);
            menu.addAction(mv.getUnmarkAction(), MenuBuilder.PRIORITY_MEDIUM);
            menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        }
        menu.addItem(view.getDataSource3().createMenuIfNonEmpty(), MenuBuilder.PRIORITY_MEDIUM);
        menu.addSpacer(MenuBuilder.PRIORITY_HIGH);
        menu.addItem(view.getAllocationsView().getRecordToggle(), MenuBuilder.PRIORITY_HIGH);
    }
}
