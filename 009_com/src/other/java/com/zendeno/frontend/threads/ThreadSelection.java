/*
 * Classifies one thread-list item (the all-threads sentinel, a single thread or a group) into a
 * mode at construction. It answers later questions by switching on that mode: which threads it
 * covers, a filter for the data layer, a lookup key and a display text. Two selections are equal
 * when they wrap equal items. Any other item makes the constructor throw.
 */
package com.zendeno.frontend.threads;

import com.zendeno.core.data.filters.ThreadFilter;
import com.zendeno.core.heap.ThreadSnapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Wrapper around the items in a {@link ThreadListModel}.
 *
 */
public class ThreadSelection {

    private static final int MODE_ALL = 1;
    private static final int MODE_THREAD = 2;
    private static final int MODE_GROUP = 3;

    /**
     * Fixed at construction. thread is set only in MODE_THREAD and group only in MODE_GROUP, and
     * both stay null for MODE_ALL.
     */
    private int mode;
    private Object selected;
    private ThreadSnapshot thread;
    private ThreadGroup group;

    public ThreadSelection(Object selected) {
        this.selected = selected;
        if (selected == ThreadGroup.ALL_THREADS) {
            mode = MODE_ALL;
        } else if (selected instanceof ThreadSnapshot) {
            mode = MODE_THREAD;
            thread = (ThreadSnapshot) selected;
        } else if (selected instanceof ThreadGroup) {
            mode = MODE_GROUP;
            group = (ThreadGroup) selected;
        } else {
            throw new IllegalStateException("Unknown selection item: "
                + selected.getClass().getName());
        }
    }

    /**
     * Convert the selection to a filter.
     *
     * @return the filter corresponding to the selection
     */
    public ThreadFilter toFilter() {
        // All threads gives a filter with no group and no ids. A group lists the ids of its
        // threads at call time, e.g. a group holding ids 4 and 9 gives its name with [4, 9].
        if (selected == ThreadGroup.ALL_THREADS) {
            return new ThreadFilter(null, null);
        } else if (thread != null) {
            return new ThreadFilter(null, Collections.singletonList(thread.getThreadId()));
        } else if (group != null) {

            List<Long> ids = group.getThreads().stream()
                .map(ThreadSnapshot::getThreadId)
                .toList();
            return new ThreadFilter(group.getName(), ids);
        } else {
            throw new IllegalStateException("Unknown selection item: "
                + selected.getClass().getName());
        }
    }

    /**
     * Return the selected item.
     *
     * @return the selection or the symbolic {@link ThreadGroup#ALL_THREADS}
     */
    public Object getSelected() {
        return selected;
    }

    /**
     * Return the selected threads.
     * @return null for all threads
     */
    public Set<ThreadSnapshot> getThreads() {
        // Null, not a set, stands for all threads. The group case copies the group's current
        // threads into a new set.
        Set<ThreadSnapshot> result;
        switch (mode) {
        case MODE_ALL:
            result = null;
            break;
        case MODE_THREAD:
            result = Collections.singleton(thread);
            break;
        case MODE_GROUP:
            result = new HashSet<ThreadSnapshot>(group.getThreads());
            break;
        default:
            throw new RuntimeException("Unknown selection mode: " + mode);
        }
        return result;
    }

    /**
     * The lookup key indicates whether all threads, a
     * <tt>ThreadSnapshot</tt> or a <tt>ThreadGroup</tt> is selected.
     *
     * @return the lookup key
     */
    public String getLookupKey() {
        // The key includes the thread id or group name, so equal targets give equal keys, e.g.
        // thread id 42 gives "__zendeno_THREAD_42".
        String result;
        switch (mode) {
        case MODE_ALL:
            result = "__zendeno_ALL_THREADS";
            break;
        case MODE_THREAD:
            result = "__zendeno_THREAD_" + thread.getThreadId();
            break;
        case MODE_GROUP:
            result = "__zendeno_THREADGROUP_" + group.getName();
            break;
        default:
            throw new RuntimeException("Unknown selection mode: " + mode);
        }
        return result;
    }

    public String toString() {
        String text;
        switch (mode) {
        case MODE_ALL:
            text = "All threads";
            break;
        case MODE_THREAD:
            text = thread.toString();
            break;
        case MODE_GROUP:
            text = group.getName();
            break;
        default:
            throw new RuntimeException("Unknown selection mode: " + mode);
        }
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ThreadSelection other = (ThreadSelection) obj;
        if (!Objects.equals(selected, other.selected))
            return false;
        return true;
    }

    /**
     * The selection covers another selection if the selection is entirely
     * enclosed by this selection.
     *
     * @param other the other selection
     * @return whether this selection covers the other
     */
    public boolean covers(ThreadSelection other) {
        // All covers everything, and a thread covers nothing, not even itself. A group covers only
        // a selection whose item is one of its threads, so it does not cover itself or another
        // group.
        boolean result;
        Object otherSelected = other.selected;
        switch (mode) {
        case MODE_ALL:
            result = true;
            break;
        case MODE_THREAD:
            result = false;
            break;
        case MODE_GROUP:
            result = false;
            for (ThreadSnapshot thread : group.getThreads()) {
                if (thread.equals(otherSelected)) {
                    result = true;
                    break;
                }
            }
            break;
        default:
            throw new RuntimeException("Unknown selection mode: " + mode);
        }
        return result;
    }

}
