/*
 * Wraps one selector row (the all-groups marker, a thread or a group) and answers which threads it
 * covers. The constructor fixes a mode from the value's type, and every query switches on that
 * mode. In all mode, the thread and id sets are null instead of a list of threads. getFilterName
 * builds a separate key for each mode. Equality depends only on the wrapped value.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.model.ThreadInfo2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThreadSelection {

    private static final int MODE_ALL = 1;
    private static final int MODE_THREAD = 2;
    private static final int MODE_GROUP = 3;

    private int mode;
    private Object value;
    private ThreadInfo2 thread;
    private ThreadGroupNode group;

    /**
     * A value of any other type throws. A null value also reaches the last branch and throws
     * NullPointerException from getClass.
     */
    public ThreadSelection(Object value) {
        this.value = value;
        if (value == ThreadGroupNode.ALL_GROUPS) {
            mode = MODE_ALL;
        } else if (value instanceof ThreadInfo2) {
            mode = MODE_THREAD;
            thread = (ThreadInfo2) value;
        } else if (value instanceof ThreadGroupNode) {
            mode = MODE_GROUP;
            group = (ThreadGroupNode) value;
        } else {
            throw new RuntimeException("Unknown selection item: " + value.getClass().getName());
        }
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns null in all mode, so callers must handle null. A thread gives a one-element set. A
     * group gives a new set of the ids its threads have at the time of the call.
     */
    public Set getThreadIds() {
        Set threadIds;
        switch (mode) {
            case MODE_ALL:
                threadIds = null;
                break;
            case MODE_THREAD:
                threadIds = Collections.singleton(thread.getThreadId());
                break;
            case MODE_GROUP:
                threadIds = new HashSet(group.getThreadCount());
                for (Iterator it = group.getThreads().iterator(); it.hasNext();) {
                    ThreadInfo2 ti = (ThreadInfo2) it.next();
                    threadIds.add(ti.getThreadId());
                }
                break;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }

        return threadIds;
    }

    /**
     * In group mode the threads are copied into a fresh HashSet, so later changes to the group do
     * not show in the returned set.
     */
    public Set getThreads() {
        Set threads;
        switch (mode) {
            case MODE_ALL:
                threads = null;
                break;
            case MODE_THREAD:
                threads = Collections.singleton(thread);
                break;
            case MODE_GROUP:
                threads = new HashSet(group.getThreadCount());
                for (Iterator it = group.getThreads().iterator(); it.hasNext();) {
                    ThreadInfo2 ti = (ThreadInfo2) it.next();
                    threads.add(ti);
                }
                break;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }

        return threads;
    }

    /**
     * Unlike the set getters, every mode gives a non-null name.
     */
    public String getFilterName() {
        String name;
        switch (mode) {
            case MODE_ALL:
                // Key names per mode, e.g. a thread with id 5 gives "__zendeno_THREAD_5".
                name = "__zendeno_ALL_THREADS";
                break;
            case MODE_THREAD:
                name = "__zendeno_THREAD_" + thread.getThreadId();
                break;
            case MODE_GROUP:
                name = "__zendeno_THREADGROUP_" + group.getName();
                break;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }

        return name;
    }

    @Override
    public String toString() {
        switch (mode) {
            case MODE_ALL:
                return "All threads";
            case MODE_THREAD:
                return thread.toString();
            case MODE_GROUP:
                return group.getName();
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    /**
     * Two selections are equal when their values are equal, so for thread rows the result depends
     * on ThreadInfo2.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadSelection that = (ThreadSelection) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    /**
     * Whether this selection "includes" another selection.
     */
    public boolean includes(ThreadSelection selection) {
        // All mode includes any selection. A thread selection includes none, not even one for the
        // same thread. A group includes a selection only when that selection's value equals one of
        // the group's current threads by ThreadInfo2.equals.
        Object sValue = selection.value;
        switch (mode) {
            case MODE_ALL:
                return true;
            case MODE_THREAD:
                return false;
            case MODE_GROUP:
                // the other selection's thread is one of the threads of this group
                for (Iterator it = group.getThreads().iterator(); it.hasNext();) {
                    ThreadInfo2 ti = (ThreadInfo2) it.next();
                    if (ti.equals(sValue)) return true;
                }
                return false;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }
}
