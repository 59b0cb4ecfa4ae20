/*
 * Holds a named group of thread snapshots in a list, plus a map from snapshot to list position
 * that putThread uses to replace an existing entry in place. sortThreads orders the list by name,
 * then id, and rebuilds that position map, so the map matches the list only after a sort. Groups
 * compare and are equal by name alone.
 */
package com.zendeno.frontend.threads;

import com.zendeno.core.heap.ThreadSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a thread group.
 *
 */
public class ThreadGroup implements Comparable {

    /**
     * Sentinel for the all-threads entry, compared by identity; as a plain Object it never equals
     * a group or a thread.
     */
    public static final Object ALL_THREADS = new Object();

    private static ThreadNameComparator NAME_ORDER = new ThreadNameComparator();

    private String name;
    private List<ThreadSnapshot> threads = new ArrayList<ThreadSnapshot>();
    private Map<ThreadSnapshot, Integer> threadIndex = new HashMap<ThreadSnapshot, Integer>();

    public ThreadGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return threads.size();
    }

    public List<ThreadSnapshot> getThreads() {
        return threads;
    }

    public ThreadSnapshot findThread(String name) {
        for (ThreadSnapshot thread : threads) {
            if (thread.getThreadName().equals(name)) {
                return thread;
            }
        }
        return null;
    }

    /**
     * @return The previous thread.
     */
    public ThreadSnapshot putThread(ThreadSnapshot newThread) {
        ThreadSnapshot oldThread = null;
        // Looks up the position from the last sort. A hit with the same name overwrites that slot
        // and returns the old snapshot. A hit with a changed name removes the old snapshot and
        // appends the new one. A miss appends and returns null.
        Integer index = threadIndex.get(newThread);
        if (index != null) {
            oldThread = threads.get(index);
            if (!oldThread.getThreadName().equals(newThread.getThreadName())) {
                // Thread name changed
                threads.remove(oldThread);
            } else {
                threads.set(index, newThread);
                return oldThread;
            }
        }
        threads.add(newThread);
        return oldThread;
    }

    public int compareName(ThreadGroup other) {
        return name.compareTo(other.name);
    }

    public boolean equals(Object obj) {
        if (obj instanceof ThreadGroup) {
            return ((ThreadGroup) obj).name.equals(name);
        }
        return false;
    }

    public String toString() {
        return name;
    }

    public void sortThreads() {
        // Clearing first drops the positions of threads that are no longer in the list.
        threadIndex.clear();
        threads.sort(NAME_ORDER);
        for (int i = 0; i < threads.size(); i++) {
            ThreadSnapshot thread = threads.get(i);
            threadIndex.put(thread, i);
        }
    }

    /**
     * <tt>true</tt> if there is exactly one thread in the group and that thread
     * is virtual.
     *
     * @return true if this group holds a single virtual thread
     */
    public boolean hasSingleIdleThread() {
        return threads.size() == 1 && threads.getFirst().isVirtual();
    }

    /**
     * @see #compareName(ThreadGroup)
     */
    public int compareTo(Object o) {
        return compareName((ThreadGroup) o);
    }

    private static class ThreadNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareThreads((ThreadSnapshot) o1, (ThreadSnapshot) o2);
        }

        public int compareThreads(ThreadSnapshot t1, ThreadSnapshot t2) {
            int result = t1.getThreadName().compareTo(t2.getThreadName());
            if (result == 0) {
                // Equal names fall back to the id, e.g. two threads named "worker" with ids 7 and
                // 3 sort as 3, then 7.
                result = Long.compare(t1.getThreadId(), t2.getThreadId());
            }
            return result;
        }
    }

}
