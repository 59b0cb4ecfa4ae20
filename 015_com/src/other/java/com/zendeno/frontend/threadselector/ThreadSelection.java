/*
 * Wraps one chooser item (the "all" marker, a thread or a group) and reports which threads it
 * covers, a key string and containment. The mode is fixed once in the constructor from the item's
 * type, and every method switches on it.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.core.threads.ThreadInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ThreadSelection
{
	private static final int MODE_ALL = 1;
	private static final int MODE_THREAD = 2;
	private static final int MODE_GROUP = 3;

	private int mode;
	private Object selected;
	private ThreadInfo thread;
	private ThreadGroup group;

	/**
	 * Any other item type throws. A null item also fails, because the exception message calls
	 * getClass on it.
	 */
	public ThreadSelection(Object selected)
	{
		this.selected = selected;
		if (selected == ThreadGroup.ALL_GROUPS)
			mode = MODE_ALL;
		else if (selected instanceof ThreadInfo)
		{
			mode = MODE_THREAD;
			thread = (ThreadInfo) selected;
		}
		else if (selected instanceof ThreadGroup)
		{
			mode = MODE_GROUP;
			group = (ThreadGroup) selected;
		}
		else
			throw new RuntimeException("Unknown selection item: " + selected.getClass().getName());
	}

	public Object getSelected()
	{
		return selected;
	}

	/**
	 * Null means no restriction, for the "all" mode. Group mode reads the group's threads at call
	 * time, so the result follows later updates to the group.
	 */
	public Set<Long> getThreadIds()
	{
		switch (mode)
		{
			case MODE_ALL:
				return null;
			case MODE_THREAD:
				return Collections.singleton(thread.getThreadId());
			case MODE_GROUP: {
				Set set = new HashSet(group.getThreadCount());
				for (ThreadInfo thread : group.getThreads())
					set.add(thread.getThreadId());
				return set;
			}
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}

	public Set<ThreadInfo> getThreads()
	{
		switch (mode)
		{
			case MODE_ALL:
				return null;
			case MODE_THREAD:
				return Collections.singleton(thread);
			case MODE_GROUP: {
				Set set = new HashSet(group.getThreadCount());
				for (ThreadInfo thread : group.getThreads())
					set.add(thread);
				return set;
			}
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}

	/**
	 * For example, a thread with id 42 gives "__zendeno_THREAD_42", and a group gives its name
	 * after the group prefix.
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

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ThreadSelection that = (ThreadSelection) o;

		// Equality depends only on the wrapped item, since the mode is derived from it.
		if (selected != null ? !selected.equals(that.selected) : that.selected != null) return false;

		return true;
	}

	/**
	 * "All" contains every selection, and a single thread contains none, not even itself. A group
	 * contains a selection only when that selection's item equals one of the group's current
	 * threads, so groups never contain other groups.
	 */
	public boolean contains(ThreadSelection sub)
	{
		Object node = sub.selected;
		switch (mode)
		{
			case MODE_ALL:
				return true;
			case MODE_THREAD:
				return false;
			case MODE_GROUP:
				for (ThreadInfo t : group.getThreads())
				{
					if (t.equals(node)) {
						return true;
					}
				}
				return false;
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}
}
