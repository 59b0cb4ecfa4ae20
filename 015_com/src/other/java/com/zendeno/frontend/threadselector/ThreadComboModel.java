/*
 * Holds threads grouped by group name and flattens them into the chooser's element list. The list
 * holds the "all" entry first, then each group row (omitted in flat mode) followed by that group's
 * sorted threads. updateThreads merges fresh thread info into the groups and schedules a rebuild
 * on the event thread, and the rebuild drops threads missing from the latest collection.
 * getElementAt also passes the row's tree position to the shared ThreadCellRenderer, so it must be
 * called right before that row is rendered. Per-thread states and one marked thread are stored for
 * the renderer to read.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadComboModel extends AbstractListModel<Object> implements ComboBoxModel<Object>
{
	/**
	 * A TreeMap keeps groups sorted by name, so rebuilt lists show groups alphabetically.
	 */
	private TreeMap<String, ThreadGroup> groups;
	private Map<Long, ThreadGroup> groupByThreadId;
	private Object selected;
	private ThreadCellRenderer renderer;
	private ArrayList elements;
	/**
	 * Used only as the initial size of rebuilt lists. It starts at 1 for the "all" entry and grows
	 * by one for each new thread or group.
	 */
	private int capacity = 1; // first element is fake.
	/**
	 * Rows at or after this index belong to the last group. It is 0 when there are no groups.
	 */
	private int lastGroupIndex;
	private boolean allowAll;
	private boolean flat;
	private java.util.Map<ThreadInfo, ThreadState> stateByThread;
	private ThreadInfo selectedThread;

	public ThreadComboModel(boolean allowAll, boolean flat)
	{
		groups = new TreeMap<String, ThreadGroup>();
		groupByThreadId = new HashMap<Long, ThreadGroup>();
		selected = ThreadGroup.ALL_GROUPS;
		stateByThread = new HashMap<ThreadInfo, ThreadState>();
		this.allowAll = allowAll;
		this.flat = flat;
		renderer = new ThreadCellRenderer(this);
	}

	public boolean isFlat()
	{
		return flat;
	}

	public boolean isAllowAll()
	{
		return allowAll;
	}

	public ThreadCellRenderer getRenderer()
	{
		return renderer;
	}

	public int getLastGroupIndex()
	{
		return lastGroupIndex;
	}

	public ArrayList getElements()
	{
		return elements;
	}

	public void refresh()
	{
		fireContentsChanged(this, 0, getSize());
	}

	public Object getSelectedItem()
	{
		return selected;
	}

	public void setSelectedItem(Object anItem)
	{
		// The change check is by identity. The change notification is posted later through
		// runLater, with -1 as both indices.
		if (selected != anItem)
		{
			selected = anItem;
			EditorUiUtils.runLater(new Runnable()
			{
				public void run()
				{
					fireContentsChanged(this, -1, -1);
				}
			});
		}
	}

	public int getSize()
	{
		return elements == null ? 0 : elements.size();
	}

	public ThreadGroup getGroup(String groupName)
	{
		return groups.get(groupName);
	}

	public Object getElementAt(int index)
	{
		List list = elements;
		if (list == null)
			return null;
		Object object = list.get(index);
		// the shared renderer learns the tree position of the element being fetched
		renderer.setFirstRow(index >= lastGroupIndex);
		if (object instanceof ThreadInfo)
		{
			// A thread is the last child when it ends the list or the next row is a group. In flat
			// mode only the final thread qualifies.
			boolean lastChild = index == list.size() - 1 || list.get(index + 1) instanceof ThreadGroup;
			renderer.setLastChild(lastChild);
		}
		return object;
	}

	public void clearGroups()
	{
		groups.clear();
		groupByThreadId.clear();
		// Rebuilding with null leaves only the "all" entry and resets lastGroupIndex to 0.
		rebuildElements(null);
	}

	public synchronized void updateThreads(Collection<ThreadInfo> threads)
	{
		ThreadInfo oldThread;
		ThreadInfo wantSelected = null;
		for (ThreadInfo thread : threads)
		{
			// A null return means the thread was new. If the replaced instance was the selected
			// item, the selection moves to the new instance so it keeps pointing at current data.
			oldThread = getOrCreateGroup(thread.getGroupName()).putThread(thread);
			if (oldThread == null)
				capacity++;
			else if (getSelectedItem() == oldThread)
				wantSelected = thread;
		}
		for (ThreadGroup threadGroup : groups.values())
			threadGroup.sortThreads();
		if (wantSelected != null)
			setSelectedItem(wantSelected);
		EditorUiUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// The same collection drives the rebuild, which runs on the event thread.
				rebuildElements(threads);
			}
		});
	}

	public ThreadState getThreadState(ThreadInfo thread)
	{
		return stateByThread.get(thread);
	}

	private void rebuildElements(Collection collection)
	{
		ArrayList newElements = new ArrayList(capacity);
		newElements.add(ThreadGroup.ALL_GROUPS);
		Iterator groupIterator = groups.values().iterator();
		int newLastGroupIndex = 0;
		if (collection != null)
		{
			while (groupIterator.hasNext())
			{
				ThreadGroup group = (ThreadGroup) groupIterator.next();
				// The index is recorded before the group row is added. For groups A (two threads)
				// and B, the list is [all, A, a1, a2, B, ...] and lastGroupIndex is 4. In flat
				// mode it points at B's first thread instead.
				if (!groupIterator.hasNext())
					newLastGroupIndex = newElements.size();
				if (!flat)
					newElements.add(group);
				Iterator threadIterator = group.getThreads().iterator();
				while (threadIterator.hasNext())
				{
					ThreadInfo thread = (ThreadInfo) threadIterator.next();
					// Threads absent from the latest collection are removed from their group, so
					// each update defines the visible set.
					if (collection.contains(thread))
					{
						newElements.add(thread);
						groupByThreadId.put(thread.getThreadId(), group);
					}
					else
						threadIterator.remove();
				}
				group.sortThreads();
			}
		}
		elements = newElements;
		lastGroupIndex = newLastGroupIndex;
		refresh();
	}

	private ThreadGroup getOrCreateGroup(String groupName)
	{
		// Threads without a group name are filed under "<default>".
		if (groupName == null)
			groupName = "<default>";
		ThreadGroup group = groups.get(groupName);
		if (group == null)
		{
			group = new ThreadGroup(groupName);
			groups.put(groupName, group);
			capacity++;
		}
		return group;
	}

	/**
	 * Replaces the list and its last-group index directly, without touching groups and without
	 * firing any change event.
	 */
	public void setElements(ArrayList newElements, int newLastGroupIndex)
	{
		elements = newElements;
		lastGroupIndex = newLastGroupIndex;
	}

	public ThreadGroup getGroupOf(ThreadInfo thread)
	{
		return groupByThreadId.get(thread.getThreadId());
	}

	/**
	 * Each element is visited in list order, then end is called once. This needs a built list,
	 * since elements stays null until the first rebuild.
	 */
	public void forEachElement(ElementVisitor visitor)
	{
		for (Object element : elements)
			visitor.visit(element);
		visitor.end();
	}

	public void putThreadState(ThreadInfo thread, ThreadState state)
	{
		stateByThread.put(thread, state);
	}

	public void setSelectedThread(ThreadInfo thread)
	{
		selectedThread = thread;
	}

	public ThreadInfo getSelectedThread()
	{
		return selectedThread;
	}

	public interface ElementVisitor
	{
		public void visit(Object element);
		public void end();
	}
}
