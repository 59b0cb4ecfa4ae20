/*
 * Builds the thread table's columns and visible rows for a ThreadViewContext. collectColumns puts
 * together the column list from the agent's capabilities, the dump format and flags read from the
 * context. fetchSourceRows filters the source rows against the context's thread filter. While it
 * filters, it records each thread's reported state in a weak map, and getThreadState falls back to
 * that map when a thread reports no state. A cached state is therefore only available for threads
 * that an earlier fetch saw with a non-null state.
 */
package com.zendeno.frontend.threads2;

import com.zendeno.common.viewsettings.ThreadFilterSettings;
import com.zendeno.core.session.DumpFormat;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadStateInfo;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.grid.ModelOwner;
import com.zendeno.frontend.views.threads.column.CpuTimeColumn;
import com.zendeno.frontend.threads.column.CreatingThreadColumn;
import com.zendeno.frontend.views.threads.column.StackTraceColumn;
import com.zendeno.frontend.views.threads.column.StartTimeColumn;
import com.zendeno.frontend.views.threads.column.ThreadDetailsColumn;
import com.zendeno.frontend.views.threads.column.ThreadGroupColumn;
import com.zendeno.frontend.views.threads.column.ThreadNameColumn;
import com.zendeno.frontend.views.threads.column.ThreadStateColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ThreadTableModel extends ColumnTableModel<ThreadInfo> {

    /**
     * Last non-null state seen per thread, filled only by fetchSourceRows; weak keys let an entry
     * disappear once its ThreadInfo is no longer referenced elsewhere.
     */
    private WeakHashMap<ThreadInfo, ThreadStateInfo> threadStates = new WeakHashMap<ThreadInfo, ThreadStateInfo>();

    public ThreadTableModel(ThreadViewContext owner) {
        super(owner);
    }

    @Override
    protected void collectColumns(List<ColumnDefinition<ThreadInfo>> result) {
        super.collectColumns(result);

        ThreadViewContext ctx = buildTotalText();
        result.add(new ThreadNameColumn(ctx).setKeyColumn(true));
        // The thread group column appears only when the attached agent reports support for thread
        // groups.
        if (((FrontendSession)buildTotalText().getSession()).getAttachController().getAgentCapabilities().supportsThreadGroups()) {
            result.add(new ThreadGroupColumn(ctx));
        }
        result.add(new ThreadStateColumn(ctx));
        result.add(new StartTimeColumn(ctx));

        // isStackCaptureEnabled returns the filter's show-ended flag, so this column follows that
        // setting; ThreadViewContext.onSourceChanged rebuilds the columns when the two disagree.
        if (buildTotalText().isStackCaptureEnabled()) {
            result.add(new StackTraceColumn(ctx));
        }
        if (buildTotalText().isEstimatedCpuInstrumented()) {
            result.add(new CpuTimeColumn(ctx));
        }
        // The creating-thread column is left out for JFR dumps and added for every other dump
        // format.
        if (((FrontendSession)buildTotalText().getSession()).getAttachController().getDumpFormat() != DumpFormat.JFR) {
            result.add(new CreatingThreadColumn(ctx));
        }
        result.add(new ThreadDetailsColumn(ctx).setFillWidth(true));
    }

    /**
     * Returns the owner cast to ThreadViewContext, so constructing this model with any other owner
     * type makes each call throw ClassCastException.
     */
    public ThreadViewContext buildTotalText() {
        return (ThreadViewContext)super.getOwner();
    }

    /**
     * Linear scan in current row order that returns the first row whose thread id matches, or -1
     * when none does or the table is empty.
     */
    public int indexOfThread(long id) {
        int rowCount = getRowCount();
        for (int i=0; i<rowCount; ++i) {
            if (getRow(i).getThreadId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<? extends ThreadInfo> fetchSourceRows() {
        ThreadFilterSettings tf = buildTotalText().getThreadFilter();

        boolean showRunning = tf.isShowRunnable();
        boolean showWaiting = tf.isShowWaiting();
        boolean showBlocked = tf.isShowBlocked();
        boolean showNet = tf.isShowNetIo();
        boolean showEnded = tf.isShowEnded();

        List<ThreadInfo> visibleList = new ArrayList<ThreadInfo>();
        for (ThreadInfo info : getSourceRows()) {
            // remember the last known state for threads that no longer report one
            ThreadStateInfo state = getThreadState(info);
            if (state != null) {
                threadStates.put(info, state);
            }
            // RUNNABLE counts only for live threads (end time below 0), while the WAITING, NET_IO
            // and BLOCKED terms ignore end time; for example, an ended thread with state WAITING
            // is shown when showWaiting is true even if showEnded is false.
            boolean showThread =
                    (info.getThreadEndTime() >= 0 && showEnded)
                 || (info.getThreadEndTime() < 0 && (state == ThreadStateInfo.RUNNABLE && showRunning))
                 || (state == ThreadStateInfo.WAITING && showWaiting)
                 || (state == ThreadStateInfo.NET_IO && showNet)
                 || (state == ThreadStateInfo.BLOCKED && showBlocked);
            if (showThread) {
                visibleList.add(info);
            }
        }
        return visibleList;
    }

    /**
     * May return null when the thread reports no state and no earlier fetch cached one.
     */
    public ThreadStateInfo getThreadState(ThreadInfo info) {
        ThreadStateInfo state = info.getState();
        if (state != null) {
            return state;
        }
        return threadStates.get(info);
    }

    /**
     * Tells whether the current column set contains a StackTraceColumn, which onSourceChanged
     * compares with isStackCaptureEnabled.
     */
    public boolean hasStackColumn() {
        return findColumnByClass(StackTraceColumn.class) != null;
    }

    @Override
    public String getColumnTitle() {
        return ThreadStrings.getString("threads.column");
    }

    @Override
    public ModelOwner getOwner() {
        return buildTotalText();
    }
}
