/*
 * Combo box model that groups threads by group name and flattens them into rows. Row 0 is the
 * all-groups marker, then each group follows in name order with its sorted threads after it.
 * setThreads merges a collection into the groups and schedules rebuildRows through ReloadRunnable.
 * rebuildRows drops threads missing from that collection, replaces the rows and fires a change.
 * Selection changes are announced on the event thread through ModelChangedRunnable. getElementAt
 * also sets the shared renderer's tree-line flags for the row it returns.
 */
package com.zendeno.frontend.threads.selector;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadSelectorModel extends AbstractListModel implements ComboBoxModel {

    /**
     * The TreeMap keeps groups sorted by name, and that order becomes the row order.
     */
    private TreeMap groupsByName = new TreeMap();
    private Map groupByThreadId = new HashMap();
    private Object selected = ThreadGroupNode.ALL_GROUPS;

    private ThreadCellRenderer renderer;
    private ArrayList rows;
    /**
     * Used only as the initial capacity of the row list. It starts at 1 for the marker row, grows
     * by one for each new group and each newly added thread, and is never lowered.
     */
    private int sizeHint = 1;
    /**
     * Holds the row index of the final group's row, as set by rebuildRows.
     */
    private int firstThreadIndex;

    public ThreadSelectorModel(boolean showIcons) {
        renderer = new ThreadCellRenderer(showIcons);
    }

    public ThreadCellRenderer getRenderer() {
        return renderer;
    }

    public int getFirstThreadIndex() {
        return firstThreadIndex;
    }

    public ArrayList getRows() {
        return rows;
    }

    public void refresh() {
        // The change event covers rows 0 through the current size.
        fireContentsChanged(this, 0, getSize());
    }

    // Lets a runnable fire the change event with itself as the source.
    void fireModelChanged(Object source) {
        // The -1, -1 range is the one Swing combo boxes use to signal a selection change.
        fireContentsChanged(source, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Passing the same object again fires no event.
        if (selected == anItem) return;
        selected = anItem;

        SwingUtils.runOnEdt(new ModelChangedRunnable(this));
    }

    @Override
    public int getSize() {
        return rows == null ? 0 : rows.size();
    }

    public ThreadGroupNode getGroup(String groupName) {
        return (ThreadGroupNode) groupsByName.get(groupName);
    }

    @Override
    public Object getElementAt(int index) {
        final List list = rows;
        if (list == null) return null;
        // The renderer flags are left from the most recent call. For example, with rows [all, A,
        // t1, B, t2, t3] and firstThreadIndex 3, rows 3 to 5 get last; t1 is marked continued
        // because a group follows it, and t3 because it ends the list.
        final Object object = list.get(index);
        renderer.setLast(index >= firstThreadIndex);
        if (object instanceof ThreadInfo2) {
            renderer.setContinued(index == list.size() - 1 || (list.get(index + 1) instanceof ThreadGroupNode));
        }
        return object;
    }

    public void clear() {
        groupsByName.clear();
        groupByThreadId.clear();
        // Leaves only the marker row, with firstThreadIndex 0.
        rebuildRows(null);
    }

    public void setThreads(Collection threadInfos) {
        // Add each thread into the group map.
        ThreadInfo2 selectedThread = null;
        for (Iterator it = threadInfos.iterator(); it.hasNext();) {
            ThreadInfo2 ti = (ThreadInfo2) it.next();
            ThreadGroupNode group = getOrCreateGroup(ti.getGroupName());
            ThreadInfo2 replacedThread = group.addThread(ti);
            if (replacedThread == null) {
                sizeHint++;
            } else if (getSelectedItem() == replacedThread) {
                selectedThread = ti;
            }
        }

        // Sort threads inside each group.
        for (Iterator iterator = groupsByName.values().iterator(); iterator.hasNext();) {
            ThreadGroupNode node = (ThreadGroupNode) iterator.next();
            node.sortThreads();
        }

        if (selectedThread != null) {
            setSelectedItem(selectedThread);
        }

        // Rows change only when ReloadRunnable runs, not inside this call.
        FrontendUtil.invokeSafely(new ReloadRunnable(this, threadInfos));
    }

    void rebuildRows(Collection threadInfos) {
        ArrayList list = new ArrayList(sizeHint);
        list.add(ThreadGroupNode.ALL_GROUPS);
        Iterator iterator = groupsByName.values().iterator();

        int lastThreadIndex = 0;
        // With null, only the marker row is built.
        if (threadInfos != null) {
            while (iterator.hasNext()) {
                ThreadGroupNode group = (ThreadGroupNode) iterator.next();
                // This check runs before the group is added, so lastThreadIndex ends up as the
                // final group's row index.
                if (!iterator.hasNext()) {
                    lastThreadIndex = list.size();
                }
                list.add(group);
                for (Iterator it = group.getThreads().iterator(); it.hasNext();) {
                    ThreadInfo2 node = (ThreadInfo2) it.next();
                    // Threads missing from the collection are removed from the group's own list.
                    // Groups left empty stay as rows.
                    if (threadInfos.contains(node)) {
                        list.add(node);
                        // Entries are added here and are removed only by clear.
                        groupByThreadId.put(node.getThreadId(), group);
                    } else {
                        it.remove();
                    }
                }
            }
        }

        rows = list;
        firstThreadIndex = lastThreadIndex;

        refresh();
    }

    private ThreadGroupNode getOrCreateGroup(String groupName) {
        ThreadGroupNode group = (ThreadGroupNode) groupsByName.get(groupName);
        if (group == null) {
            group = new ThreadGroupNode(groupName);
            groupsByName.put(groupName, group);
            sizeHint++;
        }
        return group;
    }

    /**
     * No change event is fired here.
     */
    public void setRows(ArrayList rows, int firstThreadIndex) {
        this.rows = rows;
        this.firstThreadIndex = firstThreadIndex;
    }

    public ThreadGroupNode getGroupForThread(ThreadInfo2 thread) {
        return (ThreadGroupNode) groupByThreadId.get(thread.getThreadId());
    }

    /**
     * rows must already be built, by rebuildRows or setRows.
     */
    public void visit(SelectorListener v) {
        for (Iterator it = rows.iterator(); it.hasNext();) {
            v.visit(it.next());
        }
        v.finish();
    }
}
