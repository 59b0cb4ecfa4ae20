/*
 * Holds the thread records of one named group in a list kept sorted by thread name and then id,
 * with a map from each record to its list index. replaceThread finds an earlier record through
 * that map and either swaps in the new one in place or appends it. sortThreads must run afterward
 * to restore the order and rebuild the map. Groups compare and are equal by name, and the
 * ALL_THREADS marker stands for every thread.
 */
package com.zendeno.frontend.threads;

import com.zendeno.core.threads.ThreadRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadGroup implements Comparable {
  public static final Object ALL_THREADS = new Object();

  private static ThreadComparator comparator = new ThreadComparator();

  private String name;
  private List<ThreadRecord> threads = new ArrayList<ThreadRecord>();
  /**
   * Valid only right after sortThreads; additions and removals in between shift positions without
   * updating this map.
   */
  private Map<ThreadRecord, Integer> indexes = new HashMap<ThreadRecord, Integer>();

  public ThreadGroup(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getThreadCount() {
    return threads.size();
  }

  public List<ThreadRecord> getThreads() {
    return threads;
  }

  public ThreadRecord findThread(String threadName) {
    for (ThreadRecord thread : threads) {
      if (thread.getThreadName().equals(threadName)) {
        return thread;
      }
    }

    return null;
  }

  /**
   * The lookup uses ThreadRecord equality. An equal record with the same name is replaced in place
   * and the old one returned; one with a different name is removed and the new one appended, and
   * the old one is still returned. A null result means the record was new.
   */
  public ThreadRecord replaceThread(ThreadRecord newThread) {
    ThreadRecord oldThread = null;
    Integer index = indexes.get(newThread);
    if (index != null) {
      oldThread = threads.get(index);
      if (oldThread.getThreadName().equals(newThread.getThreadName())) {
        threads.set(index, newThread);
        return oldThread;
      } else {
        threads.remove(oldThread);
      }
    }

    threads.add(newThread);
    return oldThread;
  }

  @Override
  public int compareTo(Object o) {
    return (compareToGroup((ThreadGroup) o));
  }

  public int compareToGroup(ThreadGroup group) {
    return name.compareTo(group.name);
  }

  @Override
  public boolean equals(Object thread) {
    if (thread instanceof ThreadGroup) {
      return ((ThreadGroup) thread).name.equals(name);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return name;
  }

  public void sortThreads() {
    indexes.clear();

    threads.sort(comparator);
    for (int i = 0; i < threads.size(); i++) {
      ThreadRecord thread = threads.get(i);
      indexes.put(thread, i);
    }
  }

  /**
   * True for a group holding just one group-entry record; for such a group the model shows no
   * header row.
   */
  public boolean isSingleHiddenThread() {
    return threads.size() == 1 && threads.getFirst().isGroupEntry();
  }

  private static class ThreadComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
      return compareThreads((ThreadRecord) object1, (ThreadRecord) object2);
    }

    /**
     * For example, main with id 5 sorts after main with id 2 and before worker with id 1.
     */
    public int compareThreads(ThreadRecord object1, ThreadRecord object2) {
      ThreadRecord thread1 = (ThreadRecord) object1;
      ThreadRecord thread2 = (ThreadRecord) object2;

      return thread1.getThreadName().compareTo(thread2.getThreadName()) != 0 ? thread1.getThreadName().compareTo(
          thread2.getThreadName()) : Long.compare(thread1.getThreadId(), thread2.getThreadId());
    }
  }
}
