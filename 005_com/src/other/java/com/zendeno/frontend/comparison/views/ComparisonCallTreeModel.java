/*
 * Row model for the hot spot comparison table. It labels its value column as events and drops rows
 * whose key the current probe filter rejects.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.agent.probe.filter.ProbeFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.results.table.TimeCountResultsView;
import com.zendeno.frontend.calltree.legend.FilterConverter;

import java.util.List;

public class ComparisonCallTreeModel extends TimeCountResultsView
{
    private ProbeFilter probeFilter;

    public ComparisonCallTreeModel(ComparisonCallTreeView callTreeView)
    {
        super(callTreeView);
    }

    @Override
    public List<? extends DiffView> getRows()
    {
        // Rebuilt from the view's table filter on each getRows call before the base class runs, so
        // any acceptRow calls made inside the base getRows see the current filter.
        probeFilter = FilterConverter.convert(getView().getTableFilter()).getProbeFilter();
        return super.getRows();
    }

    @Override
    protected boolean acceptRow(DiffView diffView)
    {
        return probeFilter.accepts(diffView.getKey());
    }

    @Override
    protected String getValueColumnName()
    {
        return FrontendMessages.getString("events.column");
    }
}
