/*
 * Keeps thread groups sorted by name and exposes them as a flat list: the all-threads marker, then
 * for each group an optional header followed by its threads. setThreads merges new records into
 * the groups, then defers rebuildElements through SwingUtils.runLater. The rebuild keeps only the
 * threads in the passed collection and fires a change. The model also holds per-thread states and
 * a focused thread for its ThreadCellRenderer, and getElementAt sets that renderer's row flags.
 */
package com.zendeno.frontend.d.b.thread;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.model.ThreadRecord;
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

public class ThreadListModel extends AbstractListModel<Object>
    implements ComboBoxModel<Object> {

    public static interface ElementVisitor {
        void visitElement(Object element);
        void visitEnd();
    }


    private TreeMap<String, ThreadGroup> groupsByName = new TreeMap<String, ThreadGroup>();
    /**
     * Filled by rebuildElements for the threads it keeps and emptied by clear.
     */
    private Map<Long, ThreadGroup> groupsByThreadId = new HashMap<Long, ThreadGroup>();
    private Object selected = ThreadGroup.ALL_THREADS;
    private ThreadCellRenderer renderer;
    private List<?> elements;
    /**
     * Initial size for the next element list: 1 for the marker plus one per group and thread ever
     * added; it grows and is never reset.
     */
    private int capacity = 1;
    /**
     * Position in elements where the last group's header is or would be; the renderer treats rows
     * from there on as the closing section.
     */
    private int groupIndex;
    private boolean groupable;
    private boolean flat;

    private Map<ThreadRecord, ThreadState> statusByThread = new HashMap<ThreadRecord, ThreadState>();

    private ThreadRecord focusedThread;

    public ThreadListModel(boolean groupable, boolean flat) {
        this.groupable = groupable;
        this.flat = flat;
        this.renderer = new ThreadCellRenderer(this);
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isGroupable() {
        return groupable;
    }

    public ThreadCellRenderer getRenderer() {
        return renderer;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public List<?> getElements() {
        return elements;
    }

    public void fireListChanged() {
        fireContentsChanged(this, 0, getSize());
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Identity comparison; the range -1..-1 is the combo box convention for a selection
        // change.
        if (selected != anItem) {
            selected = anItem;
            SwingLafUtils.runAndWait(new Runnable() {

                @Override
                public void run() {
                    fireContentsChanged(this, -1, -1);
                }
            });
        }
    }

    @Override
    public int getSize() {
        // Zero until the first rebuild or setElements call.
        return elements == null ? 0 : elements.size();
    }

    public ThreadGroup getGroup(String s) {
        return groupsByName.get(s);
    }

    @Override
    public Object getElementAt(int index) {
        // use local variable because list could be cleared at any
        // time in another thread
        List lst = this.elements;

        if (lst == null) {
            return null;
        }

        Object o = lst.get(index);

        // Side effect on the shared renderer: with groupIndex 4, rows 4 and up are flagged first.
        // A thread is flagged last when it ends the list or the next element is a group header.
        renderer.setFirst(index >= groupIndex);
        if (o instanceof ThreadRecord) {
            renderer.setLast(index == lst.size() - 1 || lst.get(index + 1) instanceof ThreadGroup);
        }

        return o;
    }

    public void clear() {
        groupsByName.clear();
        groupsByThreadId.clear();
        // A null filter leaves only the all-threads marker.
        rebuildElements((Collection<ThreadRecord>) null);
    }

    public synchronized void setThreads(Collection<ThreadRecord> threads) {
        ThreadRecord equalThread = null;

        for (ThreadRecord thread : threads) {
            String className = thread.getGroupName();
            ThreadGroup group = getOrCreateGroup(className);
            // A null result means a new thread, so the size hint grows. A replaced record that was
            // selected is swapped for its successor so the selection follows it.
            ThreadRecord oldThread = group.putThread(thread);
            if (oldThread == null) {
                capacity++; // list element count starting with ALL_THREADS
            } else if (getSelectedItem() == oldThread) {
                equalThread = thread; // focus the new one instead of the old thread
            }
        }

        // Every group is reindexed because putThread does not update positions.
        for (ThreadGroup group : groupsByName.values()) {
            group.reindex();
        }

        if (equalThread != null) {
            setSelectedItem(equalThread);
        }

        // The rebuild uses this same collection, so only threads passed in this call survive it.
        final Collection<ThreadRecord> parentThreads = threads;
        SwingUtils.runLater(new Runnable() {
            @Override
            public void run() {
                rebuildElements(parentThreads);
            }
        });
    }

    public ThreadState getStatus(ThreadRecord thread) {
        return statusByThread.get(thread);
    }

    private void rebuildElements(Collection<ThreadRecord> filter) {
        List<Object> useList = new ArrayList<Object>(capacity);
        useList.add(ThreadGroup.ALL_THREADS); // always on top

        Iterator<ThreadGroup> it = groupsByName.values().iterator();
        int useGroupIndex = 0;
        // a null filter means the model has been cleared
        if (filter != null) {
            while (it.hasNext()) {
                ThreadGroup group = it.next();
                // The last group's position is taken before its header is added, e.g. [all, gA,
                // t1, t2] followed by last group gB gives 4; with no groups it stays 0.
                if (!it.hasNext()) {
                    useGroupIndex = useList.size();
                }
                // Flat models and groups holding one virtual thread get no header; a group left
                // empty still gets one when not flat.
                if (!flat && !group.hasSingleIdleThread()) {
                    useList.add(group);
                }

                Iterator<ThreadRecord> threadIt = group.getThreads().iterator();
                while (threadIt.hasNext()) {
                    ThreadRecord thread = threadIt.next();
                    if (filter.contains(thread)) {
                        useList.add(thread);
                        groupsByThreadId.put(thread.getThreadId(), group);
                    } else {
                        // Threads not passed in are removed from the group itself, not just
                        // hidden.
                        threadIt.remove();
                    }
                }
                group.reindex();
            }
        }
        elements = useList;
        groupIndex = useGroupIndex;
        fireListChanged();
    }

    private ThreadGroup getOrCreateGroup(String className) {
        if (className == null) {
            className = "<default>";
        }

        ThreadGroup group = groupsByName.get(className);
        if (group == null) {
            group = new ThreadGroup(className);
            groupsByName.put(className, group);
            capacity++;
        }
        return group;
    }

    public void setElements(List<?> elements, int groupIndex) {
        // Replaces the list and index without firing; call fireListChanged afterwards.
        this.elements = elements;
        this.groupIndex = groupIndex;
    }

    public ThreadGroup getGroupOf(ThreadRecord thread) {
        // Null for any thread that no rebuild has kept yet.
        return groupsByThreadId.get(thread.getThreadId());
    }

    public void visit(ElementVisitor visitor) {
        // Needs a list from a rebuild or setElements, because elements is null before that.
        for (Object o : elements) {
            visitor.visitElement(o);
        }
        visitor.visitEnd();
    }

    public void putStatus(ThreadRecord thread, ThreadState status) {
        statusByThread.put(thread, status);
    }

    public void setFocusedThread(ThreadRecord thread) {
        focusedThread = thread;
    }

    public ThreadRecord getFocusedThread() {
        return focusedThread;
    }
}
