/*
 * Wraps one item chosen in the thread chooser: the all-threads marker, a single thread or a group.
 * The constructor fixes its mode once, and the other methods switch on that mode. The selection
 * turns the choice into a thread set, a string key, a display label and an inclusion test. Two
 * selections are equal when they wrap equal values.
 */
package com.zendeno.frontend.d.b.thread;

import com.zendeno.core.model.ThreadRecord;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ThreadSelection {
    private static final int MODE_ALL = 1;
    private static final int MODE_THREAD = 2;
    private static final int MODE_GROUP = 3;

    private int mode;
    private Object value;
    private ThreadRecord thread;
    private ThreadGroup group;

    /**
     * Any other item type throws; a null item ends in a NullPointerException while the message is
     * built.
     */
    public ThreadSelection(Object selType) {
        value = selType;
        if (value == ThreadGroup.ALL_THREADS) {
            mode = MODE_ALL;
        } else if (value instanceof ThreadRecord) {
            mode = MODE_THREAD;
            thread = (ThreadRecord) value;
        } else if (value instanceof ThreadGroup) {
            mode = MODE_GROUP;
            group = (ThreadGroup) value;
        } else {
            throw new RuntimeException("Unknown selection item: " + selType.getClass().getName());
        }
    }

    public Object getValue() {
        return value;
    }

    public Set<ThreadRecord> getThreads() {
        switch (mode) {
            case MODE_ALL:
                // Null instead of a set stands for every thread, so callers must check for it
                // before iterating.
                return null;
            case MODE_GROUP:
                // return a copy of the group's thread list
                return new HashSet<ThreadRecord>(group.getThreads());
            case MODE_THREAD:
                // A one-element set that cannot be modified.
                return Collections.singleton(thread);
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    /**
     * @return a unique key representing the selection.
     */
    public String getKey() {
        // Threads are keyed by id and groups by name, so two threads with the same name still get
        // distinct keys.
        switch (mode) {
            case MODE_ALL:
                return "__zendeno_ALL_THREADS";
            case MODE_THREAD:
                return "__zendeno_THREAD_" + thread.getThreadId();
            case MODE_GROUP:
                return "__zendeno_THREADGROUP_" + group.getName();
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case MODE_GROUP:
                return group.getName();
            case MODE_ALL:
                return "All threads";
            case MODE_THREAD:
                return thread.toString();
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ThreadSelection that = (ThreadSelection) o;

        if (value != null ? !value.equals(that.value) : that.value != null) {
            return false;
        }

        return true;
    }

    /**
     * Checks if this selection includes the other one. It is true if this selection
     * covers all threads, or if it represents a group containing the thread of the other selection.
     */
    public boolean includes(ThreadSelection that) {
        // A thread selection includes nothing, not even an equal one. A group includes the other
        // selection only when one of its threads equals that selection's value.
        Object otherValue = that.value;

        switch (mode) {
            case MODE_ALL:
                return true;
            case MODE_THREAD:
                return false;
            case MODE_GROUP:
                for (ThreadRecord thread : group.getThreads()) {
                    if (thread.equals(otherValue)) {
                        return true;
                    }
                }
                break;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
        return false;
    }
}
