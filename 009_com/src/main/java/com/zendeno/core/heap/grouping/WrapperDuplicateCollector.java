/*
 * Sorts heap object ids into one ObjectGroup per key of type T, then turns those groups into a
 * MessageResult. Callers feed ids through addToGroup or addReference, and groupFor creates each
 * key's group the first time that key is seen. A report is then built in one of three ways:
 * reversed map order, a caller's comparator, or prefixed labels filtered by minCount, sorted and
 * capped at 500 groups. belowMinCount lets a caller decide, before building anything, whether a
 * report would have content.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.HeapObject2;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.source.result.MessageResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WrapperDuplicateCollector<T> {
  /**
   * The default TreeMap orders keys naturally, so T must be Comparable unless a map is passed in;
   * a HashMap passed in leaves the order of toReportWithLabeler unspecified.
   */
  private Map<T, ObjectGroup> groups = new TreeMap<>();

  private HeapDump snapshot;

  /**
   * Stays 0 unless the third constructor is used, so toPrefixedReport then keeps every group and
   * belowMinCount reduces to an emptiness check.
   */
  private int minCount;

  public WrapperDuplicateCollector(HeapDump snapshot) {
    this.snapshot = snapshot;
  }

  public WrapperDuplicateCollector(HeapDump snapshot, Map<T, ObjectGroup> map) {
    this.snapshot = snapshot;
    groups = map;
  }
  
  public WrapperDuplicateCollector(HeapDump snapshot, int minCount) {
    this.snapshot = snapshot;
    this.minCount = minCount;
  }
  
  /**
   * Looks the object up in the snapshot before grouping it; addReference serves callers that
   * already hold the node.
   */
  public void addToGroup(int id, T key) throws IOException {
    HeapObject2 node = snapshot.getObject(id);
    addReference(node, id, key);
  }

  public void addReference(HeapObject2 node, int id, T key) {
    groupFor(key).add(node, id);
  }

  public MessageResult toReport(String columnHeader) {
    return toReportWithLabeler(new Labeler<T>(), columnHeader);
  }

  public MessageResult toReportWithLabeler(Labeler<T> labeler, String columnHeader) {
    MessageResult result = new MessageResult();

    for (Map.Entry<T, ObjectGroup> e: groups.entrySet()) {
      result.addGroup(labeler.label(e.getKey()), e.getValue());
    }
    // Reversing the natural-order listing puts the largest keys first, e.g. Integer keys 1, 2, 5
    // are reported as 5, 2, 1.
    Collections.reverse(result.getGroups());

    result.setColumnTitle(columnHeader);

    return result;
  }

  public MessageResult toSortedReport(Labeler<T> labeler, Comparator<Map.Entry<T, ObjectGroup>> comparator, 
                                      String columnHeader) {
    List<Map.Entry<T, ObjectGroup>> items = new ArrayList<>(groups.entrySet());
    items.sort(comparator);
    
    MessageResult result = new MessageResult();
    for (Map.Entry<T, ObjectGroup> e: items) {
      result.addGroup(labeler.label(e.getKey()), e.getValue());
    }

    result.setColumnTitle(columnHeader);

    return result;
  }

  public MessageResult toPrefixedReport(String prefix, String columnHeader) {
    MessageResult result = new MessageResult();

    for (Map.Entry<T, ObjectGroup> e: groups.entrySet()) {
      ObjectGroup group = e.getValue();
      if (group.size() >= minCount) {
        result.addGroup(prefix + e.getKey(), group);
      }
    }

    // Sorting comes before truncation, so the 500 groups that are kept are the first ones under
    // GROUP_COMPARATOR rather than the first in map order.
    result.getGroups().sort(MessageResult.GROUP_COMPARATOR);
    
    if (result.getGroups().size() > 500) {
      // Copying the sublist stops the result from holding a view backed by the full list.
      result.setGroups(new ArrayList<>(result.getGroups().subList(0, 500)));
      result.setTruncated(true);
    }

    result.setColumnTitle(columnHeader);

    return result;
  }

  /**
   * Groups exist only for keys that received an object, because each call here is followed by an
   * add.
   */
  private ObjectGroup groupFor(T key) {
    ObjectGroup group = groups.get(key);
    if (group == null) {
      group = snapshot.createObjectGroup(false);
      groups.put(key, group);
    }
    return group;
  }

  public boolean belowMinCount() {
    // With minCount 0 or 1 any existing group qualifies, so only emptiness matters; above 1, a
    // single group reaching the threshold is enough.
    if (minCount > 1) {
      for (ObjectGroup group: groups.values()) {
        if (group.size() >= minCount) {
          return false;
        }
      }
      return true;
    }
    
    return groups.isEmpty();
  }

  public static class Labeler<T> {
    /**
     * A null key would throw here, because toString is called on it.
     */
    public String label(T key) {
      return key.toString();
    }
  }
}
