package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.response.HeapDumpSetCollection;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Groups values into buckets (usually sets of objects) using arbitrarily chosen
 * thresholds.
 */
public abstract class BucketedGrouping
{
  /**
   * Sorted map of buckets. The TreeMap will take care of ordering the buckets
   * based on the compareTo function of the thresholds.
   */
  protected SortedMap groups = new TreeMap();

  /**
   * Values that are not greater than this limit are ignored.
   */
  private long threshold = 0;

  /**
   * Supplies both the heap records for addValue(int, long) and the empty ObjectSet views that
   * become buckets.
   */
  private HeapAnalysis snapshot;

  /**
   * Create a BucketedGrouping.
   *
   * @param threshold values that are not greater than this limit are ignored
   * @param snapshot  the snapshot this grouping runs on
   */
  public BucketedGrouping(long threshold, HeapAnalysis snapshot)
  {
    this.threshold = threshold;
    this.snapshot = snapshot;
  }

  /**
   * Create or lookup the bucket for the value and add the object whose
   * value belongs to the bucket.
   */
  public void addValue(int index, long value) throws IOException
  {
    // The threshold is exclusive: with threshold 9, a value of 9 is dropped and 10 is kept. The
    // check runs before the heap lookup, so ignored values cost no read.
    if (value > threshold)
    {
      addValue(snapshot.getHeapItem(index), index, value);
    }
  }

  /**
   * Create or lookup the bucket for the value and add the object whose
   * value belongs to the bucket.
   */
  public void addValue(HeapObjectInfo info, int index, long value)
  {
    // Repeated here because callers may use this overload directly with a record they already
    // hold.
    if (value > threshold)
    {
      // Values that map to the same key share one bucket, so the number of buckets depends on how
      // coarse keyOf is.
      ObjectSet bucket = bucketFor(value);

      bucket.add(info, index);
    }
  }

  /**
   * Convert this grouping to a report.
   * @param entryName label of an entry, passed to {@link #labelFor}
   * @param title     the title of the report
   * @return the report
   */
  public HeapDumpSetCollection toReport(String entryName, String title)
  {
    HeapDumpSetCollection report = new HeapDumpSetCollection();

    // iterate over groups, smallest key first
    for (Iterator iterator = groups.entrySet().iterator(); iterator.hasNext(); )
    {
      // The keys are the Longs built in bucketFor, so the cast in the next line always holds.
      Map.Entry entry = (Map.Entry)iterator.next();

      // get the current key and the data
      Long count = (Long)entry.getKey();
      ObjectSet objectSet = (ObjectSet)entry.getValue();

      // label the entry and add it
      report.addEntry(labelFor(entryName, count), objectSet);
    }

    // reverse the list because the TreeMap returned it as smallest key first and
    // the report starts with the greatest key
    Collections.reverse(report.getEntries());

    // The title is set after the reversal, so it never depends on the entry order.
    report.withGroupsTitle(title);

    return report;
  }

  /**
   * Construct a heading for the values for a bucket.
   *
   * @param entryName bucket description
   * @param count     key value for the bucket
   * @return the label for the bucket
   */
  protected abstract String labelFor(String entryName, Long count);

  /**
   * Turn a threshold value into a suitable key value for grouping it.
   *
   * @param value the threshold value
   * @return the key value
   */
  protected abstract long keyOf(long value);

  /**
   * Lookup or create the bucket for a given value.
   *
   * @param value the value whose bucket should be looked up
   * @return the bucket
   */
  private ObjectSet bucketFor(long value)
  {
    // Boxing the key lets the TreeMap order the buckets by the Long natural order. Two values with
    // equal keys compare equal even as distinct Long objects.
    Long key = Long.valueOf(keyOf(value));
    ObjectSet bucket = (ObjectSet)groups.get(key);

    if (bucket == null)
    {
      // The bucket is created lazily, so no empty bucket ever appears in the report.
      bucket = snapshot.addView(false);

      groups.put(key, bucket);
    }

    return bucket;
  }

  /**
   * Check whether this grouping contains no data.
   *
   * @return true if there are no entries to report
   */
  public boolean isEmpty()
  {
    // This is empty exactly when no value was ever above the threshold.
    return groups.isEmpty();
  }
}
