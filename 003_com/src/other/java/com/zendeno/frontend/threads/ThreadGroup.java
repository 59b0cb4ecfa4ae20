/*
 * Holds the threads of one named group as a list plus a thread-to-position map, and is compared
 * and equal by name alone. Callers add threads with addThread and then call reindex, which sorts
 * the list by thread name and id and rebuilds the map. Threads added since the last reindex have
 * no map entry, so a second addThread for one of them appends rather than replaces.
 */
package com.zendeno.frontend.threads;

import com.zendeno.core.threads.ThreadInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGroup implements Comparable
{
	/**
	 * Sentinel for the all-groups item; it is a plain Object, so instanceof ThreadGroup checks
	 * skip it.
	 */
	public static final Object NO_GROUP=new Object();

	private String name;
	private List<ThreadInfo> threads=new ArrayList<ThreadInfo>();
	private Map<ThreadInfo, Integer> indexByThread=new HashMap<ThreadInfo, Integer>();

	private static ThreadComparator threadOrder=new ThreadComparator();

	public ThreadGroup(String name)
	{
		this.name=name;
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

	public ThreadInfo findThread(String threadName)
	{
		for (ThreadInfo info: threads)
		{
			if (info.getThreadName().equals(threadName))return info;
		}
		return null;
	}

	// Replaces a known thread with the same name in place, returns the previous entry or null if it is new
	public ThreadInfo addThread(ThreadInfo info)
	{
		ThreadInfo result=null;

		// With the same name the entry is swapped in place; with a different name the old entry is
		// removed and the new one appended, and the old one is returned either way.
		Integer index=indexByThread.get(info);
		if (index!=null)
		{
			result=threads.get(index);
			if (!result.getThreadName().equals(info.getThreadName()))
			{
				threads.remove(result);
			}
			else
			{
				threads.set(index, info);
				return result;
			}
		}

		threads.add(info);
		return result;
	}

	public int compareName(ThreadGroup group)
	{
		return name.compareTo(group.name);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ThreadGroup)
		{
			ThreadGroup other=(ThreadGroup)obj;
			return other.name.equals(name);
		}
		return false;
	}

	public String toString()
	{
		return name;
	}

	public void reindex()
	{
		indexByThread.clear();
		threads.sort(threadOrder);
		for (int i=0; i<threads.size(); i++)
		{
			ThreadInfo info=threads.get(i);
			indexByThread.put(info, i);
		}
	}

	public boolean isSingleThread()
	{
		// True only when the one thread is an aggregate entry; the list model then shows no header
		// row for the group.
		return threads.size()==1 && threads.getFirst().isAggregate();
	}

	public int compareTo(Object obj)
	{
		return compareName((ThreadGroup)obj);
	}

	private static class ThreadComparator implements Comparator
	{
		public int compareThreads(ThreadInfo info1, ThreadInfo info2)
		{
			// Name first, thread id as tiebreaker: two threads named "worker" with ids 7 and 3
			// sort as 3, then 7.
			int result=info1.getThreadName().compareTo(info2.getThreadName());
			if (result==0)
			{
				return Long.compare(info1.getThreadId(), info2.getThreadId());
			}
			return result;
		}

		public int compare(Object obj1, Object obj2)
		{
			return compareThreads((ThreadInfo)obj1, (ThreadInfo)obj2);
		}
	}
}
