/*
 * Keeps thread groups sorted by name, each holding its threads, and flattens them into the element
 * list a combo box reads: the all-groups entry, then each group followed by its threads.
 * updateThreads merges new thread objects into the groups on the calling thread. It then schedules
 * rebuild on the Swing event thread, which publishes a fresh list and notifies listeners.
 * getElementAt also sets the shared renderer's row flags, so the renderer draws the right tree
 * lines only for the row fetched just before it paints. Thread states and the current thread are
 * stored here for the renderer to read.
 */
package com.zendeno.frontend.selector.threads;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadChooserModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
	/**
	 * The TreeMap keeps groups in name order, which fixes the row order that rebuild produces.
	 */
	private TreeMap<String, ThreadGroup> groups = new TreeMap<>();
	/**
	 * Maps a thread id to its group; it is filled only in rebuild and emptied by clear.
	 */
	private Map<Long, ThreadGroup> groupsById = new HashMap<>();
	private Object selected = ThreadGroup.ALL_GROUPS;
	private ThreadListRenderer renderer;
	private ArrayList elements;
	/**
	 * Initial capacity for the next list; it grows by one for each new group or thread and never
	 * shrinks.
	 */
	private int sizeHint = 1;
	/**
	 * Row index of the last group entry; rows from here on belong to the last group.
	 */
	private int threadsStart;
	private boolean allowAll;
	private Map<ThreadInfo2, ThreadState> threadStates = new HashMap<>();
	private ThreadInfo2 currentThread;

	public ThreadChooserModel(boolean allowAll) {
		this.allowAll = allowAll;
		renderer = new ThreadListRenderer(this);
	}

	public boolean getAllowAll() {
		return allowAll;
	}

	public ThreadListRenderer getRenderer() {
		return renderer;
	}

	public int getThreadsStart() {
		return threadsStart;
	}

	public ArrayList getElements() {
		return elements;
	}

	public void fireChanged() {
		fireContentsChanged(this, 0, getSize());
	}

	public Object getSelectedItem() {
		return selected;
	}

	public void setSelectedItem(Object item) {
		// Compared by identity, so setting the same object again fires nothing.
		if (selected != item) {
			this.selected = item;
			SwingLafUtils.runOnEdt(new Runnable() {
				@Override
				public void run() {
					fireContentsChanged(this, -1, -1);
				}
			});
		}
	}

	public int getSize() {
		return elements == null ? 0 : elements.size();
	}

	public ThreadGroup getGroup(String name) {
		return groups.get(name);
	}

	public Object getElementAt(int index) {
		List list = elements;
		if (list == null) return null;
		Object element = list.get(index);
		// the renderer needs the row position to draw the tree lines
		renderer.setLastInGroup(index >= threadsStart);
		if (element instanceof ThreadInfo2) {
			// Flags a thread row that is the last of its group, which holds when the list ends or
			// the next row is a group. In [all, A, t1, t2, B, t3], rows 3 and 5 are flagged.
			renderer.setSelected(index == list.size() - 1 || list.get(index + 1) instanceof ThreadGroup);
		}
		return element;
	}

	public void clear() {
		groups.clear();
		groupsById.clear();
		rebuild(null);
	}

	/**
	 * Each thread goes into the group named by its group name, and a thread matching an existing
	 * entry replaces it. If the replaced object was selected, the replacement becomes the
	 * selection.
	 */
	public synchronized void updateThreads(Collection<ThreadInfo2> threads) {
		ThreadInfo2 selectedThread = null;
		for (ThreadInfo2 threadInfo2 : threads) {
			ThreadGroup group = getOrCreateGroup(threadInfo2.getGroupName());
			ThreadInfo2 oldThread = group.replaceThread(threadInfo2);
			if (oldThread == null) {
				sizeHint++;
			} else {
				if (getSelectedItem() == oldThread) {
					selectedThread = threadInfo2;
				}
			}
		}

		// replaceThread appends new and renamed threads unsorted, so every group is resorted and
		// its index rebuilt here.
		for (ThreadGroup group : groups.values()) {
			group.reindex();
		}

		if (selectedThread != null) {
			setSelectedItem(selectedThread);
		}

		// The collection passed in must hold every live thread, because rebuild removes group
		// members it does not contain.
		SwingLafUtils.invokeLater(() -> {
			rebuild(threads);
		});
	}

	public ThreadState getThreadState(ThreadInfo2 threadInfo2) {
		return threadStates.get(threadInfo2);
	}

	// Rebuilds the flat element list; threads no longer contained in the given collection are dropped.
	private void rebuild(Collection threads) {
		ArrayList list = new ArrayList(sizeHint);
		list.add(ThreadGroup.ALL_GROUPS);
		Iterator iterator = groups.values().iterator();
		// Stays 0 when threads is null, which gives a list holding only the all-groups entry.
		int threadsStart = 0;
		if (threads != null) {
			while (iterator.hasNext()) {
				ThreadGroup group = (ThreadGroup) iterator.next();
				// Records the position of the last group before that group is added.
				if (!iterator.hasNext()) threadsStart = list.size();
				list.add(group);
				for (Iterator i = group.getThreads().iterator(); i.hasNext(); ) {
					ThreadInfo2 thread = (ThreadInfo2) i.next();
					// A group row is still added even when all its threads drop out.
					if (threads.contains(thread)) {
						list.add(thread);
						groupsById.put(thread.getThreadId(), group);
					} else {
						i.remove();
					}
				}
				group.reindex();
			}
		}

		this.elements = list;
		this.threadsStart = threadsStart;
		fireChanged();
	}

	private ThreadGroup getOrCreateGroup(String name) {
		// Threads without a group name are collected in one group.
		if (name == null) name = "<default>";
		ThreadGroup group = groups.get(name);
		if (group == null) {
			group = new ThreadGroup(name);
			groups.put(name, group);
			sizeHint++;
		}
		return group;
	}

	public void setContents(ArrayList elements, int threadsStart) {
		this.elements = elements;
		this.threadsStart = threadsStart;
	}

	public ThreadGroup getGroupOf(ThreadInfo2 threadInfo2) {
		return groupsById.get(threadInfo2.getThreadId());
	}

	public void visitAll(ElementVisitor visitor) {
		for (Object element : elements) {
			visitor.visit(element);
		}
		visitor.finish();
	}

	public static interface ElementVisitor {
		void visit(Object element);

		void finish();
	}

	public void setThreadState(ThreadInfo2 threadInfo2, ThreadState threadState2) {
		threadStates.put(threadInfo2, threadState2);
	}

	public void setCurrentThread(ThreadInfo2 threadInfo2) {
		this.currentThread = threadInfo2;
	}

	public ThreadInfo2 getCurrentThread() {
		return currentThread;
	}
}
