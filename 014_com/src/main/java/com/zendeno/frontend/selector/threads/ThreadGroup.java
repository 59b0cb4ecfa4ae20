/*
 * Holds one named group of threads, kept sorted by name and then by id. A map from each thread to
 * its position lets a newer object for the same thread be swapped in. ALL_GROUPS is a shared
 * marker object that stands for every group at once. Groups compare and equal each other by name.
 */
package com.zendeno.frontend.selector.threads;

import com.zendeno.core.model.ThreadInfo2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGroup implements Comparable {
	public static final Object ALL_GROUPS = new Object();

	private static ThreadOrder threadOrder = new ThreadOrder();

	private String name;
	private List<ThreadInfo2> threads;
	/**
	 * Only reindex rebuilds this map, so positions are stale after any append or removal until it
	 * runs.
	 */
	private Map<ThreadInfo2, Integer> threadIndex;

	public ThreadGroup(String name) {
		this.threads = new ArrayList<>();
		this.threadIndex = new HashMap<>();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getThreadCount() {
		return threads.size();
	}

	public List<ThreadInfo2> getThreads() {
		return threads;
	}

	public ThreadInfo2 findThread(String threadName) {
		for (ThreadInfo2 thread : threads) {
			if (thread.getThreadName().equals(threadName)) return thread;
		}
		return null;
	}

	/**
	 * Returns the entry the lookup found, or null. With the same name the entry is replaced in
	 * place. With a different name the old entry is removed and the new one appended. When nothing
	 * is found the new one is appended.
	 */
	public ThreadInfo2 replaceThread(ThreadInfo2 thread) {
		ThreadInfo2 oldThread = null;
		Integer index = threadIndex.get(thread);
		if (index != null) {
			oldThread = threads.get(index);
			if (oldThread.getThreadName().equals(thread.getThreadName())) {
				threads.set(index, thread);
				return oldThread;
			} else {
				threads.remove(oldThread);
			}
		}
		threads.add(thread);
		return oldThread;
	}

	public int compareByName(ThreadGroup other) {
		return name.compareTo(other.name);
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof ThreadGroup)) return false;
		ThreadGroup threadGroup = (ThreadGroup) o;
		return threadGroup.name.equals(name);
	}

	public String toString() {
		return name;
	}

	public void reindex() {
		threadIndex.clear();
		// Sorting first makes the stored indices match the name-then-id order.
		threads.sort(threadOrder);
		for (int i = 0; i < threads.size(); i++) {
			ThreadInfo2 thread = threads.get(i);
			threadIndex.put(thread, i);
		}
	}

	public int compareTo(Object o) {
		return compareByName((ThreadGroup) o);
	}

	private static class ThreadOrder implements Comparator {
		public int compareThreads(ThreadInfo2 t1, ThreadInfo2 t2) {
			int c = t1.getThreadName().compareTo(t2.getThreadName());
			if (c == 0) {
				return Long.compare(t1.getThreadId(), t2.getThreadId());
			} else {
				return c;
			}
		}

		public int compare(Object o1, Object o2) {
			return compareThreads((ThreadInfo2) o1, (ThreadInfo2) o2);
		}
	}
}
