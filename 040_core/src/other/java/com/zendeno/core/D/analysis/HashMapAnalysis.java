/*
 * Walks every java.util.HashMap in the node set and collects the objects referenced from its table
 * field through addItemsFor and readOutgoing. collisionPercent follows each of those objects along
 * the field named "next", which nextFieldIndex finds on the class of the first object. The
 * resulting percentage files the map into PercentRangeBuckets, whose sections make up the result.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Measures hash collisions of java.util.HashMap instances: the entries
 * referenced from a map's "table" (or "elementData") array are followed along
 * their "next" references, and the percentage of entries chained behind
 * another entry is collected in percent buckets.
 */
public class HashMapAnalysis {

  private HeapAnalysis dump;

  public HashMapAnalysis(final HeapAnalysis dump) {
    this.dump = dump;
  }

  public AgentCommand findHashMaps(final SortedNodeList allocationTree, int minimum) throws IOException {
    // A minimum of 0 is raised to 1, so the empty-result message always states a count of at least
    // one.
    if (minimum == 0) {
      minimum = 1;
    }
    // A minimum size of -1 lets maps with 0% collisions in, because SizeBuckets accepts only sizes
    // above its minimum.
    final PercentRangeBuckets map = new PercentRangeBuckets(-1, dump, true);
    long i = 0;
    int totalObjects = allocationTree.size();
    final IntIterator it = allocationTree.openCursor();
    while (it.hasNext()) {
      dump.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++i) * 100 / totalObjects);
      final int id = (int) it.next();
      final HeapObject entry = dump.getEntry(id);
      if (entry.getClassDesc() != null && entry.getClassDesc().getName().equals("java.util.HashMap")) {
        final IdSet keyObjectIds = new IdSet();
        final int tableField = fieldIndex(entry.getClassDesc(), "table");
        final int dataField = fieldIndex(entry.getClassDesc(), "elementData");
        // The visitor returns true for fields that are neither table nor elementData. For a
        // matching field it adds every outgoing reference of that object to keyObjectIds and then
        // returns false.
        dump.addItemsFor(id, new ObjectVisitor() {
          public boolean visit(int from, int fieldIndex, boolean targetIsWeak) throws IOException {
            if ((fieldIndex != tableField) && (fieldIndex != dataField)) {
              return true;
            }
            dump.readOutgoing(from, new ReferenceVisitor() {
              public boolean visitReference(int to, int fieldIndex, boolean targetIsWeak) throws IOException {
                keyObjectIds.add(to);
                return true;
              }
            });
            return false;
          }
        });
        int collisionPercent = collisionPercent(keyObjectIds, minimum);
        // negative when the map has too few entries or no chained entries can be found
        if (collisionPercent > -1) {
          map.addObjects(id, collisionPercent);
        }
      }
    }
    if (map.isEmpty()) {
      return new InspectionMessage(
          "There are no HashMaps with at least " + minimum + (minimum == 1 ? " entry" : " entries") + " in this set.");
    } else {
      return map.toResult("enqueued", "Hash Maps");
    }
  }

  /**
   * Each collected object starts a chain. Every step along "next" adds one entry, and every entry
   * after the first counts as a collision. For example, chains of 1, 3 and 1 give 5 entries and 2
   * collisions, which is 40.
   */
  private int collisionPercent(final IdSet keyObjectIds, final int minimum) throws IOException {
    final int next = nextFieldIndex(keyObjectIds);
    if (next == -1) {
      return -1;
    }
    int entries = 0;
    int collisions = 0;
    // A one-element array lets the anonymous visitor change the id that the loop follows.
    final int[] keyid = new int[1];
    IntIterator c = keyObjectIds.cursor();
    while (c.hasNext()) {
      keyid[0] = c.next();
      int chainLength = 0;
      // The walk continues only while a visitor callback leaves a target of the next field in
      // keyid. visitEntry sets it to -1, which ends the chain.
      while (keyid[0] != -1) {
        dump.readOutgoing(keyid[0], new ReferenceVisitor() {

          @Override
          public boolean visitEntry(HeapEntry element) throws IOException {
            keyid[0] = -1;
            return true;
          }

          @Override
          public boolean visitReference(int to, int fieldIndex, boolean targetIsWeak) throws IOException {
            if (fieldIndex == next) {
              keyid[0] = to;
              return false;
            } else {
              return true;
            }
          }
        });
        chainLength++;
      }
      entries += chainLength;
      collisions += chainLength - 1;
    }
    // Maps below the minimum, or with no entries, give -1 and the caller skips them. Integer
    // division truncates, so 2 of 3 gives 66.
    if (entries < minimum || entries == 0) {
      return -1;
    } else {
      return (collisions * 100) / entries;
    }
  }

  /**
   * Takes the field layout from the class of the first collected object. An empty set or an
   * unknown class gives -1, which makes collisionPercent return -1.
   */
  private int nextFieldIndex(IdSet keyObjectIds) throws IOException {
    if (keyObjectIds.size() > 0) {
      final HeapEntry firstKid = dump.getEntry(keyObjectIds.get(0));
      if (firstKid != null && firstKid.getClassDesc() != null) {
        return fieldIndex(firstKid.getClassDesc(), "next");
      }
    }
    return -1;
  }

  /**
   * Gives the position of the first field with this name in getAllFields order, or -1 when there
   * is none.
   */
  private int fieldIndex(final ClassInfo classDesc, final String name) {
    final ArrayList fields = classDesc.getAllFields();
    for (int i = 0; i < fields.size(); i++) {
      if (((FieldInfo) fields.get(i)).getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

}
