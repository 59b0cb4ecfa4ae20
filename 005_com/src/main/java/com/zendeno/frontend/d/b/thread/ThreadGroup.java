/*
 * Holds the threads that share one group name, sorted by thread name and then by id, with a map
 * from each thread to its position in the list. putThread uses that map to replace or move a known
 * thread, but only reindex rebuilds the map, so a batch of puts must be followed by reindex before
 * positions can be relied on. Groups order and compare equal by name alone.
 */
package com.zendeno.frontend.d.b.thread;

import com.zendeno.core.model.ThreadRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of threads having the same threadGroup name.
 */
public class ThreadGroup implements Comparable {

    /**
     * Marker for the "all threads" entry; the model, renderer and selection code compare it by
     * identity.
     */
    public static final Object ALL_THREADS = new Object();

    private static ThreadComparator comparator = new ThreadComparator();

    private String name;
    private List<ThreadRecord> threads = new ArrayList<ThreadRecord>();
    /**
     * Thread-to-position map as of the last reindex; putThread reads it but never updates it.
     */
    private Map<ThreadRecord, Integer> threadIndex = new HashMap<ThreadRecord, Integer>();

    public ThreadGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return threads.size();
    }

    public List<ThreadRecord> getThreads() {
        return threads;
    }

    public ThreadRecord findThread(String name) {
        for (ThreadRecord threadRecord : threads) {
            String threadName = threadRecord.getThreadName();
            if (threadName.equals(name)) {
                return threadRecord;
            }
        }
        return null;
    }

    /**
     * A thread already in the index with the same name replaces the old entry at its position, and
     * the old one is returned. With a different name, the old entry is removed, the new one is
     * appended and the old one is still returned. An unknown thread is appended and null is
     * returned, which ThreadListModel counts as a new element.
     */
    public ThreadRecord putThread(ThreadRecord thread) {
        ThreadRecord prev = null;
        Integer oldIndex = threadIndex.get(thread);
        if (oldIndex != null) {
            ThreadRecord t = threads.get(oldIndex);
            if (t.getThreadName().equals(thread.getThreadName())) {
                threads.set(oldIndex, thread);
                return t;
            } else {
                prev = t;
                threads.remove(t);
            }
        }
        threads.add(thread);
        return prev;
    }

    public int compareGroupName(ThreadGroup that) {
        return name.compareTo(that.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ThreadGroup) {
            ThreadGroup threadGroup = (ThreadGroup) obj;
            return threadGroup.name.equals(name);
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Sorts with the shared comparator, then records each thread's new position, e.g. names
     * "b","a" become "a" at 0 and "b" at 1.
     */
    public void reindex() {
        threadIndex.clear();
        Collections.sort(threads, comparator);
        int n = threads.size();
        for (int i = 0; i < n; i++) {
            ThreadRecord thread = threads.get(i);
            threadIndex.put(thread, i);
        }
    }

    /**
     * Returns whether the group contains nothing but a single virtual thread.
     */
    public boolean hasSingleIdleThread() {
        return threads.size() == 1 && threads.get(0).isVirtual();
    }

    @Override
    public int compareTo(Object o) {
        return compareGroupName((ThreadGroup) o);
    }

    private static class ThreadComparator implements Comparator {

        /**
         * Orders by name and breaks ties by id: two threads named "main" with ids 5 and 2 sort
         * with id 2 first.
         */
        public int compareThreads(ThreadRecord t1, ThreadRecord t2) {
            int c = t1.getThreadName().compareTo(t2.getThreadName());
            if (c == 0) {
                return Long.compare(t1.getThreadId(), t2.getThreadId());
            } else {
                return c;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareThreads((ThreadRecord) o1, (ThreadRecord) o2);
        }
    }
}
