/*
 * Wraps one item picked in the thread selector (the all-threads marker, a single ThreadInfo2 or a
 * ThreadGroup) and answers questions about it according to a mode fixed once in the constructor.
 * Every accessor switches on that mode. The all mode yields null sets, the thread mode yields a
 * one-element set, and the group mode yields a fresh set read from the group's threads at call
 * time. getKey gives one string per selection, and equality depends only on the wrapped value.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.core.heap.ThreadInfo2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SelectionFilter
{
    /**
     * Mode codes are set only by the constructor; every switch below throws for any other value.
     */
    private static final int MODE_ALL = 1;
    private static final int MODE_THREAD = 2;
    private static final int MODE_GROUP = 3;

    private int mode;
    private Object value;
    private ThreadInfo2 thread;
    private ThreadGroup group;

    public SelectionFilter(Object value)
    {
        // The value is kept exactly as passed so getValue can hand it back to the combo box; the
        // marker is matched by identity before the instanceof tests run.
        this.value = value;
        if (value == ThreadGroup.ALL_THREADS_MARKER)
            mode = MODE_ALL;
        else if (value instanceof ThreadInfo2)
        {
            mode = MODE_THREAD;
            thread = (ThreadInfo2) value;
        }
        else if (value instanceof ThreadGroup)
        {
            mode = MODE_GROUP;
            group = (ThreadGroup) value;
        }
        else
            throw new RuntimeException("Unknown selection item: " + value.getClass().getName());
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * The group branch copies the ids when called, so later changes to the group are not seen in
     * the returned set.
     */
    public Set<Long> getThreadIds()
    {
        switch (mode)
        {
            case MODE_ALL:
                // Null stands for every thread, not for no threads, so callers must tell it apart
                // from an empty set.
                return null;
            case MODE_THREAD:
                return Collections.singleton(thread.getThreadId());
            case MODE_GROUP:
                Set<Long> set = new HashSet<Long>(group.getThreadCount());
                for (ThreadInfo2 threadInfo2 : group.getThreads())
                    set.add(threadInfo2.getThreadId());
                return set;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    /**
     * Same shape as getThreadIds but returns the ThreadInfo2 objects; in group mode, entries that
     * are equal under ThreadInfo2.equals collapse into one.
     */
    public Set<ThreadInfo2> getThreads()
    {
        switch (mode)
        {
            case MODE_ALL:
                return null;
            case MODE_THREAD:
                return Collections.singleton(thread);
            case MODE_GROUP:
                Set<ThreadInfo2> set = new HashSet<ThreadInfo2>(group.getThreadCount());
                for (ThreadInfo2 threadInfo2 : group.getThreads())
                    set.add(threadInfo2);
                return set;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }

    /**
     * Builds a constant prefix plus the thread id or group name. For example, a thread with id 42
     * gives "__zendeno_THREAD_42". Two groups with the same name get the same key, which matches
     * ThreadGroup.equals comparing names.
     */
    public String getKey()
    {
        switch (mode)
        {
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
    public String toString()
    {
        switch (mode)
        {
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

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;
        
        SelectionFilter that = (SelectionFilter) o;

        // Delegates to the wrapped value's equals, so filters on two distinct ThreadGroup objects
        // with one name are equal, while the marker equals only itself.
        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;

        return true;
    }

    /**
     * The all mode includes anything. A single thread includes nothing, not even itself. A group
     * includes other only when other's value equals one of its threads, so another group or the
     * marker gives false.
     */
    public boolean includes(SelectionFilter other)
    {
        Object otherValue = other.value;

        switch (mode)
        {
            case MODE_ALL:
                return true;
            case MODE_THREAD:
                return false;
            case MODE_GROUP:
                for (ThreadInfo2 info : group.getThreads())
                {
                    if (info.equals(otherValue))
                        return true;
                }
                return false;
            default:
                throw new RuntimeException("Unknown selection mode: " + mode);
        }
    }
}
