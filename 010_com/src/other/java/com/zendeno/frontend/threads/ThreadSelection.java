/*
 * Wraps a chooser value, which is the ALL_THREADS marker, a thread record or a thread group, and
 * classifies it once into a mode. From that mode it derives a session request, the set of selected
 * threads, a string key and a label. Equality compares only the wrapped value.
 */
package com.zendeno.frontend.threads;

import com.zendeno.core.session.requests.ThreadSelectionRequest;
import com.zendeno.core.threads.ThreadRecord;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ThreadSelection {
  private static final int MODE_ALL = 1;
  private static final int MODE_THREAD = 2;
  private static final int MODE_GROUP = 3;

  private int mode;
  private Object value;
  private ThreadRecord thread;
  private ThreadGroup group;

  /**
   * Other non-null values throw IllegalStateException, and null throws NullPointerException from
   * getClass, so every instance has one of the three modes.
   */
  public ThreadSelection(Object value) {
    this.value = value;
    if (value == ThreadGroup.ALL_THREADS) {
      mode = MODE_ALL;
    } else if (value instanceof ThreadRecord) {
      mode = MODE_THREAD;
      thread = (ThreadRecord) value;
    } else if (value instanceof ThreadGroup) {
      mode = MODE_GROUP;
      group = (ThreadGroup) value;
    } else {
      throw new IllegalStateException("Unknown selection item: " + value.getClass().getName());
    }
  }

  public ThreadSelectionRequest toRequest() {
    if (value == ThreadGroup.ALL_THREADS) {
      // A null group and a null id list stand for all threads.
      return new ThreadSelectionRequest(null, null);
    } else if (thread != null) {
      return new ThreadSelectionRequest(null, Collections.singletonList(thread.getThreadId()));
    } else if (group != null) {
      // The request lists the ids of the group's threads at the time of the call.
      return new ThreadSelectionRequest(group.getName(),
          group.getThreads().stream().map(ThreadRecord::getThreadId).toList());
    } else {
      throw new IllegalStateException("Unknown selection item: " + value.getClass().getName());
    }
  }

  public Object getValue() {
    return value;
  }

  /**
   * Null means all threads; a group yields a copy of its current threads.
   */
  public Set<ThreadRecord> getThreads() {
    return switch (mode) {
      case MODE_ALL -> null;
      case MODE_THREAD -> Collections.singleton(thread);
      case MODE_GROUP -> new HashSet<>(group.getThreads());
      default -> throw new RuntimeException("Unknown selection mode: " + mode);
    };
  }

  public String getKey() {
    return switch (mode) {
      case MODE_ALL -> "__zendeno_ALL_THREADS";
      // For example, thread id 42 gives the key __zendeno_THREAD_42.
      case MODE_THREAD -> "__zendeno_THREAD_" + thread.getThreadId();
      case MODE_GROUP -> "__zendeno_THREADGROUP_" + group.getName();
      default -> throw new RuntimeException("Unknown selection mode: " + mode);
    };
  }

  @Override
  public String toString() {
    return switch (mode) {
      case MODE_ALL -> "All threads";
      case MODE_THREAD -> thread.toString();
      case MODE_GROUP -> group.getName();
      default -> throw new RuntimeException("Unknown selection mode: " + mode);
    };
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ThreadSelection selection = (ThreadSelection) o;
    if (!Objects.equals(value, selection.value)) {
      return false;
    }
    return true;
  }

  /**
   * All matches anything, and a single thread matches nothing. A group matches when the other
   * value is one of its threads, so another group selection or All is not matched.
   */
  public boolean matches(ThreadSelection other) {
    Object otherValue = other.value;
    return switch (mode) {
      case MODE_ALL -> true;
      case MODE_THREAD -> false;
      case MODE_GROUP -> {
        for (ThreadRecord thread : group.getThreads()) {
          if (thread.equals(otherValue)) {
            yield true;
          }
        }

        yield false;
      }
      default -> throw new RuntimeException("Unknown selection mode: " + mode);
    };
  }
}
