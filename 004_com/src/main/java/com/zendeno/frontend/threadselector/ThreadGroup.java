/*
 * Named bucket of ThreadInfo2 entries for the selector model, kept sorted by thread name and then
 * by id. replaceThread uses an index map to swap an equal entry in place, but that map is only
 * correct right after reindex, which re-sorts the list and rebuilds the map. Callers therefore run
 * reindex after a batch of replacements or removals. Groups are equal and ordered by name alone.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.core.heap.ThreadInfo2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGroup implements Comparable
{
    /**
     * Sentinel for "all threads"; other classes compare against it by identity.
     */
    public static final Object ALL_THREADS_MARKER = new Object();

    private static ThreadComparator COMPARATOR = new ThreadComparator();

    private String name;
    private List<ThreadInfo2> threads = new ArrayList<ThreadInfo2>();
    /**
     * Each thread's list position as of the last reindex; lookups rely on ThreadInfo2 equals and
     * hashCode.
     */
    private Map<ThreadInfo2, Integer> threadIndex = new HashMap<ThreadInfo2, Integer>();

    public ThreadGroup(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int getThreadCount()
    {
        return threads.size();
    }

    public List<ThreadInfo2> getThreads()
    {
        // Returns the live list; ThreadListModel.rebuild removes entries through its iterator.
        return threads;
    }

    public ThreadInfo2 findThread(String name)
    {
        // Linear scan returning the first exact name match, or null.
        for (ThreadInfo2 key : threads)
        {
            if (key.getThreadName().equals(name))
                return key;
        }
        return null;
    }

    public ThreadInfo2 replaceThread(ThreadInfo2 newInfo)
    {
        ThreadInfo2 result = null;

        // Returns the replaced entry or null. When the stored entry's name differs, it is removed
        // and the new one is appended at the end, still returning the old entry. Either way,
        // positions are stale until reindex.
        Integer index = threadIndex.get(newInfo);
        if (index != null)
        {
            result = threads.get(index);
            if (result.getThreadName().equals(newInfo.getThreadName()))
            {
                threads.set(index, newInfo);
                return result;
            }
            threads.remove(result);
        }
        threads.add(newInfo);
        return result;
    }

    public int compareByName(ThreadGroup other)
    {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ThreadGroup)
            return ((ThreadGroup) other).name.equals(name);
        else
            return false;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public void reindex()
    {
        threadIndex.clear();
        // Sorts and then renumbers. For example, b#1, a#7, a#3 becomes a#3, a#7, b#1 with indices
        // 0, 1, 2.
        threads.sort(COMPARATOR);
        for (int i=0; i<threads.size(); i++)
        {
            ThreadInfo2 info = threads.get(i);
            threadIndex.put(info, i);
        }
    }

    @Override
    public int compareTo(Object o)
    {
        // Only ThreadGroup arguments are accepted; anything else fails the cast.
        return compareByName((ThreadGroup) o);
    }

    private static class ThreadComparator implements Comparator
    {
        public int compareThreads(ThreadInfo2 o1, ThreadInfo2 o2)
        {
            int textComparison = o1.getThreadName().compareTo(o2.getThreadName());
            if (textComparison == 0)
                return Long.compare(o1.getThreadId(), o2.getThreadId());
            else
                return textComparison;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareThreads((ThreadInfo2) o1, (ThreadInfo2) o2);
        }
    }
}
