/*
 * Holds two filter settings for a call-tree view, a list of frame locations and an aggregation
 * level, where null means unset. Each setter passes the old and new values to the memento's
 * runIfChanged together with the assignment. Before that, null is replaced by an empty list or a
 * new default AggregationLevel, so an unset value and an empty or default one are passed in the
 * same form.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.util.Collections;
import java.util.List;

public class ThreadFilter implements Cloneable {
    private List<FrameLocation> threads;

    public List<FrameLocation> getThreads() {
        return threads;
    }

    public void setThreads(List<FrameLocation> threads, ThreadTreeMemento memento) {
        memento.runIfChanged(orEmptyList(this.threads), orEmptyList(threads), () -> this.threads = threads);
    }

    private List<?> orEmptyList(List<FrameLocation> threads) {
        return threads == null ? Collections.emptyList() : threads;
    }

    public void clear(ThreadTreeMemento memento) {
        CallTreeView tree = memento.getHost();

        // The panel's filter indicator is switched off only when a thread list had been set.
        if (threads != null) {
            threads = null;

            ((ThreadFilterPanel)tree.getTreeContainer().getContent()).setFilterActive(false);
        }
        // The aggregation level is reset only for CallTreeContext hosts, and the panels refresh
        // only if a level had been set.
        if (tree instanceof CallTreeContext) {
            if (state != null) {
                state = null;

                tree.getPanelFactory().refresh();
            }
        }
    }

    public ThreadFilter copy() {
        try {
            // Object.clone is shallow, so the copy shares the same thread list and
            // AggregationLevel objects.
            return (ThreadFilter)super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private AggregationLevel state;

    public AggregationLevel getState() {
        return state;
    }

    public void setState(AggregationLevel state, ThreadTreeMemento memento) {
        memento.runIfChanged(orDefaultState(this.state), orDefaultState(state), () -> this.state = state);
        this.state = state;
    }

    private AggregationLevel orDefaultState(AggregationLevel state) {
        return state == null ? new AggregationLevel() : state;
    }
}
