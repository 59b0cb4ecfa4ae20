/*
 * Acts as the table model behind the thread table. It builds the column list from view settings
 * and session state, casts raw rows to ThreadInfo2, and drops rows whose current state is hidden
 * by the view's show-flags. getThreadState finds a thread's current state from its end time and
 * state history, and falls back to the last state that filter stored in a weak map.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.backend.options.ThreadViewSettings;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.config.profiling.CpuTimeMeasurement;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableBase;
import com.zendeno.frontend.threads.columns.CpuTimeColumn;
import com.zendeno.frontend.threads.columns.CreatingThreadColumn;
import com.zendeno.frontend.threads.columns.EndTimeColumn;
import com.zendeno.frontend.threads.columns.GroupColumn;
import com.zendeno.frontend.threads.columns.NameColumn;
import com.zendeno.frontend.threads.columns.StartTimeColumn;
import com.zendeno.frontend.threads.columns.StatusColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ThreadStatusResolver extends Renderer {
    /**
     * Last non-null state seen in filter, per thread; weak keys let entries go once a ThreadInfo2
     * is no longer referenced elsewhere.
     */
    private WeakHashMap<ThreadInfo2, ThreadStatus2> threadStates = new WeakHashMap<>();

    public ThreadStatusResolver(ThreadTableView threadTableView) {
        super(threadTableView);
    }

    protected ThreadInfo2 toThread(Object object) {
        return (ThreadInfo2)object;
    }

    @Override
    protected void addColumns(List list) {
        super.addColumns(list);
        ThreadTableView threadTableView = this.getThreadView();
        list.add(new NameColumn(threadTableView).setPrimary(true));
        list.add(new GroupColumn(threadTableView));
        list.add(new StartTimeColumn(threadTableView));
        // isCpuRecordingEnabled reflects the show-dead setting, and hasCpuColumn checks for
        // EndTimeColumn, so ThreadTableView.updateColumns can spot when this choice is out of
        // date.
        if (this.getThreadView().isCpuRecordingEnabled()) {
            list.add(new EndTimeColumn(threadTableView));
        }
        // The CPU time column is added only in estimated-CPU mode, which is also the default when
        // no session config exists.
        if (this.getThreadView().getRecordingMode() == CpuTimeMeasurement.ESTIMATED_CPU) {
            list.add(new CpuTimeColumn(threadTableView));
        }
        // JFR snapshots get no creating-thread column.
        if (((MainWindow)this.getThreadView().getParentFrame()).getSession().getSnapshotFormat() != SnapshotFormat.JFR) {
            list.add(new CreatingThreadColumn(threadTableView));
        }
        // The status column goes last and takes up the remaining table width.
        list.add(new StatusColumn(threadTableView).setFillRemaining(true));
    }

    public ThreadTableView getThreadView() {
        return (ThreadTableView)super.getTableView();
    }

    /**
     * Linear scan over the current rows; returns -1 if no row has that id. refreshSelection uses
     * it to find a thread again after the rows are replaced.
     */
    public int indexOfThread(long threadId) {
        int rowCount = this.getRowCount();
        int row = 0;
        while (row < rowCount) {
            if (((ThreadInfo2)this.getRow(row)).getThreadId() == threadId) {
                return row;
            }
            ++row;
        }
        return -1;
    }

    @Override
    protected ArrayList filter(ArrayList list) {
        ThreadViewSettings settings = this.getThreadView().getColumnSettings();
        boolean showRunnable = settings.isShowRunnable();
        boolean showWaiting = settings.isShowWaiting();
        boolean showBlocked = settings.isShowBlocked();
        boolean showNetIo = settings.isShowNetIo();
        boolean showDead = settings.isShowDead();
        ArrayList result = new ArrayList<>();
        for (ThreadInfo2 threadInfo : (ArrayList<ThreadInfo2>)list) {
            ThreadStatus2 threadStatus = this.getThreadState(threadInfo);
            // Remember the last known state for threads without recorded states
            if (threadStatus != null) {
                this.threadStates.put(threadInfo, threadStatus);
            }
            // An ended thread passes only through showDead, and runnable threads must also be
            // alive. Waiting, net I/O and blocked skip the end-time check, yet an ended thread
            // always resolves to DEAD, so it cannot match them. A null state matches no flag, so
            // its row is dropped.
            if (threadInfo.getThreadEndTime() >= 0L && showDead || threadInfo.getThreadEndTime() < 0L && threadStatus == ThreadStatus2.RUNNABLE && showRunnable
                    || threadStatus == ThreadStatus2.WAITING && showWaiting || threadStatus == ThreadStatus2.NET_IO && showNetIo || threadStatus == ThreadStatus2.BLOCKED && showBlocked) {
                result.add(threadInfo);
            }
        }
        return result;
    }

    /**
     * The order matters: an alive thread with history uses its last code, for example history
     * codes ending in WAITING give WAITING. Any ended thread gives DEAD. An alive thread with
     * empty history gets the cached state, which may be null.
     */
    public ThreadStatus2 getThreadState(ThreadInfo2 threadInfo) {
        byte[] states;
        // The history array is fetched only when the end time is negative, because &&
        // short-circuits.
        if (threadInfo.getThreadEndTime() < 0 && (states = threadInfo.getStateHistory()).length > 0) {
            return ThreadStatus2.fromCode(states[states.length - 1]);
        }
        if (threadInfo.getThreadEndTime() >= 0) {
            return ThreadStatus2.DEAD;
        }
        return this.threadStates.get(threadInfo);
    }

    public boolean hasCpuColumn() {
        return this.getColumn(EndTimeColumn.class) != null;
    }

    @Override
    public TableBase getTableView() {
        return this.getThreadView();
    }

    @Override
    protected Object convertRow(Object object) {
        return this.toThread(object);
    }
}
