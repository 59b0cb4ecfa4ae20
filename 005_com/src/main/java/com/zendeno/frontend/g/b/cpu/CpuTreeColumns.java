/*
 * Column model for the CPU hot spot table, driven by a CpuTreeTableModel. Each accessor override
 * returns that same model through getController, so the columns work with the controller they were
 * created with. The count column is hidden when the hot spot view has no invocation counts, or for
 * event data whose thread status is not RUNNING. In that second case the count heading reads as
 * events.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.results.table.ResultsTableView;
import com.zendeno.frontend.results.table.TimeCountResultsView;

public class CpuTreeColumns extends TimeCountResultsView {
    public CpuTreeColumns(CpuTreeTableModel model) {
        super(model);
    }

    public CpuTreeTableModel getController() {
        // super is used because getCallTreeView is overridden to call this method; without super
        // the two would recurse.
        return (CpuTreeTableModel) super.getCallTreeView();
    }

    @Override
    protected boolean hidesCountColumn() {
        return !this.getController().getTree().hasInvocationCounts() || this.isRunningThread();
    }

    @Override
    protected String getCountColumnName() {
        if (this.isRunningThread()) {
            return FrontendMessages.getMessage("events.column");
        }
        return super.getCountColumnName();
    }

    private boolean isRunningThread() {
        // True only for event data with a thread status other than RUNNING; it drives both the
        // hiding of the count column and the events heading.
        return this.isEventData() && this.getController().getTree().currentThreadSelection().getThreadStatus() != CallTreeScope.RUNNING;
    }

    @Override
    public CallTreeViewBase getCallTreeView() {
        return this.getController();
    }

    @Override
    public ResultsTableView getResultsTableView() {
        return this.getController();
    }

    @Override
    public NestedTableHost getTableHost() {
        return this.getController();
    }
}
