package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.response.HeapDumpSetCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Generic base class for an object analysis that maps (keys denoting)
 * attributes onto an ObjectSet.
 */
public class ResultTable
{
  /**
   * map ({@link com.zendeno.core.model.ClassData ClassData},
   * {@link java.lang.Integer Integer} or
   * {@link com.zendeno.core.model.FieldDescriptor})
   * to {@link com.zendeno.core.analysis.ObjectSet ObjectSet}
   */
  private Map entries = new TreeMap();
  /**
   * Supplies the heap records for add(int, Object) and the empty views that become entries.
   */
  private HeapAnalysis snapshot;
  /**
   * Defaults to 0, and only the int constructor sets it. At 0 or 1, hasNoEntries ignores set sizes
   * and toPrefixedReport includes every entry.
   */
  private int minCount;

  public ResultTable(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  /**
   * The given map replaces the default TreeMap. With a HashMap the entry order is unspecified, so
   * callers should use toSortedReport rather than toLabeledReport.
   */
  public ResultTable(HeapAnalysis snapshot, Map entries)
  {
    this.snapshot = snapshot;
    this.entries = entries;
  }

  public ResultTable(HeapAnalysis snapshot, int minCount)
  {
    this.snapshot = snapshot;
    this.minCount = minCount;
  }

  /**
   * Add an object to the ObjectSet mapped from the specified key. Creates a
   * new mapping if one does not yet exist.
   *
   * @param objectIndex index of the object
   * @param key along which the object is filed
   */
  public void add(int objectIndex, Object key) throws IOException
  {
    // Looks up the record here so callers that already hold it can use the cheaper overload.
    add(snapshot.getHeapItem(objectIndex), objectIndex, key);
  }

  /**
   * Add an object to the ObjectSet mapped from the specified key. Creates a
   * new mapping if one does not yet exist.
   *
   * @param info object to set (passed in as optimization)
   * @param objectIndex the object's index in the snapshot
   * @param key along which the object is filed
   */
  public void add(HeapObjectInfo info, int objectIndex, Object key)
  {
    // Keys must be consistent with the map's ordering or equality. In a TreeMap, keys must be
    // mutually comparable.
    ObjectSet entry = entryFor(key);

    entry.add(info, objectIndex);
  }

  /**
   * Convert the result table into a report, labeling each entry with its
   * {@link java.lang.Object#toString() toString}().
   *
   * @param title label of the root node
   * @return the hierarchy report
   */
  public HeapDumpSetCollection toReport(String title)
  {
     return toLabeledReport(new ObjectLabeler(), title);
  }

  /**
   * Convert the result table into a report, using an object labeler to
   * label the entries.
   *
   * @param labeler the object labeler that provides appropriate labels for
   *   keys and their associated object sets
   * @param title label of the root node
   * @return the hierarchy report
   */
  public HeapDumpSetCollection toLabeledReport(ObjectLabeler labeler, String title)
  {
    HeapDumpSetCollection report = new HeapDumpSetCollection();

    // In a TreeMap, iteration runs from the smallest key to the largest, which the reversal below
    // relies on.
    for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext(); )
    {
      // get the next entry map
      Map.Entry entry = (Map.Entry)iterator.next();

      // label entries with descriptive text
      String label = labeler.label(entry.getKey());

      // add the node
      report.addEntry(label, (ObjectSet)entry.getValue());
    }

    // reverse the entries so that the greatest key comes first

    Collections.reverse(report.getEntries());

    report.withGroupsTitle(title);

    return report;
  }

  /**
   * Convert the result table into a report, creating the labels for entries
   * using an object labeler.
   *
   * @param labeler the object labeler that provides appropriate labels for
   *   keys and their associated object sets
   * @param comparator a comparator that sorts the map entries before filling
   *   the report
   * @param title label of the root node
   * @return the hierarchy report
   */
  public HeapDumpSetCollection toSortedReport(ObjectLabeler labeler, Comparator comparator,
                               String title)
  {
    // copy the map entries into a list so they can be sorted with the comparator

    List reportEntries = new ArrayList();

    // Entries are copied so that sorting never touches the map's own ordering.
    reportEntries.addAll(entries.entrySet());

    // sort the list
    Collections.sort(reportEntries, comparator);

    HeapDumpSetCollection report = new HeapDumpSetCollection();

    // add a report entry for each result table entry
    for (Iterator iterator = reportEntries.iterator(); iterator.hasNext(); )
    {
      // get the next entry map
      Map.Entry entry = (Map.Entry)iterator.next();

      // label entries with descriptive text
      String label = labeler.label(entry.getKey());

      // add the node
      report.addEntry(label, (ObjectSet)entry.getValue());
    }

    report.withGroupsTitle(title);

    return report;
  }

  /**
   * Convert the result table into a report, prefixing each entry with
   * a fixed text. Only entries with at least minCount objects are included,
   * they are sorted with {@link HeapDumpSetCollection#ENTRY_SIZE_ORDER} and truncated to the first
   * 500.
   *
   * @param labelPrefix prefix for an object's label
   * @param title label of the root node
   * @return the hierarchy report
   */
  public HeapDumpSetCollection toPrefixedReport(String labelPrefix, String title)
  {
    HeapDumpSetCollection report = new HeapDumpSetCollection();
    Iterator iterator = entries.entrySet().iterator();

    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // The concatenation turns the key into text through toString.
      String label = entry.getKey() + "";
      ObjectSet objectSet = (ObjectSet)entry.getValue();

      int size = objectSet.getInstanceCount() + objectSet.getArrayCount();
      // Sets smaller than minCount are dropped before sorting, so the 500 limit applies only to
      // the kept entries.
      if (size >= minCount)
      {
        report.addEntry(labelPrefix + label, objectSet);
      }
    }

    Collections.sort(report.getEntries(), HeapDumpSetCollection.ENTRY_SIZE_ORDER);

    // limit the number of entries
    final int maxEntries = 500;

    if (report.getEntries().size() > maxEntries)
    {
      // The sublist is copied into a new list so the report does not hold a view backed by the
      // full list.
      report.setEntries(new ArrayList(report.getEntries().subList(0, maxEntries)));
      report.setCapped(true);
    }

    report.withGroupsTitle(title);

    return report;
  }

  /**
   * Retrieve the set mapped to the specified key. If there is no such mapping,
   * a new one is created.
   *
   * @param object the key
   * @return the ObjectSet
   */
  private ObjectSet entryFor(Object object)
  {
    ObjectSet objectSet = (ObjectSet)entries.get(object);

    if (objectSet == null)
    {
      // One view is created per distinct key, and the first object filed under a new key creates
      // its entry.
      objectSet = snapshot.addView(false);

      entries.put(object, objectSet);
    }

    return objectSet;
  }

  /**
   * Checks whether this result table has any entries.
   *
   * @return whether the result table is empty
   */
  public boolean hasNoEntries()
  {
    // With minCount above 1, an entry only counts when its set is large enough. This matches the
    // filter in toPrefixedReport.
    if (minCount > 1)
    {
      for (Iterator iterator = entries.values().iterator(); iterator.hasNext(); )
      {
        ObjectSet set = (ObjectSet)iterator.next();
        if ((set.getInstanceCount() + set.getArrayCount()) >= minCount)
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return entries.isEmpty();
    }
  }
}
