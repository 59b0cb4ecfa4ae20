/*
 * Popup menu for rows of the thread history, with two items that act on the selected row's thread.
 * Either item expands the CPU view's model to that thread's id and clears the owner's popup hover.
 * It then resets either the call tree chart or the usage chart, depending on which item was
 * chosen.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.statistics.ThreadStatistics;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.timing.RowPopupMenu;
import com.zendeno.frontend.ui.views.tree.ExpansionState;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class ThreadHistoryMenu extends RowPopupMenu<ThreadStatistics> implements ActionListener {

    private JMenuItem callTreeItem;
    private JMenuItem hotSpotsItem;

    public ThreadHistoryMenu(ThreadHistoryView owner) {
        super(owner);
        init();
    }

    /**
     * Creates both items here and registers this menu as their listener, so actionPerformed can
     * tell them apart by source.
     */
    @Override
    protected void buildMenu(MenuBuilder builder) {
        callTreeItem = new JMenuItem("Show Call Tree For Selected Thread");
        callTreeItem.addActionListener(this);

        hotSpotsItem = new JMenuItem("Show Hot Spots Tree For Selected Thread");
        hotSpotsItem.addActionListener(this);

        builder.addComponent(callTreeItem, MenuBuilder.PRIORITY_HIGH);
        builder.addComponent(hotSpotsItem, MenuBuilder.PRIORITY_HIGH);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Events from any other source are ignored.
        if (source != callTreeItem && source != hotSpotsItem) return;

        // Looks up the CPU view among the views of the session panel.
        CpuView cpuView = ((MainWindow) getOwner().getMainWindow()).getSessionPanel().findView(CpuView.class);
        // The expansion state is keyed by the thread id of the selected history row.
        cpuView.getCpuModel().expand(new ExpansionState(getSelectedRow().getThreadId()));

        getOwner().clearPopupHover();

        // Only the chart that belongs to the chosen item is reset.
        if (source == callTreeItem) cpuView.resetCpuChart();
        else if (source == hotSpotsItem) cpuView.resetUsageChart();
    }
}
