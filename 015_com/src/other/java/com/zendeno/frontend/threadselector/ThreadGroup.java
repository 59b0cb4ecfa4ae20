/*
 * A named group of ThreadInfo objects, kept in a list sorted by thread name and then by id. An
 * index map from thread to list position is rebuilt on every sort. ALL_GROUPS is a marker object
 * for the "all" entry, shared by the model, the renderer, the chooser and the selection. Groups
 * compare and are equal by name.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.core.threads.ThreadInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGroup implements Comparable
{
	public static final Object ALL_GROUPS = new Object();

	private static ThreadComparator comparator = new ThreadComparator();

	private String name;
	private List<ThreadInfo> threads = new ArrayList<ThreadInfo>();
	/**
	 * The map is accurate only right after sortThreads. putThread appends without indexing, so new
	 * threads are found by lookup only after the next sort.
	 */
	private Map<ThreadInfo, Integer> indexByThread = new HashMap<ThreadInfo, Integer>();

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

	public List<ThreadInfo> getThreads()
	{
		return threads;
	}

	public ThreadInfo findThreadByName(String threadName)
	{
		for (ThreadInfo thread : threads)
		{
			if (thread.getThreadName().equals(threadName))
				return thread;
		}
		return null;
	}

	/**
	 * If the thread is indexed and keeps its name, it replaces the old entry in place and the old
	 * one is returned. If its name changed, the old entry is removed and the new one appended, and
	 * the old one is still returned. Otherwise the thread is appended and null is returned.
	 * Callers should sort afterwards, as the model does.
	 */
	public ThreadInfo putThread(ThreadInfo thread)
	{
		ThreadInfo previous = null;
		Integer index = indexByThread.get(thread);
		if (index != null)
		{
			previous = threads.get(index);
			if (previous.getThreadName().equals(thread.getThreadName()))
			{
				threads.set(index, thread);
				return previous;
			}
			else
				threads.remove(previous);
		}
		threads.add(thread);
		return previous;
	}

	public int compareByName(ThreadGroup other)
	{
		return name.compareTo(other.name);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ThreadGroup)
			return ((ThreadGroup) obj).name.equals(name);
		return false;
	}

	public String toString()
	{
		return name;
	}

	public void sortThreads()
	{
		indexByThread.clear();
		threads.sort(comparator);
		for (int i = 0; i < threads.size(); i++)
		{
			ThreadInfo thread = threads.get(i);
			indexByThread.put(thread, i);
		}
	}

	private static class ThreadComparator implements Comparator
	{
		public int compareThreads(ThreadInfo thread1, ThreadInfo thread2)
		{
			// Threads with equal names are ordered by thread id, so the sort order is fully
			// determined.
			int result = thread1.getThreadName().compareTo(thread2.getThreadName());
			if (result == 0)
				return Long.compare(thread1.getThreadId(), thread2.getThreadId());
			else
				return result;
		}

		public int compare(Object o1, Object o2)
		{
			return compareThreads((ThreadInfo) o1, (ThreadInfo) o2);
		}
	}

	public int compareTo(Object o)
	{
		return compareByName((ThreadGroup) o);
	}
}
