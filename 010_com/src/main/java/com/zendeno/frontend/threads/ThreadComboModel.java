/*
 * Holds the thread groups and threads of a thread chooser as one flat list: an All entry, then,
 * for each group in name order, an optional group row followed by its threads. updateThreads
 * merges incoming records into groups keyed by name, re-sorts them and schedules a rebuild on the
 * GUI thread. rebuildItems keeps only the threads in the passed collection and records where the
 * last group starts. getElementAt passes row position flags to the shared renderer as it hands out
 * each element, so the renderer's state depends on the order in which elements are fetched.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.agent.util.collections.IdCollection;
import com.zendeno.agent.util.collections.IdSet;
import com.zendeno.core.session.SessionData;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.core.threads.ThreadStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ThreadComboModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
  /**
   * Sorted by name, so rebuilt items list the groups alphabetically.
   */
  private TreeMap<String, ThreadGroup> groupsByName = new TreeMap<String, ThreadGroup>();
  /**
   * Filled during rebuild, mapping a thread id to the group that holds it; entries are removed
   * only by clearAll.
   */
  private Map<Long, ThreadGroup> groupsById = new HashMap<Long, ThreadGroup>();
  private Object selected = ThreadGroup.ALL_THREADS;
  private ThreadTreeCellRenderer renderer;
  private List<?> items;
  /**
   * Capacity hint for the rebuilt list. It starts at 1 for the All entry and grows by one for each
   * new group and for each newly added thread.
   */
  private int expectedSize = 1;
  /**
   * Index in items of the first row of the last group; rows at or after it are flagged as
   * belonging to the last group.
   */
  private int firstThreadIndex;
  private boolean showAllItem;
  private boolean hideSingleThreadGroups;
  private SessionData dataSource;
  private Map<ThreadRecord, ThreadStatus> statesByThread = new HashMap<ThreadRecord, ThreadStatus>();

  public ThreadComboModel(boolean showAllItem, boolean hideSingleThreadGroups, SessionData dataSource) {
    this.showAllItem = showAllItem;
    this.hideSingleThreadGroups = hideSingleThreadGroups;
    this.dataSource = dataSource;
    renderer = new ThreadTreeCellRenderer(this);
  }

  public SessionData getDataSource() {
    return dataSource;
  }

  public boolean isHideSingleThreadGroups() {
    return hideSingleThreadGroups;
  }

  public boolean isShowAllItem() {
    return showAllItem;
  }

  public ThreadTreeCellRenderer getRenderer() {
    return renderer;
  }

  public int getFirstThreadIndex() {
    return firstThreadIndex;
  }

  public List<?> getItems() {
    return items;
  }

  public void fireItemsChanged() {
    fireContentsChanged(this, 0, getSize());
  }

  @Override
  public Object getSelectedItem() {
    return selected;
  }

  @Override
  public void setSelectedItem(Object newItem) {
    // Compares by identity, so an equal but distinct record still triggers a change event.
    if (selected != newItem) {
      selected = newItem;

      // getElementAt updates the renderer while listeners read the elements,
      // so the notification goes through the GUI thread helper.
      GuiUtils.runOnEdtAndWait(new Runnable() {
        @Override
        public void run() {
          // The -1 range is the usual combo box signal that only the selection changed.
          fireContentsChanged(this, -1, -1);
        }
      });
    }
  }

  @Override
  public int getSize() {
    return items == null ? 0 : items.size();
  }

  public ThreadGroup getGroup(String name) {
    return groupsByName.get(name);
  }

  @Override
  public Object getElementAt(int index) {
    List list = items;
    if (list == null) {
      return null;
    }

    Object object = list.get(index);
    // The renderer is shared by all rows, so these flags describe only the element fetched last,
    // and rendering must follow each getElementAt call. Example: with firstThreadIndex 3, rows 3
    // and up get lastInGroup true.
    renderer.setLastInGroup(index >= firstThreadIndex);
    if (object instanceof ThreadRecord) {
      // True when the thread is the final row or the next row is a group header; for example,
      // items [All, G, t1, t2] give false for t1 and true for t2.
      renderer.setFirstInGroup(index == list.size() - 1 || list.get(index + 1) instanceof ThreadGroup);
    }

    return object;
  }

  public void clearAll() {
    groupsByName.clear();
    groupsById.clear();
    rebuildItems(null);
  }

  /**
   * Synchronized against other update calls; the rebuild itself runs later on the GUI thread and
   * sees the group contents as they are at that time.
   */
  public synchronized void updateThreads(Collection<ThreadRecord> threads) {
    ThreadRecord toSelect = null;

    for (ThreadRecord thread : threads) {
      ThreadGroup group = getOrCreateGroup(thread.getGroupName());
      ThreadRecord oldThread = group.replaceThread(thread);

      // Only a record with no predecessor grows the size hint; a record that replaces the selected
      // one moves the selection onto the replacement.
      if (oldThread == null) {
        expectedSize++;
      } else if (getSelectedItem() == oldThread) {
        toSelect = thread;
      }
    }

    for (ThreadGroup group : groupsByName.values()) {
      group.sortThreads();
    }

    if (toSelect != null) {
      setSelectedItem(toSelect);
    }

    // The collection passed in also acts as a filter: threads not in it are dropped from their
    // groups during the rebuild.
    GuiUtils.runOnEdt(() -> rebuildItems(threads));
  }

  public ThreadStatus getThreadState(ThreadRecord record) {
    return statesByThread.get(record);
  }

  /**
   * A null argument, as from clearAll, leaves only the All entry and sets firstThreadIndex to 0.
   */
  private void rebuildItems(Collection<ThreadRecord> selectedThreads) {
    List<Object> newItems = new ArrayList<Object>(expectedSize);
    newItems.add(ThreadGroup.ALL_THREADS);

    Iterator iterator = groupsByName.values().iterator();
    int newFirstIndex = 0;

    if (selectedThreads != null) {
      IdCollection threadIds = new IdSet(selectedThreads.size());
      for (ThreadRecord selectedThread : selectedThreads) {
        threadIds.add(selectedThread.getThreadId());
      }
      while (iterator.hasNext()) {
        ThreadGroup group = (ThreadGroup) iterator.next();
        // Captured before this group's rows are added, so it points at the last group's header, or
        // at its first thread when the header is skipped. Example: groups A(a1) and B(b1) with
        // headers give [All, A, a1, B, b1] and index 3.
        if (!iterator.hasNext()) {
          newFirstIndex = newItems.size();
        }

        // The header is skipped when single-thread groups are hidden, and also for a group whose
        // only entry is a group-entry record.
        if (!hideSingleThreadGroups && !group.isSingleHiddenThread()) {
          newItems.add(group);
        }

        Iterator threadIterator = group.getThreads().iterator();
        while (threadIterator.hasNext()) {
          ThreadRecord thread = (ThreadRecord) threadIterator.next();
          if (thread == null || !threadIds.contains(thread.getThreadId())) {
            // Removes the thread from the group itself, not just from the shown list, so later
            // updates start from the filtered contents.
            threadIterator.remove();
          } else {
            newItems.add(thread);
            groupsById.put(thread.getThreadId(), group);
          }
        }

        // Sorting again after removals rebuilds the index map that replaceThread relies on.
        group.sortThreads();
      }
    }

    items = newItems;
    firstThreadIndex = newFirstIndex;

    fireItemsChanged();
  }

  private ThreadGroup getOrCreateGroup(String groupName) {
    if (groupName == null) {
      // Threads without a group name all share one group under this label.
      groupName = "<default>";
    }

    ThreadGroup group = groupsByName.get(groupName);
    if (group == null) {
      group = new ThreadGroup(groupName);
      groupsByName.put(groupName, group);
      expectedSize++;
    }
    return group;
  }

  /**
   * Replaces the items without firing an event or changing the groups, so listeners are not
   * notified by this call.
   */
  public void setItems(List<?> items, int firstThreadIndex) {
    this.items = items;
    this.firstThreadIndex = firstThreadIndex;
  }

  public ThreadGroup getGroupOf(ThreadRecord record) {
    return groupsById.get(record.getThreadId());
  }

  /**
   * Requires non-null items; visitEnd is called once after every item has been visited.
   */
  public void visitItems(ItemVisitor visitor) {
    for (Object item : items) {
      visitor.visitItem(item);
    }

    visitor.visitEnd();
  }

  public interface ItemVisitor {
    void visitItem(Object item);

    void visitEnd();
  }
}
