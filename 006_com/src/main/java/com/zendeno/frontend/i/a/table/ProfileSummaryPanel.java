/*
 * Table view over a BaseStatsView whose context menu gains the view's action. Both constructors
 * call initialize once the superclass is built.
 */
package com.zendeno.frontend.i.a.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.d.b.panels.actions.CalculateAction;
import com.zendeno.frontend.history.table.BaseTableView;

/**
 * A table view that adds the action of its stats view to the context menu.
 */
public class ProfileSummaryPanel extends BaseTableView
{
    public ProfileSummaryPanel(BaseStatsView treeView)
    {
        super(treeView);
        initialize();
    }

    public ProfileSummaryPanel(BaseStatsView treeView, boolean hiddenSplit)
    {
        super(treeView, hiddenSplit);
        initialize();
    }

    @Override
    protected void populate(MenuBuilder builder)
    {
        super.populate(builder);
        CalculateAction item =
            ((BaseStatsView) checkInitialized()).storeSettings();
        // The stats view may supply no action; only a non-null action gets a low-priority
        // separator and entry after the inherited items.
        if (item != null) {
            builder.addSeparator(MenuBuilder.PRIORITY_LOW);
            builder.addAction(item, MenuBuilder.PRIORITY_LOW);
        }
    }
}
