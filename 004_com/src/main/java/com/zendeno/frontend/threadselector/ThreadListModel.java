/*
 * Combo box model for the thread selector that flattens ThreadInfo2 snapshots into one list: the
 * all-threads marker first, then for each group in name order its row (unless groups are hidden)
 * followed by its sorted threads. setThreads merges a snapshot into ThreadGroup buckets, re-sorts
 * them and schedules rebuild through SwingUtils.runLater. rebuild then swaps in a new list and
 * drops threads missing from that snapshot. groupsByName, groupsByThreadId and capacity accumulate
 * across calls until clearAll. The model owns the single ThreadDisplay renderer and updates its
 * tree flags whenever getElementAt reads a row.
 */
package com.zendeno.frontend.threadselector;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadStatus2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadListModel extends AbstractListModel<Object> implements ComboBoxModel<Object>
{
    private TreeMap<String,ThreadGroup> groupsByName = new TreeMap<String, ThreadGroup>();
    private Map<Long,ThreadGroup> groupsByThreadId = new HashMap<Long, ThreadGroup>();

    /**
     * Starts on the marker, which sits at index 0 of every built list.
     */
    private Object selectedItem = ThreadGroup.ALL_THREADS_MARKER;

    private ThreadDisplay renderer;
    private ArrayList items;
    /**
     * Size hint for rebuilt lists. It starts at 1 for the marker, grows by one per new group or
     * new thread, and is never lowered, even when rebuild prunes threads.
     */
    private int capacity = 1;
    /**
     * Index of the last group's first row; rows from here on are flagged firstChild so the outer
     * tree line stops.
     */
    private int groupStart;
    private boolean markDeadThreads;
    private boolean hideGroups;
    /**
     * Status per thread, filled by putThreadInfo and read by the renderer to color its swatch.
     */
    private Map<ThreadInfo2, ThreadStatus2> threadInfo = new HashMap<ThreadInfo2, ThreadStatus2>();
    private ThreadInfo2 selectedThread;

    public ThreadListModel(boolean markDeadThreads, boolean hideGroups)
    {
        this.markDeadThreads = markDeadThreads;
        this.hideGroups = hideGroups;
        renderer = new ThreadDisplay(this);
    }

    public boolean isHidingGroups()
    {
        return hideGroups;
    }

    public boolean isMarkingDead()
    {
        return markDeadThreads;
    }

    public ThreadDisplay getRenderer()
    {
        return renderer;
    }

    public int getGroupStart()
    {
        return groupStart;
    }

    public ArrayList getItems()
    {
        return items;
    }

    public void fireChanged()
    {
        fireContentsChanged(this, 0, getSize());
    }

    @Override
    public Object getSelectedItem()
    {
        return selectedItem;
    }

    @Override
    public void setSelectedItem(Object item)
    {
        // Uses an identity comparison, so setting the same object again fires nothing; the (-1,
        // -1) event is posted on the event thread.
        if (selectedItem!=item)
        {
            this.selectedItem = item;
            SwingUtils.runOnEdt(new Runnable()
            {
                @Override
                public void run()
                {
                    fireContentsChanged(this, -1, -1);
                }
            });
        }
    }

    @Override
    public int getSize()
    {
        return items==null ? 0 : items.size();
    }

    public ThreadGroup getGroup(String name)
    {
        return groupsByName.get(name);
    }


    @Override
    public Object getElementAt(int index)
    {
        // Reads the field once so that a list swapped in by rebuild cannot mix with the old one
        // within this call.
        List oldItems = items;
        if (oldItems==null)
            return null;

        Object o = oldItems.get(index);

        // Sets the renderer flags as a side effect. For items [marker, G1, t1, t2, G2, t3] with
        // groupStart 4, t2 is lastChild because a group follows, t3 because it ends the list, and
        // G2 and t3 are firstChild.
        renderer.setFirstChild(index>=groupStart);
        if (o instanceof ThreadInfo2)
            renderer.setLastChild(index==oldItems.size()-1 || oldItems.get(index+1) instanceof ThreadGroup);

        return o;
    }

    public void clearAll()
    {
        groupsByName.clear();
        groupsByThreadId.clear();
        // Passing null leaves only the marker in the list; capacity is not reset.
        rebuild(null);
    }

    /**
     * Synchronized against concurrent merges only; the deferred rebuild runs outside this lock.
     */
    public synchronized void setThreads(Collection<ThreadInfo2> threads)
    {
        ThreadInfo2 selectedItemInfo = null;
        for (ThreadInfo2 newInfo : threads)
        {
            ThreadGroup group = groupFor(newInfo.getGroupName());
            ThreadInfo2 oldInfo = group.replaceThread(newInfo);
            if (oldInfo==null)
                capacity++;
            else if (getSelectedItem() == oldInfo)
                selectedItemInfo = newInfo;
        }

        for (ThreadGroup group : groupsByName.values())
        {
            group.reindex();
        }

        if (selectedItemInfo!=null)
            setSelectedItem(selectedItemInfo);

        // Passes the same collection, so only threads contained in it survive the rebuild.
        SwingUtils.runLater(() -> rebuild(threads));
    }

    public ThreadStatus2 getThreadInfo(ThreadInfo2 threadInfo2)
    {
        return threadInfo.get(threadInfo2);
    }

    private void rebuild(Collection threads)
    {
        ArrayList rebuiltItems = new ArrayList(capacity);
        rebuiltItems.add(ThreadGroup.ALL_THREADS_MARKER);
        // Stays 0 when threads is null or no group exists.
        int rebuiltGroupStart = 0;

        Iterator iterator = groupsByName.values().iterator();

        if (threads!=null)
        {
            while (iterator.hasNext())
            {
                ThreadGroup group = (ThreadGroup) iterator.next();
                // The last group in name order sets groupStart: at its own row when groups are
                // shown, or at its first thread when they are hidden.
                if (!iterator.hasNext())
                    rebuiltGroupStart = rebuiltItems.size();

                if (!hideGroups)
                    rebuiltItems.add(group);

                Iterator threadIterator = group.getThreads().iterator();
                while (threadIterator.hasNext())
                {
                    ThreadInfo2 info = (ThreadInfo2) threadIterator.next();
                    // Membership uses the collection's contains, so it depends on ThreadInfo2
                    // equality. Missing threads are removed from the group, while the group row
                    // itself stays even if it becomes empty.
                    if (threads.contains(info))
                    {
                        rebuiltItems.add(info);
                        groupsByThreadId.put(info.getThreadId(), group);
                    }
                    else
                        threadIterator.remove();
                }
                // Renumbers the group after removals so replaceThread's index lookups stay
                // correct.
                group.reindex();
            }
        }

        items = rebuiltItems;
        groupStart = rebuiltGroupStart;
        fireChanged();
    }

    private ThreadGroup groupFor(String groupName)
    {
        if (groupName==null)
            groupName = "<default>";

        ThreadGroup group = groupsByName.get(groupName);
        if (group==null)
        {
            group = new ThreadGroup(groupName);
            groupsByName.put(groupName, group);
            capacity++;
        }
        return group;
    }

    /**
     * Swaps the list without firing an event; call fireChanged afterwards to repaint.
     */
    public void setItems(ArrayList newItems, int newGroupStart)
    {
        items = newItems;
        groupStart = newGroupStart;
    }

    public ThreadGroup getGroupOf(ThreadInfo2 info)
    {
        return groupsByThreadId.get(info.getThreadId());
    }

    public void visitAll(ItemVisitor visitor)
    {
        // Visits the current items in order and then calls end exactly once.
        for (Object item : items)
            visitor.visit(item);
        visitor.end();
    }

    public void putThreadInfo(ThreadInfo2 key, ThreadStatus2 value)
    {
        threadInfo.put(key, value);
    }

    public void setSelectedThread(ThreadInfo2 selectedThread)
    {
        this.selectedThread = selectedThread;
    }

    public ThreadInfo2 getSelectedThread()
    {
        return selectedThread;
    }

    public interface ItemVisitor
    {
        void visit(Object item);
        void end();
    }
}
