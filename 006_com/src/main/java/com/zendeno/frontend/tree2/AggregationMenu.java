/*
 * Builds the context menu for a recorded-objects view. After the base entries it adds the host's
 * isPackageLevel and hot-spot actions, a liveness-mode submenu and the host's reset-GC action,
 * which is visible only when the mode is not LIVE. populate must run before onModeChanged, because
 * onModeChanged uses the submenu and menu item that populate creates.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.memory.controls.LivenessModeMenu;

import javax.swing.JMenuItem;

public class AggregationMenu extends BaseTableView
{
    private JMenuItem historyItem;
    private LivenessModeMenu modeAction;
    private RecordedObjectsView host;

    public AggregationMenu(final RecordedObjectsView host)
    {
        super(host, false);
        this.host = host;
        initialize();
    }

    public void onModeChanged(final LivenessMode mode)
    {
        // The submenu shows the new mode and the reset item is hidden for LIVE, so both stay in
        // step with the host's mode.
        modeAction.setMode(mode);

        final boolean historyVisible = mode != LivenessMode.LIVE;
        historyItem.setVisible(historyVisible);
    }

    @Override
    protected void populate(final MenuBuilder menu)
    {
        super.populate(menu);

        menu.addAction(host.isPackageLevel(), MenuBuilder.PRIORITY_HIGH);
        menu.addAction(host.getShowAllocationHotSpotsAction(), MenuBuilder.PRIORITY_HIGH);

        modeAction = new LivenessModeMenu(host.getTableModel(), host);
        modeAction.setIcon(FrontendUtil.spacerIcon);
        menu.addItem(modeAction, MenuBuilder.PRIORITY_NORMAL);

        // The returned item is kept so that onModeChanged can switch its visibility later.
        historyItem = menu.addAction(host.getResetGcAction(), MenuBuilder.PRIORITY_NORMAL);
        historyItem.setVisible(host.getMode() != LivenessMode.LIVE);

        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
