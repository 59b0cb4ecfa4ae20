/*
 * Reports fields that are null in at least half of the examined objects, using two passes over the
 * given object ids. The first pass resets each class's per-field null counters, then visits every
 * object's outgoing references and records a null observation per reference field from the ids
 * marked for that object. Only if some field exceeds 49 percent null does a second pass list each
 * object under every such field it leaves unmarked. The result is a report sorted by null
 * percentage, or a message when nothing qualifies; progress runs 0-50 then 50-100.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NullFieldsReport {
  private HeapAnalysis snapshot;

  public NullFieldsReport(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public AgentCommand buildNullFieldsReport(SortedNodeList objectIds) throws IOException {
    // Counters live on the shared FieldInfo objects, so they are reset first to keep counts from
    // an earlier run out of this one.
    Iterator values = snapshot.getObjectMapValues().values().iterator();
    while (values.hasNext()) {
      ClassInfo cd = (ClassInfo)values.next();
      FieldInfo[] fliList = cd.getInstanceFields().toArray(new FieldInfo[0]);
      for (int i = 0; i < fliList.length; i++) {
        fliList[i].resetNullCount();
      }
    }

    final IntSet marked = new IntHashSet();

    long count = 0;
    int size = objectIds.size();
    IntIterator objectIdIterator = objectIds.openCursor();
    while (objectIdIterator.hasNext()) {
      // With 200 objects the 100th reports 25; an empty list runs no iteration, so size is not
      // used as a divisor.
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (++count)*50L/size);
      int oid = (int)objectIdIterator.next();
      snapshot.readOutgoing(oid, new ReferenceVisitor() {
        ArrayList<FieldInfo> fields;

        public boolean visitEntry(HeapEntry entry) throws IOException {
          if (entry.getType() == FieldType.OBJECT) {
            ClassInfo cpr = entry.getClassInfo();
            if (cpr != null) {
              ((IntSet)marked).clear();
              ClassInfo cd = cpr;
              fields = cd.getAllFields();
              return true;
            }
          }

          return false;
        }

        public boolean visitReference(int parentObject, int childObject, boolean weak) throws IOException {
          if (parentObject != -1) {
            ((IntSet)marked).add(childObject);
          }
          return true;
        }

        public void finish() throws IOException {
          for (int i = 0; i < fields.size(); i++) {
            FieldInfo fli = fields.get(i);
            // Only reference fields record a null observation, taken from the marked set gathered
            // for this object.
            if (fli.isReference()) {
              boolean nonNull = ((IntSet)marked).contains(i);
              fli.recordNull(!nonNull);
            }
          }
        }
      });
    }

    // A HashMap replaces the builder's default TreeMap, so FieldInfo need not be comparable; order
    // comes from the comparator given to toSortedReport.
    final ReportBuilder<FieldInfo> report = new ReportBuilder<FieldInfo>(snapshot, new HashMap());

    // The second pass runs only if the first left some field above 49 percent null.
    if (hasNullFields()) {
      count = 0;
      objectIdIterator = objectIds.openCursor();
      while (objectIdIterator.hasNext()) {
        // Progress continues from 50 to 100, so the 100th of 200 objects reports 75.
        snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, 50 + (++count)*50L/size);

        int oid = (int)objectIdIterator.next();
        snapshot.readOutgoing(oid, new ReferenceVisitor() {
          ArrayList<FieldInfo> fields;
          HeapEntry currentEntry;

          public boolean visitEntry(HeapEntry entry) throws IOException {
            if (entry.getType() == FieldType.OBJECT) {
              ClassInfo cpr = entry.getClassInfo();
              if (cpr != null) {
                ((IntSet)marked).clear();
                ClassInfo cd = cpr;
                fields = cd.getAllFields();
                currentEntry = entry;
                return true;
              }
            }

            return false;
          }

          public boolean visitReference(int parentObject, int childObject, boolean weak) throws IOException {
            if (parentObject != -1) {
              ((IntSet)marked).add(childObject);
            }
            return true;
          }

          public void finish() throws IOException {
            for (int i = 0; i < fields.size(); i++) {
              FieldInfo fli = fields.get(i);
              int nfp = fli.getNullPercentage();
              // Above 49 means 50 percent or more; the object is listed under that field when the
              // marked set has no entry for it.
              if (nfp > 49) {
                boolean nonNull = ((IntSet)marked).contains(i);
                if (!nonNull) {
                  report.addEntry(currentEntry, currentEntry.getId(), fli);
                }
              }
            }
          }
        });
      }
    }

    // The builder has no threshold, so this is true exactly when no field collected any object.
    if (report.isBelowThreshold()) {
      return new InspectionMessage("There are no fields with at least 50% null values.");
    }

    return report.toSortedReport(new ReportBuilder.Labeler<FieldInfo>() {
      public String label(FieldInfo fi) {
        return fi.getNullPercentage() +
               "% null values in field " +
               fi.getName() +
               " of " +
               fi.getDeclaringClass().getName();
      }
    }, new Comparator<Map.Entry<FieldInfo, SortedNodeList>>() {
          public int compare(Map.Entry<FieldInfo, SortedNodeList> e1,
                             Map.Entry<FieldInfo, SortedNodeList> e2) {
            // Higher null percentage first; ties put more objects first, so two 70 percent fields
            // with 12 and 5 objects list the 12 first.
            int diff = e2.getKey().getNullPercentage() - e1.getKey().getNullPercentage();
            return diff == 0 ? e2.getValue().getLeafCount() - e1.getValue().getLeafCount() : diff;
          }
        }, "Null Fields");
  }

  /**
   * Stops at the first instance field of any class above 49 percent null.
   */
  private boolean hasNullFields() {
    Iterator values = snapshot.getObjectMapValues().values().iterator();
    while (values.hasNext()) {
      ClassInfo cd = (ClassInfo)values.next();
      FieldInfo[] fliList = cd.getInstanceFields().toArray(new FieldInfo[0]);
      for (int i = 0; i < fliList.length; i++) {
        if (fliList[i].getNullPercentage() > 49) {
          return true;
        }
      }
    }

    return false;
  }
}
