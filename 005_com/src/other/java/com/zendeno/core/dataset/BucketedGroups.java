/*
 * Sorts sampled heap objects into result pages keyed by a size bucket that subclasses compute, and
 * turns those pages into one labelled collection. Samples at or below `bucketSize` are ignored.
 */
package com.zendeno.core.dataset;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class BucketedGroups {
  protected SortedMap<Long, ObjectPage> groups = new TreeMap<>();
  private long bucketSize;
  private HeapAnalysis session;

  public BucketedGroups(long bucketSize, HeapAnalysis session) {
    this.bucketSize = bucketSize;
    this.session = session;
  }

  protected abstract long bucketKey(long size);

  protected abstract String bucketLabel(String unit, Long key);

  /**
   * The size is checked before the heap item is read, so small objects cost no read.
   */
  public void addSample(int objID, long size) throws IOException {
    if (size > bucketSize) {
      addSample(session.readHeapItem(objID), objID, size);
    }
  }

  public void addSample(ObjectInfo entry, int objID, long size) {
    if (size > bucketSize) {
      ObjectPage value = groupFor(size);

      value.addEntry(entry, objID);
    }
  }

  public HeapDumpSetCollection toResult(String unit, String title) {
    HeapDumpSetCollection result = new HeapDumpSetCollection();

    for (Map.Entry<Long, ObjectPage> entry : groups.entrySet()) {
      result.addEntry(bucketLabel(unit, entry.getKey()), entry.getValue());
    }

    // `groups` iterates in ascending key order, so reversing lists the largest bucket key first.
    Collections.reverse(result.getEntries());
    result.setGroupsColumn(title);

    return result;
  }

  private ObjectPage groupFor(long size) {
    Long key = bucketKey(size);
    ObjectPage value = groups.get(key);
    if (value == null) {
      value = session.createResultSet(false);
      groups.put(key, value);
    }

    return value;
  }

  public boolean isEmpty() {
    return groups.isEmpty();
  }
}
