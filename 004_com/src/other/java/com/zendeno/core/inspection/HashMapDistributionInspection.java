/*
 * Measures bucket collisions in java.util.HashMap instances of a reference set. For each map,
 * collect gathers the references held by its table or elementData array, and chainPercent walks
 * every bucket chain through the next field. The percentage of entries beyond the first in each
 * bucket goes into a PercentRangeGrouping that builds the result.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.Histogram;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.heap.HeapObject;
import com.zendeno.core.analysis.heap.ReferenceVisitor;
import com.zendeno.core.config.progress.ProgressPhase;
import com.zendeno.core.config.results.InspectionResult;
import com.zendeno.core.config.results.Response;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.core.util.collections.IntIterator;
import com.zendeno.core.util.collections.primitives.IntList;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapDistributionInspection {
  private AbstractHeapAnalysis analysis;

  public HashMapDistributionInspection(AbstractHeapAnalysis analysis) {
    this.analysis = analysis;
  }

  public Response collect(final Histogram referenceSet, int minCount) throws IOException {

    // A threshold of 0 acts as 1; maps with no entries are excluded by chainPercent either way.
    if (minCount == 0)
      minCount = 1;

    final PercentRangeGrouping rg = new PercentRangeGrouping(-1, analysis,
            true);
    long count = 0;
    int totalRefs = referenceSet.getIndexCount();
    for (IntIterator iter = referenceSet.indexIterator(); iter.hasNext(); ) {
      analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
              ++count * 100 / totalRefs);
      int index = iter.next();
      HeapObjectInfo info = analysis.readItem(index);
      if (info.getClassDesc() == null || !info.getClassDesc().getName().equals("java.util.HashMap"))
        continue;

      final IntList allEntries = new IntList();
      // Field positions come from the map's own class, and either one is -1 when the class lacks
      // that field.
      final int tableIndex = fieldIndex(info.getClassDesc(), "table");
      final int elementIndex = fieldIndex(info.getClassDesc(), "elementData");

      // look for the table array among the references of the map
      analysis.visitReferences(index, new ReferenceVisitor() {
        public boolean visitReference(int ref, int index, boolean collectCollections) throws IOException {
          if (index == tableIndex || index == elementIndex) {
            // we found the array of Entry objects. Its references are the map entries
            analysis.visitReferences(ref, new ReferenceVisitor() {
              public boolean visitReference(int ref, int index, boolean isCollection) throws IOException {
                allEntries.add(ref);
                return true;
              }
            });
            return false;
          }
          return true;
        }

      });

      // Maps below the threshold, or whose entries have no next field, yield -1 and are left out.
      int result = chainPercent(allEntries, minCount);
      if (result > -1) {
        rg.addIndex(index, result);
      }
    }

    if (rg.isEmpty())
      return new InspectionResult(CoreMessages.getString("heap.dump.set.empty.no.hashmaps" +
              ".with.0.entries", minCount));

    return rg.createResult("enqueued", CoreMessages.getString("hash.maps.column"));
  }

  private int chainPercent(IntList allEntries, int minCount) throws IOException {
    // now for each map compute the overall size and the number of collisions
    final int nextIndex = nextFieldIndex(allEntries);
    if (nextIndex == -1)
      return -1;

    int allEntryCount = 0;
    int collisionCount = 0;

    // A one-element array, so the anonymous visitors can update the entry being walked.
    final int[] current = new int[1];
    for (IntIterator iter = allEntries.iterator(); iter.hasNext(); ) {
      current[0] = iter.next();
      int chainLength = 0;
      // Each pass counts one entry. visitReference moves current to the entry's next reference and
      // visitObject sets it to -1; the loop stops once current is -1.
      while (current[0] != -1) {
        analysis.visitReferences(current[0], new ReferenceVisitor() {
          public boolean visitReference(int ref, int index, boolean collectCollections) throws IOException {
            if (index == nextIndex) {
              current[0] = ref;
              return false;
            }
            return true;
          }

          public boolean visitObject(HeapObject info) throws IOException {
            current[0] = -1;
            return true;
          }
        });
        chainLength++;
      }
      allEntryCount += chainLength;
      // A chain of 3 entries adds 3 entries and 2 collisions.
      collisionCount += chainLength - 1;
    }

    // compute the percentage of colliding entries
    int result;
    if (allEntryCount < minCount || allEntryCount == 0)
      return -1;
    else
      result = collisionCount * 100 / allEntryCount;

    return result;
  }

  private int nextFieldIndex(IntList allEntries) throws IOException {
    if (allEntries.size() > 0) {
      int entryRef = allEntries.get(0);
      HeapObject entry = analysis.readItem(entryRef);
      if (entry != null && entry.getClassDesc() != null)
        return fieldIndex(entry.getClassDesc(), "next");
      else
        return -1;
    } else
      return -1;
  }

  /**
   * Returns the position of the named field in the class's field list, or -1 when it is absent;
   * names match exactly and the first match wins.
   */
  private int fieldIndex(ClassRecord classInfo, String name) {
    ArrayList fields = classInfo.getFields();
    for (int i = 0; i < fields.size(); i++) {
      FieldDescriptor field = (FieldDescriptor) fields.get(i);
      if (field.getName().equals(name))
        return i;
    }
    return -1;
  }
}
