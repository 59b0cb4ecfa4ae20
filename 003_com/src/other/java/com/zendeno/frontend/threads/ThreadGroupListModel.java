/*
 * Backs the thread selector combo box with a flat item list built from named thread groups.
 * setThreads merges incoming threads into groups keyed by group name, with "<default>" for none,
 * moves the selection to the replacement entry and reindexes every group; the list is then rebuilt
 * on the event thread. The list starts with the all-groups sentinel, then each group in name
 * order, optionally as a header row, followed by its surviving threads. getElementAt sets the
 * shared renderer's first-row and last-row flags, so each row depends on being rendered right
 * after it is fetched.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.util.collections.LongHashSet;
import com.zendeno.agent.util.collections.LongSet;
import com.zendeno.core.session.Session;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadStateInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadGroupListModel extends AbstractListModel<Object> implements ComboBoxModel<Object>
{
	private TreeMap<String, ThreadGroup> groups=new TreeMap<String, ThreadGroup>();
	private Map<Long, ThreadGroup> groupByThreadId=new HashMap<Long, ThreadGroup>();
	private Object selectedItem=ThreadGroup.NO_GROUP;

	private ThreadListCellRenderer renderer;
	private List<?> items;
	/**
	 * Used only as the initial capacity of the rebuilt list; it starts at 1 for the sentinel and
	 * grows with every new group and thread.
	 */
	private int groupCount=1;
	private int firstThreadIndex;
	private boolean grouping;
	private boolean hideIdleGroups;
	private Session session;
	private Map<ThreadInfo, ThreadStateInfo> stateByThread=new HashMap<ThreadInfo, ThreadStateInfo>();

	public ThreadGroupListModel(boolean grouping, boolean hideIdleGroups, Session session)
	{
		this.grouping=grouping;
		this.hideIdleGroups=hideIdleGroups;
		this.session=session;
		renderer=new ThreadListCellRenderer(this);
	}

	public Session getSession()
	{
		return session;
	}

	public boolean isHideIdleGroups()
	{
		return hideIdleGroups;
	}

	public boolean isGrouping()
	{
		return grouping;
	}

	public ThreadListCellRenderer getRenderer()
	{
		return renderer;
	}

	public int getFirstThreadIndex()
	{
		return firstThreadIndex;
	}

	public List<?> getItems()
	{
		return items;
	}

	public void fireChanged()
	{
		fireContentsChanged(this, 0, getSize());
	}

	public Object getSelectedItem()
	{
		return selectedItem;
	}

	/**
	 * Compared by identity; the -1,-1 change event signals a selection change and is posted later
	 * through runLater.
	 */
	public void setSelectedItem(Object item)
	{
		if (selectedItem!=item)
		{
			selectedItem=item;
			SwingLafUtils.runLater(new Runnable()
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
		return items==null?0:items.size();
	}

	public ThreadGroup getGroup(String group)
	{
		return groups.get(group);
	}

	// Also tells the shared renderer where the row sits in the tree
	public Object getElementAt(int index)
	{
		List<?> items=this.items;
		if (items==null)return null;
		Object element=items.get(index);
		// With groups A (a1, a2) and B (b1) the items are [sentinel, A, a1, a2, B, b1] and
		// firstThreadIndex is 4, so only B and b1 get firstRow.
		renderer.setFirstRow(index>=firstThreadIndex);
		if (element instanceof ThreadInfo)
		{
			// A thread closes its group when it ends the list or the next item is a group header.
			renderer.setLastRow(index==items.size()-1 || items.get(index+1) instanceof ThreadGroup);
		}
		return element;
	}

	public void clear()
	{
		groups.clear();
		groupByThreadId.clear();
		// A null collection leaves only the sentinel and resets firstThreadIndex to 0.
		rebuildItems((Collection<ThreadInfo>)null);
	}

	public synchronized void setThreads(Collection<ThreadInfo> infos)
	{
		ThreadInfo selectedThreadInfo=null;

		for (ThreadInfo info: infos)
		{
			ThreadGroup group=getOrCreateGroup(info.getGroupName());
			ThreadInfo old=group.addThread(info);
			if (old==null)
			{
				groupCount++;
				continue;
			}
			// The selection still refers to the old instance, so it is moved to the entry that
			// replaced it.
			if (getSelectedItem()==old)selectedThreadInfo=info;
		}
		for (ThreadGroup group: groups.values())
		{
			group.reindex();
		}
		if (selectedThreadInfo!=null)setSelectedItem(selectedThreadInfo);

		// Grouping runs on the calling thread; only the list rebuild and its change event run on
		// the event thread.
		SwingLafUtils.runOnEdt(()-> rebuildItems(infos));
	}

	public ThreadStateInfo getThreadState(ThreadInfo thread)
	{
		return stateByThread.get(thread);
	}

	// Drops threads that are no longer in the given collection
	private void rebuildItems(Collection<ThreadInfo> infos)
	{
		ArrayList<Object> newItems=new ArrayList<Object>(groupCount);
		newItems.add(ThreadGroup.NO_GROUP);

		Iterator<ThreadGroup> groupIterator=groups.values().iterator();
		int firstThreadIndex=0;
		if (infos!=null)
		{
			LongSet threadIds=new LongHashSet(infos.size());
			for (ThreadInfo info: infos)
			{
				threadIds.add(info.getThreadId());
			}

			while (groupIterator.hasNext())
			{
				ThreadGroup group=groupIterator.next();
				// Taken before the last group's header is added, so it points at that header when
				// one is shown.
				if (!groupIterator.hasNext())firstThreadIndex=newItems.size();
				if (!hideIdleGroups && !group.isSingleThread())
				{
					newItems.add(group);
				}

				for (Iterator<ThreadInfo> iterator=group.getThreads().iterator();
						iterator.hasNext();
						)
				{
					ThreadInfo threadInfo=iterator.next();
					// Group members missing from this snapshot are removed from their group here.
					if (threadInfo!=null && threadIds.contains(threadInfo.getThreadId()))
					{
						newItems.add(threadInfo);
						groupByThreadId.put(threadInfo.getThreadId(), group);
					}
					else iterator.remove();
				}
				// Removals shifted positions, so the index map is rebuilt.
				group.reindex();
			}
		}

		this.items=newItems;
		this.firstThreadIndex=firstThreadIndex;

		fireChanged();
	}

	private ThreadGroup getOrCreateGroup(String groupName)
	{
		if (groupName==null)groupName="<default>";
		ThreadGroup result=groups.get(groupName);
		if (result==null)
		{
			result=new ThreadGroup(groupName);
			groups.put(groupName, result);
			groupCount++;
		}
		return result;
	}

	public void setItems(List<?> items, int firstThreadIndex)
	{
		// Fires no change event; fireChanged is needed for a repaint.
		this.items=items;
		this.firstThreadIndex=firstThreadIndex;
	}

	public ThreadGroup getGroupOf(ThreadInfo info)
	{
		return groupByThreadId.get(info.getThreadId());
	}

	public void visitItems(ItemVisitor visitor)
	{
		for (Object item: items)
		{
			visitor.visit(item);
		}
		visitor.finish();
	}

	public interface ItemVisitor
	{
		void visit(Object item);
		void finish();
	}
}
