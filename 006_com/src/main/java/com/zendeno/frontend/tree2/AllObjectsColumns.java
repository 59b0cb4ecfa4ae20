/*
 * Fills the popup menu for an aggregation view. After the base entries, it adds the view's
 * snapshot and live actions at high priority. It then adds two separator-delimited groups at
 * normal priority: one for the open and selection actions and one for the expand and filter
 * actions.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.d.b.f.actions.BytecodeAction;
import com.zendeno.frontend.d.b.f.actions.SourceAction;

public class AllObjectsColumns extends BaseTableView
{
    public AllObjectsColumns(AggregationView aggregationView)
    {
        this(aggregationView, true);
    }

    /**
     * Subclasses can pass false to delay initialize() until their own state is ready. The public
     * constructor always initializes at once.
     */
    protected AllObjectsColumns(AggregationView aggregationView, boolean init)
    {
        super(aggregationView);
        if (init) initialize();
    }

    @Override
    protected void populate(MenuBuilder builder)
    {
        super.populate(builder);
        // The cast gives access to the action getters that only AggregationView has.
        AggregationView aggregationView = (AggregationView)checkInitialized();
        SourceAction openAction = aggregationView.getOpenAction();
        BytecodeAction selectionAction = aggregationView.getSelectionAction();
        builder.addAction(aggregationView.getSnapshotAction(), MenuBuilder.PRIORITY_HIGH);
        // Adding 10 gives the live action a priority value distinct from the snapshot action, so
        // the builder can order the two.
        builder.addAction(aggregationView.getLiveAction(), MenuBuilder.PRIORITY_HIGH + 10);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(openAction, MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(selectionAction, MenuBuilder.PRIORITY_NORMAL);

        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(aggregationView.getExpandAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(aggregationView.getFilterAction(), MenuBuilder.PRIORITY_NORMAL);

        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
