/*
 * Holds one thread group's name, its list of threads, and a map from each thread to its position
 * in that list. addThread finds an existing entry through the map: it replaces the entry in place
 * when the names match, and otherwise removes it and appends the new thread. sortThreads orders
 * the list by name and then id and rewrites every position, so positions are only current right
 * after a sort. Groups compare and are equal by name alone.
 */
package com.zendeno.frontend.threads.selector;

import com.zendeno.core.model.ThreadInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadGroupNode implements Comparable {

    /**
     * A sentinel marking the "all groups" row; code compares it by identity, never by equals.
     */
    public static final Object ALL_GROUPS = new Object();
    private static ThreadComparator COMPARATOR = new ThreadComparator();

    private String name;
    private List threads = new ArrayList();
    private Map indexByThread = new HashMap();

    public ThreadGroupNode(String groupName) {
        this.name = groupName;
    }

    public String getName() {
        return name;
    }

    public int getThreadCount() {
        return threads.size();
    }

    public List getThreads() {
        return threads;
    }

    /**
     * Scans the list in order and returns the first thread whose name matches exactly
     * (case-sensitive), or null if none matches.
     */
    public ThreadInfo2 findThread(String threadName) {
        for (Iterator it = threads.iterator(); it.hasNext();) {
            ThreadInfo2 thread = (ThreadInfo2) it.next();
            if (thread.getThreadName().equals(threadName)) return thread;
        }
        return null;
    }

    /**
     * Returns the thread that was replaced or removed, or null when ti is new. For example, if the
     * map places ti at slot 2 and slot 2 holds a thread of the same name, slot 2 is overwritten
     * and the old thread is returned. With a different name, the old thread is removed, ti is
     * appended, and the old thread is still returned.
     */
    public ThreadInfo2 addThread(ThreadInfo2 ti) {
        ThreadInfo2 oldThread = null;

        /*
         * Look for the thread via our index; a thread id could be re-used
         * by a thread with another name.
         */
        Integer index = (Integer) indexByThread.get(ti);
        if (index != null) {
            /* Replace in same position */
            oldThread = (ThreadInfo2) threads.get(index.intValue());
            if (oldThread.getThreadName().equals(ti.getThreadName())) {
                threads.set(index.intValue(), ti);
                return oldThread;
            } else {
                // Removing an entry shifts the later threads down, so stored positions stay stale
                // until the next sortThreads.
                threads.remove(oldThread);
            }
        }

        threads.add(ti);
        return oldThread;
    }

    public int compareByName(ThreadGroupNode another) {
        return name.compareTo(another.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThreadGroupNode)) return false;

        ThreadGroupNode another = (ThreadGroupNode) obj;
        return another.name.equals(name);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Every thread's position is rewritten after sorting, so the map matches the new order.
     */
    public void sortThreads() {
        Collections.sort(threads, COMPARATOR);
        for (int i = 0 ; i < threads.size(); i++) {
            ThreadInfo2 thread = (ThreadInfo2) threads.get(i);
            indexByThread.put(thread, i);
        }
    }

    @Override
    public int compareTo(Object x) {
        return compareByName((ThreadGroupNode) x);
    }
}
