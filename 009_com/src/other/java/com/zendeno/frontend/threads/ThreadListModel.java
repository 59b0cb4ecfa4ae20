/*
 * Keeps thread snapshots grouped by group name and publishes them as a flat combo-box list: the
 * all-threads entry first, then each group row followed by its threads. setThreads merges a new
 * batch into the groups and then schedules rebuild on the event thread. rebuild drops threads
 * missing from that batch, replaces the item list and notifies listeners. The model also holds
 * per-thread statuses and a marked thread, which the shared renderer reads while painting.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.EdtUtil;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.model.ThreadStatus2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Model for threads or thread groups.
 * <p>
 * Each rebuild keeps the threads that were passed in the most recent update
 * and discards all other threads.
 *
 */
public class ThreadListModel extends AbstractListModel<Object>
    implements ComboBoxModel<Object> {

    private TreeMap<String, ThreadGroup> groupsByName = new TreeMap<String, ThreadGroup>();
    private Map<Long, ThreadGroup> groupsById = new HashMap<>();
    private Object selectedItem = ThreadGroup.ALL_THREADS;
    private ThreadListCellRenderer renderer;
    private List<?> items;
    /**
     * Starting capacity for the next item list. It grows by one for each new group or new thread
     * and is never decreased.
     */
    private int sizeHint = 1;
    /**
     * Index where the last group's entries begin; getElementAt sets the renderer's first flag for
     * every index from here on.
     */
    private int groupStart;
    private boolean grouped;
    private boolean hideGroups;
    private FeedHost context;
    private Map<ThreadSnapshot, ThreadStatus2> statusMap = new HashMap<>();
    private ThreadSnapshot selectedThread;

    public ThreadListModel(boolean grouped, boolean hideGroups, FeedHost context) {
        this.grouped = grouped;
        this.hideGroups = hideGroups;
        this.context = context;
        renderer = new ThreadListCellRenderer(this);
    }

    public FeedHost getContext() {
        return context;
    }

    public boolean isHideGroups() {
        return hideGroups;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public ThreadListCellRenderer getRenderer() {
        return renderer;
    }

    public int getGroupStart() {
        return groupStart;
    }

    public List<?> getItems() {
        return items;
    }

    public void fireChanged() {
        fireContentsChanged(this, 0, getSize());
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object selectedItem) {
        // Only a change of identity fires, and listeners are told later by an event-thread task
        // with range -1, -1.
        if (this.selectedItem != selectedItem) {
            this.selectedItem = selectedItem;
            EdtUtil.invokeLater(new Runnable() {
                public void run() {
                    fireContentsChanged(this, -1, -1);
                }
            });
        }
    }

    public int getSize() {
        return items == null ? 0 : items.size();
    }

    public ThreadGroup findGroup(String name) {
        return groupsByName.get(name);
    }

    public Object getElementAt(int index) {
        List<?> items = this.items;
        if (items == null) {
            return null;
        } else {
            Object item = items.get(index);
            // Sets the shared renderer's flags as a side effect, so an element must be fetched
            // just before it is rendered. last marks a thread that is followed by a group or by
            // nothing.
            renderer.setFirst(index >= groupStart);
            if (item instanceof ThreadSnapshot) {
                renderer.setLast(index == items.size() - 1
                    || items.get(index + 1) instanceof ThreadGroup);
            }
            return item;
        }
    }

    /**
     * Clear the groups. This practically destroys the model.
     */
    public void clearAll() {
        groupsByName.clear();
        groupsById.clear();
        rebuild(null);
    }

    /**
     * Put the threads into their groups, keep a replaced thread selected and
     * schedule a rebuild that drops threads which don't exist anymore.
     */
    public synchronized void setThreads(Collection<ThreadSnapshot> threads) {
        // If the selected snapshot is replaced, the selection moves to its replacement, so the
        // combo keeps pointing at the current object.
        ThreadSnapshot selected = null;
        for (ThreadSnapshot thread : threads) {
            ThreadGroup group = groupFor(thread.getGroupName());
            ThreadSnapshot oldThread = group.putThread(thread);
            if (oldThread == null) {
                sizeHint++;
            } else if (getSelectedItem() == oldThread) {
                selected = thread;
            }
        }
        for (ThreadGroup group : groupsByName.values()) {
            group.sortThreads();
        }
        if (selected != null)
            setSelectedItem(selected);
        // The lambda captures this batch, so the rebuild filters against exactly these threads.
        EdtUtil.invokeOnEdt(() -> rebuild(threads));
    }

    /**
     * Return the most recent status for a thread, which has been set via
     * {@link #putStatus(ThreadSnapshot, ThreadStatus2)} or null.
     */
    public ThreadStatus2 getStatus(ThreadSnapshot thread) {
        return statusMap.get(thread);
    }

    /**
     * Rebuild the item list from the known threads. A null collection clears
     * the model.
     */
    private void rebuild(Collection<ThreadSnapshot> knownThreads) {
        ArrayList<Object> items = new ArrayList<Object>(sizeHint);

        items.add(ThreadGroup.ALL_THREADS);
        int newGroupStart = 0;

        Iterator<ThreadGroup> groups;
        Iterator<ThreadSnapshot> threads;
        ThreadGroup group;

        if (knownThreads != null) {
            // collect the groups and their known threads
            for (groups = groupsByName.values().iterator(); groups.hasNext();) {
                group = groups.next();
                if (!groups.hasNext()) {
                    // this is the last group
                    newGroupStart = items.size();
                }
                if (!hideGroups && !group.hasSingleIdleThread()) {
                    items.add(group);
                }

                for (threads = group.getThreads().iterator(); threads.hasNext();) {
                    ThreadSnapshot thread = threads.next();
                    if (knownThreads.contains(thread)) {
                        items.add(thread);
                        // The id-to-group map is only added to here and is emptied only by
                        // clearAll.
                        groupsById.put(thread.getThreadId(), group);
                    } else {
                        threads.remove();
                    }
                }
                // Sorting again after removals rebuilds the group's position map, so putThread
                // indexes match the list.
                group.sortThreads();
            }
        }

        this.items = items;
        this.groupStart = newGroupStart;
        fireChanged();
    }

    private ThreadGroup groupFor(String groupName) {
        if (groupName == null) {
            // Threads without a group name all share one group under this key.
            groupName = "<default>";
        }
        ThreadGroup group = groupsByName.get(groupName);
        if (group == null) {
            group = new ThreadGroup(groupName);
            groupsByName.put(groupName, group);
            sizeHint++;
        }
        return group;
    }

    /**
     * Fires no event, so fireChanged is needed before listeners see the new items.
     */
    public void setItems(List<?> items, int groupStart) {
        this.items = items;
        this.groupStart = groupStart;
    }

    public ThreadGroup groupOf(ThreadSnapshot thread) {
        return groupsById.get(thread.getThreadId());
    }

    /**
     * Passes every current item to the visitor in list order, then calls finish once. This needs a
     * built item list.
     */
    public void visit(ThreadVisitor visitor) {
        for (Object item : items) {
            visitor.accept(item);
        }
        visitor.finish();
    }

    public static interface ThreadVisitor {
        void accept(Object obj);
        void finish();
    }

    public void putStatus(ThreadSnapshot thread, ThreadStatus2 status) {
        statusMap.put(thread, status);
    }

    public void setSelectedThread(ThreadSnapshot selectedThread) {
        this.selectedThread = selectedThread;
    }

    public ThreadSnapshot getSelectedThread() {
        return selectedThread;
    }
    
}
