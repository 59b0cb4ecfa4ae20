/*
 * Finds instance fields that are null in a large share of the objects in a set and lists the
 * objects in which such a field is null. It first resets every field descriptor of every class in
 * the snapshot. A first pass over the set marks, for each instance, which of its selectable fields
 * hold no reference. A second pass, run only when some descriptor reports a null percentage of 50
 * or more, groups each instance under every such field that is null in it. One IdArray of non-null
 * field indexes is shared by both passes and cleared for each instance.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.protocol.progress.ProgressStep;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.MessageResult;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.outgoing.ObjectRecord;
import com.zendeno.core.outgoing.RecordVisitor;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.SortedAggregateStats;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.bitsets.IdArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NullFieldsInspection {

  private HeapSnapshot heap;

  public NullFieldsInspection(HeapSnapshot heap) {
    this.heap = heap;
  }

  public CommandResponse findNullFields(SortedAggregateStats stats) throws IOException {

    // reset

    Iterator it = heap.classTable().all().iterator();
    while (it.hasNext()) {
      // The reset runs across all classes in the snapshot, not just those in this set, so figures
      // left over from an earlier run cannot carry into this one.
      for (FieldDescriptor field : ((MethodInfo) it.next()).allFields()) field.reset();
    }

    // record for every instance which of its fields are null

    final IdArray nonNullFields = new IdArray();
    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it1 = stats.getIterator();
    while (it1.hasNext()) {
      // The first pass fills the 0–50% range of the progress bar, and the second pass fills
      // 50–100%.
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 50 / totalCount);
      final int id = it1.next();
      heap.visitFields(id, new RecordVisitor() {
        ArrayList<FieldDescriptor> fields;

        @Override
        public boolean visitRecord(ObjectRecord t) throws IOException {
          // Only instances with a class descriptor are examined; visitRecord returns false for
          // arrays and other records.
          if (t.getType() == ObjectKind.INSTANCE && t.getClassDesc() != null) {
            nonNullFields.clear();
            fields = t.getClassDesc().fields();
            return true;
          } else {
            return false;
          }
        }

        @Override
        public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
          // A -1 value is a null field, so only the indexes of fields that hold a reference are
          // recorded.
          if (value != -1) nonNullFields.add(index);
          return true;
        }

        @Override
        public void visitEnd() throws IOException {
          for (int i = 0; i < fields.size(); i++) {
            FieldDescriptor fieldDescriptor = fields.get(i);
            // Only selectable descriptors are marked, with selected meaning "null in this
            // instance". nullPercent is read from these same descriptors afterwards.
            if (fieldDescriptor.isSelectable()) fieldDescriptor.setSelected(!nonNullFields.contains(i));
          }
        }
      });
    }

    // collect the instances in which a mostly null field is null

    final GroupedResultsBuilder builder = new GroupedResultsBuilder(heap, new HashMap());

    // The second pass is skipped entirely when no field of any class reports 50% or more nulls,
    // leaving the builder empty.
    if (hasMostlyNullFields()) {

      s = 0;
      IdIterator it2 = stats.getIterator();
      while (it2.hasNext()) {
        heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 50 / totalCount + 50);
        final int id = it2.next();
        heap.visitFields(id, new RecordVisitor() {
          ArrayList<FieldDescriptor> fields;
          ObjectRecord entry;

          @Override
          public boolean visitRecord(ObjectRecord t) throws IOException {
            if (t.getType() == ObjectKind.INSTANCE && t.getClassDesc() != null) {
              nonNullFields.clear();
              fields = t.getClassDesc().fields();
              this.entry = t;
              return true;
            } else {
              return false;
            }
          }

          @Override
          public boolean visitField(int value, int index, boolean isDynamic) throws IOException {
            if (value != -1) nonNullFields.add(index);
            return true;
          }

          @Override
          public void visitEnd() throws IOException {
            for (int i = 0; i < fields.size(); i++) {
              FieldDescriptor fieldDescriptor = fields.get(i);
              // Since nullPercent is an int, > 49 means 50 or more. For example, a field at 60%
              // that is null in this instance adds the instance under that field's group.
              if (fieldDescriptor.nullPercent() > 49 && !nonNullFields.contains(i)) {
                builder.add(entry, entry.getPosition(), fieldDescriptor);
              }
            }
          }
        });
      }
    }

    if (builder.isEmpty()) {
      return new MessageResult("There are no fields with at least 50% null values.");
    }

    return builder.build(new GroupedResultsBuilder.Labeler<FieldDescriptor>() {
      @Override
      public String label(FieldDescriptor value) {
        return value.nullPercent() + "% null values in field " + value.name() + " of " + value.owner().className();
      }
    }, new Comparator<Map.Entry>() {
      @Override
      public int compare(Map.Entry o1, Map.Entry o2) {
        // Groups are sorted by null percentage in descending order, and ties go to the group
        // holding more objects. For example, 80% comes before 60%, and two 60% fields are ordered
        // by their group counts.
        int d = Integer.compare(((FieldDescriptor) o2.getKey()).nullPercent(), ((FieldDescriptor) o1.getKey()).nullPercent());
        if (d == 0) {
          return Integer.compare(((SortedAggregateStats) o2.getValue()).getCount(), ((SortedAggregateStats) o1.getValue()).getCount());
        }
        return d;
      }
    }, "Null Fields");
  }

  /**
   * True as soon as any field of any class in the snapshot reports 50% or more nulls.
   */
  private boolean hasMostlyNullFields() {
    Iterator it = heap.classTable().all().iterator();
    while (it.hasNext()) {
      for (FieldDescriptor field : ((MethodInfo) it.next()).allFields()) {
        if (field.nullPercent() > 49) return true;
      }
    }
    return false;
  }

}
