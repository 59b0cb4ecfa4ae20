/*
 * The class table model bound to a ClassListView. It routes its model, table panel and result view
 * to that view and reports rows as not aggregated. The tree flag chooses between package grouping
 * and a flat list.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.result.table.BaseTablePanel;
import com.zendeno.frontend.result.table.ResultView;

public class TreeHistogramView extends ObjectTableModel
{
    public TreeHistogramView(ClassListView model, boolean tree)
    {
        super(model, tree);
    }

    public ClassListView getObjectsView()
    {
        return (ClassListView) super.getModel();
    }

    @Override
    protected boolean isAggregated()
    {
        return false;
    }

    @Override
    public AbstractObjectListView getModel()
    {
        return getObjectsView();
    }

    @Override
    public BaseTablePanel getTablePanel()
    {
        return getObjectsView();
    }

    @Override
    public ResultView getResultView()
    {
        return getObjectsView();
    }
}
