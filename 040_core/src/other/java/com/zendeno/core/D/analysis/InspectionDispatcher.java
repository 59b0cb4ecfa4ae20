/*
 * Turns an inspection request into a result. It resolves the request's snapshot id to a set of
 * object ids and picks one analysis by inspection type. For each type it casts the request to the
 * subtype that carries that analysis's parameters, such as a threshold, limit, type or primitive.
 * Most types are handed to a dedicated class. Zero-length arrays, sparse arrays and duplicate
 * wrappers are scanned here, object by object, with progress reported on each step. An
 * OutOfMemoryError raised anywhere in an inspection is turned into an InspectionMessage built with
 * true.
 */
package com.zendeno.core.D.analysis;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.commands.heap.inspections.CustomGroupRequest;
import com.zendeno.core.comm.commands.heap.inspections.InspectionRequest;
import com.zendeno.core.comm.commands.heap.inspections.LimitRequest;
import com.zendeno.core.comm.commands.heap.inspections.PrimitiveRequest;
import com.zendeno.core.comm.commands.heap.inspections.SizedTypeRequest;
import com.zendeno.core.comm.commands.heap.inspections.ThresholdRequest;
import com.zendeno.core.comm.commands.heap.inspections.TypeRequest;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.InspectionMessage;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.PrimitiveType;

import java.io.IOException;

public class InspectionDispatcher {
  private HeapAnalysis snapshot;

  public InspectionDispatcher(HeapAnalysis snapshot) {
    this.snapshot = snapshot;
  }

  public AgentCommand inspect(InspectionRequest request) throws IOException {
    try {
      SortedNodeList objects = snapshot.getSnapshotRefs(request.getSnapshotId());

      // Each case casts the request to a fixed subtype. A request whose class does not match its
      // inspection type throws a ClassCastException, which this method does not catch.
      switch (request.getInspectionType()) {
        case SELF_REFERENCING_OBJECTS:
          return new ReferenceInspections(snapshot).findSelfReferencing(objects);
        case RETAINED_BY_INNER_CLASS:
          return new ReferenceInspections(snapshot).findInnerClassRetained(objects);
        case MANY_INCOMING_REFERENCES:
          return new ReferenceInspections(snapshot).findHighlyReferenced(objects);


        case DUPLICATE_PRIMITIVE_WRAPPERS:
          return findDuplicateWrappers(objects, ((PrimitiveRequest) request).getPrimitiveType());


        case SPARSE_ARRAYS:
          return findSparseArrays(objects, ((ThresholdRequest) request).getThreshold());

        case ZERO_LENGTH_ARRAYS:
          return findEmptyObjects(objects, ((TypeRequest) request).getType());

        case HASH_MAP_DISTRIBUTION:
          return new HashMapAnalysis(snapshot)
                  .findHashMaps(objects, ((ThresholdRequest) request).getThreshold());

        case CUSTOM_GROUPING:
          return new CustomGrouping(snapshot)
                  .buildCustomGroup(objects, (CustomGroupRequest) request);

        case WEAKLY_REFERENCED:
          return new ReferencedObjectsReport(snapshot).buildReferenceReport(objects,
                  ((LimitRequest) request).getLimit());

        case DUPLICATE_ARRAYS:
          return new DuplicateArrayInspection(snapshot)
                  .findDuplicateArrays(objects, (SizedTypeRequest) request);

        case DUPLICATE_STRINGS:
          return new DuplicateStrings(snapshot)
                  .findDuplicateStrings(objects, ((ThresholdRequest) request).getThreshold());

        case NULL_FIELDS:
          return new NullFieldsReport(snapshot).buildNullFieldsReport(objects);

        // Types without a case print a not-implemented notice to standard output and return the
        // same text as a message.
        default:
          System.out.println(new StringBuffer().append("inspection ").append(request.getInspectionType()).append(" not implemented yet.").toString());
          return new InspectionMessage("inspection " + request.getInspectionType() +
                  " not implemented yet.");
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();

      return new InspectionMessage(true);
    }
  }

  /**
   * Collects arrays of the given type that have no elements. The instance count of at most 64 is
   * checked first, so larger entries are skipped without loading their dump; only dumps whose
   * getSize is 0 are kept.
   */
  private AgentCommand findEmptyObjects(SortedNodeList objects, HeapObjectType type)
          throws IOException {
    SortedNodeList result = snapshot.newSnapshotRefs(false);

    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

      int id = (int) it.next();
      HeapObject obj = snapshot.getEntry(id);
      if (obj.getType() == FieldType.fromArrayTypeId(type.getCode()) && obj.getInstanceCount() <= 64) {
        ArrayDump dump = (ArrayDump) snapshot.getRetainedRefs(id, null);
        if (dump.getSize() == 0) {
          result.add(obj, id);
        }
      }
    }

    // If no object was added, the method returns a text message instead of an empty set.
    if (result.getCallCount() == 0) {
      return new InspectionMessage("There are no zero-length " + type.getDisplayName() + " in this set.");
    }
    return new HeapDumpSetData(result);
  }

  /**
   * Reports object arrays, with an instance count of at least threshold, by their percentage of
   * null slots. The percentage is (size - nonNull) * 100 / size, so 40 slots with 10 non-null
   * references give 75. PercentRangeBuckets decides which percentages end up in the result.
   */
  private AgentCommand findSparseArrays(SortedNodeList objects, int threshold) throws IOException {
    PercentRangeBuckets buckets = new PercentRangeBuckets(29L, snapshot, true);

    // This is a one-element array so that the anonymous visitor can update it. Despite its name,
    // it counts the references with a non-zero value, and it is reset for each array.
    final int[] nullCounts = new int[1];
    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

      int id = (int) it.next();
      HeapEntry entry = snapshot.getEntry(id);
      if (entry.getType() == FieldType.OBJECT_ARRAY && entry.getInstanceCount() >= threshold) {
        nullCounts[0] = 0;
        ArrayDump dump = (ArrayDump) snapshot.getRetainedRefs(id, new DumpVisitor() {
          public void visitReference(HeapItem item, long value, boolean isField, int index)
                  throws IOException {
            if (value != 0) {
              nullCounts[0]++;
            }
          }

          public boolean accepts(HeapObjectType type) {
            return true;
          }

          public void visitStart(HeapItem item, int index) throws IOException {
          }
        });
        int size = dump.getSize();
        // Arrays of size 0 are skipped, which also avoids dividing by zero.
        if (size > 0) {
          buckets.addEntry(entry, id, (size - nullCounts[0]) * 100 / size);
        }
      }
    }

    if (buckets.isEmpty()) {
      return new InspectionMessage("No arrays with more than " + 30 + "% null entries in this set.");
    }

    return buckets.toResult("null entries", "Sparse Arrays");
  }

  /**
   * Groups boxed primitive instances of one wrapper class by their value. The class name is built
   * as "java.lang." plus the primitive's simple name, for example java.lang.Integer. The first
   * data value of each matching instance is used as the grouping key. An instance whose value is
   * null is left out.
   */
  private AgentCommand findDuplicateWrappers(SortedNodeList objects, PrimitiveType primitive)
          throws IOException {
    if (!snapshot.isEager()) {
      return new InspectionMessage("Primitive data is not available for this heap dump.");
    }

    String className = new StringBuffer().append("java.lang.").append(primitive.getSimpleName()).toString();
    ReportBuilder<Object> report = new ReportBuilder<Object>(snapshot, 2);

    int count = objects.size();
    long done = 0;
    for (IntIterator it = objects.openCursor(); it.hasNext();) {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET, (done += 1) * 100 / count);

      int id = (int) it.next();
      HeapEntry entry = snapshot.getEntry(id);
      if (entry.getClassDesc() != null && entry.getType() == FieldType.INSTANCE &&
              entry.getClassDesc().getName().equals(className)) {
        Object value = snapshot.getRetainedRefs(id, null).getData().get(0);
        if (value != null) {
          report.addEntry(entry, id, value);
        }
      }
    }

    if (report.isBelowThreshold()) {
      return new InspectionMessage("There are no duplicate " + primitive.getDisplayName() +
              " wrappers in this set.");
    }

    return report.toBucketedReport("", "Wrapper Values");
  }
}
