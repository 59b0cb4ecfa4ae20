/*
 * Finds instance fields that are null in most of the selected objects and groups the objects
 * holding null in those fields. The first pass resets statistics on every declared field of every
 * class, then visits each selected instance. For each one it marks the field indexes holding a
 * non-null reference and records null or not for each tracked field. If any field's null
 * percentage exceeds 49, a second pass adds each instance to the group of every such field in
 * which it holds null. Progress covers 0–50 in the first pass and 50–100 in the second.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.traversal.HeapEntry;
import com.zendeno.core.heap.traversal.ReferenceVisitor;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.NodeKind;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.result.MessageResult;
import com.zendeno.core.source.result.SessionEvent;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.indexed.SimpleIndexSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NullFieldsInspector {

  private HeapDump snapshot;

  public NullFieldsInspector(HeapDump snapshot) {
    this.snapshot = snapshot;
  }

  public SessionEvent findNullFields(ObjectGroup objects) throws IOException {
    // Statistics live on the snapshot's shared FieldInfo objects, so they are reset first to keep
    // counts from an earlier run out.
    for (Iterator<ClassDescriptor2> i = snapshot.getClassTable().getClasses().iterator(); i.hasNext(); ) {
      ClassDescriptor2 classNode = i.next();
      for (FieldInfo field : classNode.getDeclaredFields()) {
        // init the field
        field.initStatistics();
      }
    }

    // A single tracker serves every visitor; this works because visitObject clears it before an
    // object's references are seen and endObject reads it afterwards.
    SimpleIndexSet tracker = new SimpleIndexSet();
    long nrDone = 0;

    int nrSelected = objects.getIdCount();
    for (IdIterator i = objects.idIterator(); i.hasNext();) {
      snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, ++nrDone * 50 / nrSelected);
      final int id = i.next();
      snapshot.visitReferences(id, new ReferenceVisitor() {
        ArrayList<FieldInfo> fields;

        @Override
        public boolean visitObject(HeapEntry node) throws IOException {
          // Only instances with a known class are examined; arrays and other kinds of node
          // contribute nothing to the statistics.
          if (node.getKind() != NodeKind.INSTANCE || node.getClassDescriptor() == null) {
            return false;
          }

          tracker.clear();
          // endObject treats position j in this list as the fieldIdx that visitReference marked.
          fields = node.getClassDescriptor().getAllFields();
          return true;
        }

        @Override
        public boolean visitReference(int objectId, int fieldIdx, boolean isArray) throws IOException {
          // A -1 reference is a null value, so after the visit an unmarked index means the field
          // was null for this object.
          if (objectId != -1) {
            tracker.mark(fieldIdx);
          }
          return true;
        }

        @Override
        public void endObject() throws IOException {
          for (int j = 0; j < fields.size(); j++) {
            FieldInfo field = fields.get(j);
            if (!field.isTracked()) {
              continue;
            }
            // Passes true when the field held null, so each tracked field's null percentage is
            // built from one sample per visited instance.
            field.recordValue(!tracker.isMarked(j));
          }
        }
      });
    }

    // A HashMap replaces the default TreeMap because FieldInfo keys are ordered later by the
    // comparator, and minCount stays 0.
    WrapperDuplicateCollector<FieldInfo> nulls = new WrapperDuplicateCollector<>(snapshot, new HashMap<FieldInfo, ObjectGroup>());
    // When no field passes the threshold the second pass is skipped, nulls stays empty and the
    // no-null-fields message is returned.
    if (hasHighNullFields()) {
      nrDone = 0;
      for (IdIterator i = objects.idIterator(); i.hasNext();) {
        snapshot.setProgress(ProgressMessage.CREATING_DATA_SET, 50 + ++nrDone * 50 / nrSelected);
        final int id = i.next();
        snapshot.visitReferences(id, new ReferenceVisitor() {
          HeapEntry entry;
          ArrayList<FieldInfo> fields;

          @Override
          public boolean visitObject(HeapEntry node) throws IOException {
            if (node.getKind() != NodeKind.INSTANCE || node.getClassDescriptor() == null) {
              return false;
            }

            tracker.clear();
            fields = node.getClassDescriptor().getAllFields();
            entry = node;
            return true;
          }

          @Override
          public boolean visitReference(int objectId, int fieldIdx, boolean isArray) throws IOException {
            if (objectId != -1) {
              tracker.mark(fieldIdx);
            }
            return true;
          }

          @Override
          public void endObject() throws IOException {
            for (int j = 0; j < fields.size(); j++) {
              FieldInfo field = fields.get(j);
              int nullFields = field.getNullPercentage();
              // With integer percentages, > 49 means 50 or more: a field at 50% qualifies and one
              // at 49% does not.
              if (nullFields > 49 && !tracker.isMarked(j)) {
                nulls.addReference(entry, entry.getId(), field);
              }
            }
          }
        });
      }
    }

    if (nulls.belowMinCount()) {
      return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.null.fields"));
    }

    return nulls.toSortedReport(new WrapperDuplicateCollector.Labeler<FieldInfo>() {
      @Override
      public String label(FieldInfo key) {
        return key.getNullPercentage() + "% null values in field " + key.getName() + " of " + key.getDeclaringClass().getName();
      }
    }, (o1, o2) -> {
      // Comparing o2 with o1 sorts in descending order: 80% comes before 60%, and at equal
      // percentages the larger group comes first.
      int diff = Integer.compare(o2.getKey().getNullPercentage(), o1.getKey().getNullPercentage());
      if (diff == 0) {
        diff = Integer.compare(o2.getValue().size(), o1.getValue().size());
      }
      return diff;
    }, CoreMessages.getString("null.fields.column"));
  }

  /**
   * Returns at the first declared field whose null percentage exceeds 49, using the statistics
   * from the first pass.
   */
  private boolean hasHighNullFields() {
    for (Iterator<ClassDescriptor2> i = snapshot.getClassTable().getClasses().iterator(); i.hasNext(); ) {
      ClassDescriptor2 classNode = i.next();
      for (FieldInfo field : classNode.getDeclaredFields()) {
        if (field.getNullPercentage() > 49) {
          return true;
        }
      }
    }

    return false;
  }
}
