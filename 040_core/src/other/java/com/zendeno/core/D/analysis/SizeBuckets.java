/*
 * The base class for grouping heap objects into ranges of a numeric size. A subclass supplies
 * bucketOf, which picks a bucket key, and formatLabel, which names a bucket. addObjects and
 * addEntry file each object whose size is above minSize into a node list per key. toResult turns
 * the lists into result sections.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.InspectionMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.retrotranslator.runtime.java.lang._Long;

public abstract class SizeBuckets {

  /**
   * A TreeMap keeps keys ascending, so reversing the sections in toResult yields descending keys.
   */
  protected SortedMap<Long, SortedNodeList> buckets = new TreeMap<Long, SortedNodeList>();
  private long minSize = 0;
  private HeapAnalysis dump;

  protected abstract long bucketOf(long value);

  protected abstract String formatLabel(String superDesc, Long size);

  public SizeBuckets(final long minSize, final HeapAnalysis dump) {
    this.minSize = minSize;
    this.dump = dump;
  }

  public void addObjects(final int id, final long size) throws IOException {
    // The test is strictly greater: a size equal to minSize is dropped, and a minSize of -1 keeps
    // size 0.
    if (size > minSize) {
      addEntry(dump.getEntry(id), id, size);
    }
  }

  public void addEntry(final HeapObject entry, final int id, final long size) {
    // The check is repeated here because callers may pass a HeapObject directly without going
    // through addObjects.
    if (size > minSize) {
      bucketFor(size).add(entry, id);
    }
  }

  public InspectionMessage toResult(final String superDesc, final String title) {
    InspectionMessage result = new InspectionMessage();
    for (Map.Entry<Long, SortedNodeList> e : buckets.entrySet()) {
      result.addSection(formatLabel(superDesc, e.getKey()), e.getValue());
    }
    // largest buckets first
    Collections.reverse(result.getSections());
    result.setTitle(title);
    return result;
  }

  /**
   * Objects with the same bucketOf result share one list, which is created the first time that key
   * is seen.
   */
  private SortedNodeList bucketFor(final long size) {
    Long bucketId = _Long.valueOf(bucketOf(size));
    SortedNodeList b = buckets.get(bucketId);
    if (b == null) {
      b = dump.newSnapshotRefs(false);
      buckets.put(bucketId, b);
    }
    return b;
  }

  /**
   * @return true if this bucket set does not contain any elements
   */
  public boolean isEmpty() {
    return buckets.isEmpty();
  }
}
