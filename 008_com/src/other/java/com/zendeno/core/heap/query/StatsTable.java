/*
 * Keeps one CallStats per key, created on first use through HeapAccess.createStats. record fetches
 * a CallRecorder for a time and feeds it to that key's stats. The table methods turn the map into
 * InspectionResult rows in one of three ways: reversed map order, a caller-supplied sort, or
 * filtered by threshold and capped at 500 rows. isIdle tells whether any row would pass that
 * filter.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.heap.CallStats;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.comm.response.InspectionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class StatsTable<T>
{
  /**
   * A TreeMap without a comparator needs Comparable keys. The second constructor replaces this map
   * with the caller's, keeping a reference to it rather than a copy.
   */
  private Map<T,CallStats> entries = new TreeMap<T,CallStats>();
  private HeapAccess factory;
  /**
   * Stays 0 unless the third constructor is used, in which case toTopTable keeps every entry.
   */
  private int threshold;

  public StatsTable(HeapAccess factory)
  {
    this.factory = factory;
  }

  public StatsTable(HeapAccess factory, Map<T,CallStats> entries)
  {
    this.factory = factory;
    this.entries = entries;
  }

  public StatsTable(HeapAccess factory, int threshold)
  {
    this.factory = factory;
    this.threshold = threshold;
  }

  public void record(int time, T key) throws IOException
  {
    CallRecorder recorder = factory.recorderAt(time);
    recordWith(recorder,time,key);
  }

  public void recordWith(CallRecorder recorder, int time, T key)
  {
    statsFor(key).record(recorder,time);
  }

  public InspectionResult toTable(String name)
  {
    return toTableWith(new KeyFormatter<T>(),name);
  }

  public InspectionResult toTableWith(final KeyFormatter<T> formatter, String name)
  {
    InspectionResult result = new InspectionResult();
    for(Entry<T,CallStats> e : entries.entrySet())
      result.addEntry(formatter.format(e.getKey()),e.getValue());
    // Rows are added in map order and then reversed, so with the default TreeMap keys 1, 2, 3 come
    // out as 3, 2, 1.
    Collections.reverse(result.getEntries());
    result.setTitle(name);
    return result;
  }

  public InspectionResult toSortedTable(final KeyFormatter<T> formatter,
                                        Comparator<Entry<T,CallStats>> comp,
                                        String name)
  {
    List<Entry<T,CallStats>> sorted;
    sorted = new ArrayList<Entry<T,CallStats>>();
    // Sorting a separate list leaves the map's own ordering untouched.
    sorted.addAll(entries.entrySet());
    Collections.sort(sorted,comp);
    InspectionResult result = new InspectionResult();
    for(Entry<T,CallStats> e : sorted)
      result.addEntry(formatter.format(e.getKey()),e.getValue());
    result.setTitle(name);
    return result;
  }

  public InspectionResult toTopTable(String prefix, String title)
  {
    InspectionResult result = new InspectionResult();

    for(Entry<T,CallStats> e : entries.entrySet())
    {
      CallStats stats = e.getValue();
      // With threshold 5, stats with 3 hits and 2 misses pass, while 3 hits and 1 miss do not.
      if (stats.getHits()+stats.getMisses()>=threshold)
        result.addEntry(prefix+e.getKey(),stats);
    }

    Collections.sort(result.getEntries(), InspectionResult.BY_TOTAL);
    if (result.getEntries().size()>500)
    {
      // The first 500 rows by BY_TOTAL are copied into a new list, and setTruncated marks that
      // rows were dropped.
      result.setEntries(new ArrayList<>(result.getEntries().subList(0,500)));
      result.setTruncated(true);
    }

    result.setTitle(title);
    return result;
  }

  private CallStats statsFor(T key)
  {
    CallStats stats = entries.get(key);
    if (stats==null)
    {
      stats = factory.createStats(false);
      entries.put(key,stats);
    }
    return stats;
  }

  public boolean isIdle()
  {
    // Above 1, the same hits-plus-misses test as toTopTable decides. At 1 or below, any stored
    // entry counts, even one with zero hits and misses.
    if (threshold>1)
    {
      for(CallStats stats : entries.values())
      {
        if (stats.getHits()+stats.getMisses()>=threshold)
          return false;
      }
      return true;
    }
    else
      return entries.isEmpty();
  }

  /**
   * Override format to change how keys are shown in toTableWith and toSortedTable.
   */
  static public class KeyFormatter<T>
  {
    /**
     * Formats the key of an entry.
     */
    public String format(T key)
    {
      return key.toString();
    }
  }
}
