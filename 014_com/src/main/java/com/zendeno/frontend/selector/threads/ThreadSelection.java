/*
 * Wraps a chooser item as a filter over threads: the all-groups marker, one thread, or one group.
 * The constructor fixes the mode from the item's type. Callers get the thread ids or thread
 * objects it stands for, a string key, and a containment test. A group's members are read from the
 * group each time they are asked for, so they follow later updates.
 */
package com.zendeno.frontend.selector.threads;

import com.zendeno.core.model.ThreadInfo2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ThreadSelection {
	private static final int MODE_ALL = 1;
	private static final int MODE_THREAD = 2;
	private static final int MODE_GROUP = 3;
	private int mode;
	private Object selected;
	private ThreadInfo2 thread;
	private ThreadGroup group;

	/**
	 * Any other item, null included, makes the constructor throw.
	 */
	public ThreadSelection(Object item) {
		selected = item;
		if (selected == ThreadGroup.ALL_GROUPS) {
			mode = MODE_ALL;
		} else if (selected instanceof ThreadInfo2) {
			mode = MODE_THREAD;
			thread = (ThreadInfo2) selected;
		} else if (selected instanceof ThreadGroup) {
			mode = MODE_GROUP;
			group = (ThreadGroup) selected;
		} else {
			throw new RuntimeException("Unknown selection item: " + item.getClass().getName());
		}
	}

	public Object getSelected() {
		return selected;
	}

	/**
	 * Returns null for all threads instead of a set; a group yields a new set of its members' ids.
	 */
	public Set<Long> getThreadIds() {
		switch (mode) {
			case MODE_ALL:
				return null;
			case MODE_THREAD:
				return Collections.singleton(thread.getThreadId());
			case MODE_GROUP:
				Set<Long> threadIds = new HashSet<>(group.getThreadCount());
				for (ThreadInfo2 thread : group.getThreads()) {
					threadIds.add(thread.getThreadId());
				}
				return threadIds;
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}

	public Set<ThreadInfo2> getThreads() {
		switch (mode) {
			case MODE_ALL:
				return null;
			case MODE_THREAD:
				return Collections.singleton(thread);
			case MODE_GROUP:
				Set<ThreadInfo2> set = new HashSet<>(group.getThreadCount());
				for (ThreadInfo2 threadInfo2 : group.getThreads()) {
					set.add(threadInfo2);
				}
				return set;
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}


	/**
	 * Each mode has its own key prefix; a thread with id 42 gives __zendeno_THREAD_42.
	 */
	public String getKey() {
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

	public String toString() {
		switch (mode) {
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
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ThreadSelection selection = (ThreadSelection) o;

		// Equality rests only on the wrapped item.
		if (selected != null ? !selected.equals(selection.selected) : selection.selected != null) return false;

		return true;
	}

	/**
	 * Tests whether the other selection's item falls within this one. All covers anything, and a
	 * thread covers nothing, not even itself. A group covers an item equal to one of its current
	 * threads, but not another group.
	 */
	public boolean covers(ThreadSelection sel) {
		Object selected2 = sel.selected;
		switch (mode) {
			case MODE_ALL:
				return true;
			case MODE_THREAD:
				return false;
			case MODE_GROUP:
				for (ThreadInfo2 thread : group.getThreads()) {
					if (thread.equals(selected2)) return true;
				}
				return false;
			default:
				throw new RuntimeException("Unknown selection mode: " + mode);
		}
	}
}
