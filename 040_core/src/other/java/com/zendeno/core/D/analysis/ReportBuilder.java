/*
 * Groups object ids under keys of type T, each key owning a SortedNodeList created lazily from the
 * snapshot, and renders them as an InspectionMessage. Entries can be emitted in reversed map order
 * with a labeler, sorted by a comparator, or as bucket labels filtered by a minimum size, sorted
 * by size and capped at 500. The threshold is used only by the bucketed report and
 * isBelowThreshold and defaults to 0.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.InspectionMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportBuilder<T> {
  private HeapAnalysis snapshot;
  /**
   * With this default TreeMap, keys must be Comparable; the map-taking constructor replaces it.
   */
  private Map<T, SortedNodeList> entries = new TreeMap<T, SortedNodeList>();
  private int threshold;

  public ReportBuilder(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public ReportBuilder(HeapAnalysis snapshot, Map<T, SortedNodeList> map) {
    this.snapshot = snapshot;
    entries = map;
  }

  public ReportBuilder(HeapAnalysis snapshot, int threshold) {
    this.snapshot = snapshot;
    this.threshold = threshold;
  }

  public void addObject(int oid, T type) throws IOException {
    addEntry(snapshot.getEntry(oid), oid, type);
  }

  public void addEntry(HeapObject entry, int oid, T type) {
    // The list for a new key is created on first use and stored in the map.
    entryFor(type).add(entry, oid);
  }

  public InspectionMessage toReport(String groupName) {
    return toReportWith(new Labeler<T>(), groupName);
  }

  public InspectionMessage toReportWith(Labeler<T> labeler, String groupName) {
    InspectionMessage data = new InspectionMessage();
    for (Map.Entry<T, SortedNodeList> e : entries.entrySet()) {
      data.addEntry(labeler.label(e.getKey()), e.getValue());
    }

    // Reverses the map order, so with the default TreeMap entries come out in descending key
    // order.
    Collections.reverse(data.getEntries());
    data.setTitle(groupName);
    return data;
  }

  public InspectionMessage toSortedReport(Labeler<T> labeler, Comparator<Map.Entry<T, SortedNodeList>> comp, String groupName) {
    List<Map.Entry<T, SortedNodeList>> sortedList = new ArrayList<Map.Entry<T, SortedNodeList>>();
    sortedList.addAll(entries.entrySet());

    Collections.sort(sortedList, comp);
    InspectionMessage data = new InspectionMessage();
    for (Map.Entry<T, SortedNodeList> e : sortedList) {
      data.addEntry(labeler.label(e.getKey()), e.getValue());
    }
    data.setTitle(groupName);
    return data;
  }

  public InspectionMessage toBucketedReport(String prefix, String groupName) {
    InspectionMessage data = new InspectionMessage();
    for (Map.Entry<T, SortedNodeList> e : entries.entrySet()) {
      SortedNodeList snodes = e.getValue();
      // Entries with fewer leaves plus branches than the threshold are skipped; a threshold of 0
      // keeps all.
      if (snodes.getLeafCount() + snodes.getBranchCount() < threshold) {
        continue;
      }

      data.addEntry(prefix + e.getKey(), snodes);
    }

    Collections.sort(data.getEntries(), InspectionMessage.SIZE_ORDER);

    int count = data.getEntries().size();
    // With 620 entries the first 500 after size sorting are kept, copied out of the subList view,
    // and the report is marked truncated.
    if (count > 500) {
      data.setEntries(new ArrayList<>(data.getEntries().subList(0, 500)));
      data.setTruncated(true);
    }

    data.setTitle(groupName);
    return data;
  }

  private SortedNodeList entryFor(T type) {
    SortedNodeList list = entries.get(type);
    if (list == null) {
      list = snapshot.newSnapshotRefs(false);
      entries.put(type, list);
    }

    return list;
  }

  public boolean isBelowThreshold() {
    // With threshold 5 and entry sizes 3 and 4 this returns true; thresholds of 0 or 1 just test
    // for no entries.
    if (threshold > 1) {
      for (SortedNodeList snodes : entries.values()) {
        if (snodes.getLeafCount() + snodes.getBranchCount() >= threshold) {
          return false;
        }
      }

      return true;
    }

    return entries.isEmpty();
  }

  /**
   * Labels with toString unless a subclass overrides label.
   */
  public static class Labeler<T> {
    public String label(T labeledObject) {
      return labeledObject.toString();
    }
  }
}
