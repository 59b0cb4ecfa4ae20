package com.zendeno.frontend.threaddump;

import com.zendeno.core.base.AgentType;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.k.j.columns.CpuTimeColumn;
import com.zendeno.frontend.k.j.columns.CreatingThreadColumn;
import com.zendeno.frontend.k.j.columns.EndTimeColumn;
import com.zendeno.frontend.k.j.columns.GroupColumn;
import com.zendeno.frontend.k.j.columns.NameColumn;
import com.zendeno.frontend.k.j.columns.StartTimeColumn;
import com.zendeno.frontend.k.j.columns.StatusColumn;
import com.zendeno.view.settings.ThreadsMonitorViewSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Model for use in the thread monitor table.
 */
public class ThreadStatusProvider extends SortableTableModel2<ThreadRecord> {

    /**
     * Last known non-null status per thread. Weak keys keep the cache from holding on to records
     * that are no longer referenced elsewhere.
     */
    private WeakHashMap<ThreadRecord, ThreadStatus2> statusCache = new WeakHashMap<ThreadRecord, ThreadStatus2>();

    /**
     * Create a new instance.
     *
     * @param view the table view using this model
     */
    public ThreadStatusProvider(ThreadMonitorView view) {
        super(view);
    }

    @Override
    protected void createColumns(List<ColumnBase<ThreadRecord>> builder) {
        super.createColumns(builder);
        // The optional columns depend on view state. End time appears only while dead threads are
        // shown, CPU time only for estimated CPU time with instrumentation, and the creating
        // thread is omitted for JFR.
        ThreadMonitorView view = getTotalRowLabel();
        builder.add(new NameColumn(view).setFilterable(true));
        builder.add(new GroupColumn(view));
        builder.add(new StartTimeColumn(view));
        if (view.isThreadFilterEnabled()) {
            builder.add(new EndTimeColumn(view));
        }
        if (view.isEstimatedCpuInstrumented()) {
            builder.add(new CpuTimeColumn(view));
        }
        if (((FrontendContext) view.getFrontend()).getEventBus().getAgentType() != AgentType.JFR) {
            builder.add(new CreatingThreadColumn(view));
        }
        builder.add(new StatusColumn(view).setSortable(true));
    }

    /**
     * Get the table view associated with this table model.
     *
     * @return the table view that uses this model
     */
    public ThreadMonitorView getTotalRowLabel() {
        return (ThreadMonitorView) super.getView();
    }

    /**
     * Get the index of an item in this model.
     *
     * @param id ID of the {@link ThreadRecord} to find
     * @return the index of the item in this model, or -1 if there is no such item
     */
    public int indexOfThread(long id) {
        // Linear scan that returns the first row with a matching ID.
        for (int i = 0, n = getRowCount(); i < n; ++i) {
            if (getRow(i).getThreadId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<? extends ThreadRecord> getRowsSource() {
        ThreadsMonitorViewSettings filter = getTotalRowLabel().getThreadFilter();
        boolean runnable = filter.isShowRunnable();
        boolean waiting = filter.isShowWaitingOnCondition();
        boolean blocked = filter.isShowWaitingOnMonitor();
        boolean io = filter.isShowNetIo();
        boolean dead = filter.isShowDead();
        List<ThreadRecord> filtered = new ArrayList<ThreadRecord>();
        for (ThreadRecord thread : getAllRows()) {
            // Only non-null states are cached, so a thread whose status becomes null keeps its
            // last known state.
            ThreadStatus2 state = getThreadState(thread);
            if (state != null) {
                statusCache.put(thread, state);
            }
            // An end time of 0 or more marks a finished thread. RUNNABLE matches only unfinished
            // threads, while WAITING, NET_IO and BLOCKED match regardless of end time.
            if (thread.getThreadEndTime() >= 0 && dead ||
                    thread.getThreadEndTime() < 0 && state == ThreadStatus2.RUNNABLE && runnable ||
                    state == ThreadStatus2.WAITING && waiting ||
                    state == ThreadStatus2.NET_IO && io ||
                    state == ThreadStatus2.BLOCKED && blocked) {
                filtered.add(thread);
            }
        }
        return filtered;
    }

    /**
     * Return the {@link ThreadStatus2} of the thread, falling back to the last known
     * status, or null if none is known.
     *
     * @return the current state of the thread
     */
    public ThreadStatus2 getThreadState(ThreadRecord thread) {
        ThreadStatus2 status = thread.getStatus();
        if (status != null) {
            return status;
        } else {
            return statusCache.get(thread);
        }
    }

    /**
     * Test if the end time column is currently installed.
     *
     * @return true if the end time column is present
     */
    public boolean getCutoffTotalRowLabel() {
        // Compared with the dead thread filter to decide whether the columns must be reinstalled.
        return getColumnOfType(EndTimeColumn.class) != null;
    }

    @Override
    public String getColumnTitle() {
        return Messages2.getString("threads.column");
    }

    @Override
    public NestedTableHost getView() {
        return getTotalRowLabel();
    }
}
