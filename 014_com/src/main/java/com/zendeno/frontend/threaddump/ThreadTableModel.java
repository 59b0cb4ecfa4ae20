/*
 * Holds ThreadInfo2 rows for ThreadStackPanel and chooses its columns from that panel's settings
 * each time the columns are defined. filterRows keeps a thread only if its current state, derived
 * by stateOf, is enabled in the panel's thread filter. stateOf reads the newest entry of a live
 * thread's state history and falls back to a weakly keyed cache of the last known state when that
 * history is empty. findRowByThreadId lets the panel find a selected thread again after the rows
 * are replaced.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;
import com.zendeno.core.recording.TimeType;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views2.threaddump.columns.CpuEstimateColumn;
import com.zendeno.frontend.views2.threaddump.columns.GroupColumn;
import com.zendeno.frontend.views2.threaddump.columns.IdColumn;
import com.zendeno.frontend.views2.threaddump.columns.NameColumn;
import com.zendeno.frontend.views2.threaddump.columns.StackColumn;
import com.zendeno.frontend.views2.threaddump.columns.StateColumn;
import com.zendeno.frontend.views2.threaddump.columns.TimeColumn;
import com.zendeno.view.ThreadsMonitorSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class ThreadTableModel extends SortableTableModel {

    // Last known state of threads whose state history is empty
    private WeakHashMap<ThreadInfo2, ThreadState> stateCache = new WeakHashMap<>();

    public ThreadTableModel(ThreadStackPanel owner) {
        super(owner);
    }

    protected ThreadInfo2 toThread(Object obj) {
        return (ThreadInfo2) obj;
    }

    @Override
    protected void defineColumns(List defs) {
        super.defineColumns(defs);
        ThreadStackPanel owner = getPanel();
        // The name column is fixed, and the group column further down is added hidden.
        defs.add(new NameColumn(owner).setFixed(true));
        defs.add(new TimeColumn(owner));
        defs.add(new StateColumn(owner));
        // StackColumn is present exactly when isCpuStackEnabled is true at definition time, which
        // is what hasHistoryColumn later checks.
        if (getPanel().isCpuStackEnabled()) {
            defs.add(new StackColumn(owner));
        }
        if (getPanel().getCpuRecordingMode() == TimeType.ESTIMATED_CPU) {
            defs.add(new CpuEstimateColumn(owner));
        }
        defs.add(new IdColumn(owner));
        defs.add(new GroupColumn(owner).setHidden(true));
    }

    public ThreadStackPanel getPanel() {
        return (ThreadStackPanel) super.getOwner();
    }

    public int findRowByThreadId(long id) {
        // Linear scan of the current rows that returns the first row whose id matches, or -1 if
        // none does.
        int count = getRowCount();
        for (int i = 0; i < count; i++) {
            if (((ThreadInfo2) getRowValue(i)).getThreadId() == id) return i;
        }
        return -1;
    }

    @Override
    protected ArrayList filterRows(ArrayList rows) {
        ThreadsMonitorSettings filter = getPanel().getThreadFilter();
        // The filter flags are read once per call instead of once per row.
        boolean runnable = filter.isShowRunnable(), waiting = filter.isShowWaiting(), blocked = filter.isShowBlocked(),
            netIo = filter.isShowNetIo(), dead = filter.isShowDead();

        ArrayList result = new ArrayList();
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            ThreadInfo2 thread = (ThreadInfo2) it.next();
            ThreadState state = stateOf(thread);
            // Only non-null states are stored, so a live thread's cached state always follows its
            // newest recorded history entry.
            if (state != null) stateCache.put(thread, state);
            // An ended thread (end time >= 0) passes on the dead flag alone, while RUNNABLE also
            // requires that the thread is still alive. A live thread with no known state matches
            // no branch and is dropped. Example: end time -1 with last state WAITING is kept only
            // if waiting is enabled.
            if ((thread.getThreadEndTime() >= 0 && dead) ||
                (thread.getThreadEndTime() < 0 && state == ThreadState.RUNNABLE && runnable) ||
                state == ThreadState.WAITING && waiting ||
                state == ThreadState.NET_IO && netIo ||
                state == ThreadState.BLOCKED && blocked) {

                result.add(thread);
            }
        }
        return result;
    }

    public ThreadState stateOf(ThreadInfo2 thread) {
        // A negative end time marks a live thread; any value of 0 or more, 0 included, yields
        // DEAD.
        if (thread.getThreadEndTime() < 0) {
            byte[] history = thread.getStates();
            if (history.length > 0) {
                // The last byte of the history array is taken as the current state.
                return ThreadState.fromId(history[history.length - 1]);
            }
            // May be null if no state was ever cached for this thread.
            return stateCache.get(thread);
        } else {
            return ThreadState.DEAD;
        }
    }

    public boolean hasHistoryColumn() {
        // findColumn returns null when StackColumn is absent.
        return findColumn(StackColumn.class) != null;
    }

    @Override
    public TableView getOwner() {
        return getPanel();
    }

    @Override
    protected Object toRowObject(Object row) {
        return toThread(row);
    }
}
