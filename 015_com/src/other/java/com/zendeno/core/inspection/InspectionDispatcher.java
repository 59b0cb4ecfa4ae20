/*
 * Maps one inspection request onto the code that handles it for a heap snapshot. inspect resolves
 * the request's object set into aggregate stats, then switches on the request type. Most types are
 * passed to a dedicated inspection class with the request cast to its specific subtype.
 * Zero-length arrays, sparse arrays and duplicate primitive wrappers are computed here over the
 * same stats. Every path returns a CommandResponse, which is either a result set or a text message
 * when nothing matches.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.protocol.progress.ProgressStep;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.MessageResult;
import com.zendeno.core.data.ObjectSetResult;
import com.zendeno.core.model.ArrayEntry;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.model.PrimitiveType;
import com.zendeno.core.outgoing.ObjectRecord;
import com.zendeno.core.protocol.request.heap.inspection.ThresholdRequest;
import com.zendeno.core.protocol.request.heap.inspection.InspectionRequest;
import com.zendeno.core.protocol.request.heap.inspection.PrimitiveWrapperRequest;
import com.zendeno.core.protocol.request.heap.inspection.ZeroLengthRequest;
import com.zendeno.core.protocol.request.heap.inspection.CustomGroupingRequest;
import com.zendeno.core.protocol.request.heap.inspection.WeakReferenceRequest;
import com.zendeno.core.protocol.request.heap.inspection.RemoveWeakReferenceRequest;
import com.zendeno.core.protocol.request.heap.inspection.StackReferenceRequest;
import com.zendeno.core.protocol.request.heap.inspection.RemoveStackReferenceRequest;
import com.zendeno.core.protocol.request.heap.inspection.ThreadLocalRequest;
import com.zendeno.core.protocol.request.heap.inspection.DuplicateArrayRequest;
import com.zendeno.core.protocol.request.heap.inspection.DerivedInstancesRequest;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.ItemHandler;
import com.zendeno.core.storage.ObjectEntry;
import com.zendeno.core.storage.SortedAggregateStats;
import com.zendeno.core.util.collections.IdIterator;

import java.io.IOException;

public class InspectionDispatcher {

  private HeapSnapshot heap;

  public InspectionDispatcher(HeapSnapshot heap) {
    this.heap = heap;
  }

  public CommandResponse inspect(InspectionRequest request) throws IOException {
    try {
      // Stats are resolved once before the switch, and every branch works on this same set.
      SortedAggregateStats stats = heap.statsFor(request.objectSetId());

      switch (request.type()) {
        case SELF_REFERENCING_OBJECTS:
          return new ReferenceInspections(heap).findSelfReferencing(stats);

        case RETAINED_BY_INNER_CLASS:
          return new ReferenceInspections(heap).findRetainedByInnerClasses(stats);

        case MANY_INCOMING_REFERENCES:
          return new ReferenceInspections(heap).findHighlyReferenced(stats);

        case DUPLICATE_PRIMITIVE_WRAPPERS:
          // Each cast assumes the request object is the subtype that goes with its type; a
          // mismatch throws ClassCastException, which is not caught here.
          PrimitiveType type = ((PrimitiveWrapperRequest) request).primitiveType();
          return findDuplicateWrappers(stats, type);

        case SPARSE_ARRAYS:
          return findSparseArrays(stats, ((ThresholdRequest) request).threshold());

        case ZERO_LENGTH_ARRAYS:
          return findZeroLengthArrays(stats, ((ZeroLengthRequest) request).kind());

        case HASH_MAP_DISTRIBUTION:
          return new HashMapDistribution(heap).buildDistribution(stats, ((ThresholdRequest) request).threshold());

        case CUSTOM_GROUPING:
          return new CustomGroupingInspection(heap).inspect(stats, (CustomGroupingRequest) request);

        case WEAKLY_REFERENCED:
          return new WeakReferenceInspection(heap).inspect(stats, (WeakReferenceRequest) request);

        case REMOVE_WEAKLY_REFERENCED:
          // Both the weak-reference and removal requests go to the same inspection class, and
          // overload resolution on the request subtype picks the method. The stack-reference cases
          // below work the same way.
          return new WeakReferenceInspection(heap).inspect(stats, (RemoveWeakReferenceRequest) request);

        case STACK_REFERENCED:
          return new StackReferenceInspection(heap).inspect(stats, (StackReferenceRequest) request);

        case REMOVE_STACK_REFERENCED:
          return new StackReferenceInspection(heap).inspect(stats, (RemoveStackReferenceRequest) request);

        case THREAD_LOCAL:
          return new ThreadLocalInspection(heap).inspect(stats, (ThreadLocalRequest) request);

        case DUPLICATE_ARRAYS:
          return new DuplicateArrayInspection(heap).inspect(stats, (DuplicateArrayRequest) request);

        case DUPLICATE_STRINGS:
          return new DuplicateStringInspection(heap).inspect(stats, ((ThresholdRequest) request).threshold());

        case NULL_FIELDS:
          return new NullFieldsInspection(heap).findNullFields(stats);

        case DUPLICATE_CLASSES:
          return new DuplicateClassInspection(heap).findDuplicateClasses(stats);

        case CLASS_LOADER_GROUPING:
          return new DuplicateClassInspection(heap).findClassLoaderGroups(stats);

        case DERIVED_INSTANCES:
          return new DuplicateClassInspection(heap).findDerivedInstances(stats, ((DerivedInstancesRequest) request).minimum());

        // Unhandled types print a note to standard output and return the same text as a message.
        default:
          System.out.println("inspection " + request.type() + " not implemented yet.");
          return new MessageResult("inspection " + request.type() + " not implemented yet.");
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    return new MessageResult(true);
  }

  /**
   * Collects the arrays of the requested kind whose loaded entry has length 0 or cannot be loaded
   * at all.
   */
  private CommandResponse findZeroLengthArrays(SortedAggregateStats stats, ObjectKind kind) throws IOException {
    SortedAggregateStats result = heap.newAggregateStats(false);

    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      ObjectEntry t = heap.recordAt(id);
      // The cheap kind and size checks come first, so that only records of 64 size units or less
      // are loaded.
      if (t.getType() == kind && t.getSize() <= 64) {
        // A null handler is passed, and only the loaded entry's length is used.
        ArrayEntry arrayEntry = (ArrayEntry) heap.loadEntry(t, null);
        // A record whose entry loads as null is counted as zero-length too.
        if (arrayEntry == null || arrayEntry.length() == 0) {
          result.addNodeAt(t, id);
        }
      }
    }

    if (result.getCount() == 0) {
      return new MessageResult("There are no zero-length " + kind.displayName() + " in this set.");
    }

    return new ObjectSetResult(result);
  }

  /**
   * Ranks object arrays by the share of null slots. Only arrays whose size is at least the
   * threshold are loaded. The builder receives 29, and the empty-result message speaks of 30%.
   */
  private CommandResponse findSparseArrays(SortedAggregateStats stats, int threshold) throws IOException {
    final RankedObjectsBuilder builder = new RankedObjectsBuilder(29L, heap, true);

    // A one-element array lets the anonymous handler count into a value that is reset for each
    // array.
    final int[] counts = new int[1];

    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      ObjectRecord t = heap.recordAt(id);
      if (t.getType() == ObjectKind.OBJECT_ARRAY && t.getSize() >= threshold) {
        counts[0] = 0;
        ArrayEntry arrayEntry = (ArrayEntry) heap.loadEntry(t, new ItemHandler() {
          @Override
          public void handleItem(HeapEntry dynamicSelfEntry, int id) throws IOException {
          }

          @Override
          public void handleRange(HeapEntry dynamicSelfEntry, long count, boolean isPrimitive, int index) throws IOException {
            // Each reported range with a non-zero count adds one. handleItem does nothing, so only
            // ranges are counted.
            if (count != 0) counts[0]++;
          }

          @Override
          public boolean accepts(ObjectKind type) {
            return true;
          }
        });

        if (arrayEntry != null) {
          int length = arrayEntry.length();
          if (length > 0) {
            // Percentage of slots not counted as non-empty. For example, length 10 with 3 counted
            // ranges gives (10 - 3) * 100 / 10 = 70. Arrays of length 0 are skipped, which avoids
            // dividing by zero.
            int frequency = (length - counts[0]) * 100 / length;
            builder.add(t, id, frequency);
          }
        }
      }
    }

    if (builder.isEmpty()) {
      return new MessageResult("No arrays with more than 30% null entries in this set.");
    }
    return builder.build("null entries", "Sparse Arrays");
  }

  private CommandResponse findDuplicateWrappers(SortedAggregateStats stats, PrimitiveType type) throws IOException {

    // Wrapper values can only be read when the dump carries primitive data, so the method gives up
    // early with a message otherwise.
    if (!heap.hasPrimitiveData()) {
      return new MessageResult("Primitive data is not available for this heap dump.");
    }

    // The wrapper class name is built from the primitive type, for example "java.lang." plus its
    // simple name.
    String className = "java.lang." + type.simpleName();

    GroupedResultsBuilder builder = new GroupedResultsBuilder(heap, 2);

    int totalCount = stats.getSize();
    long s = 0;
    IdIterator it = stats.getIterator();
    while (it.hasNext()) {
      heap.reportProgress(ProgressStep.CREATING_DATA_SET, ++s * 100 / totalCount);
      int id = it.next();
      ObjectRecord t = heap.recordAt(id);
      // Only plain instances whose class name equals the wrapper name exactly are examined.
      if (t.getClassDesc() != null && t.getType() == ObjectKind.INSTANCE && t.getClassDesc().className().equals(className)) {
        HeapEntry e = heap.loadEntry(t);
        if (e != null) {
          // Treats the first field value as the wrapped value and groups objects by it. Null
          // values are not added.
          Object value = e.fieldValues().get(0);
          if (value != null) builder.add(t, id, value);
        }
      }
    }

    if (builder.isEmpty()) {
      return new MessageResult("There are no duplicate " + type.displayName() + " wrappers in this set.");
    }
    return builder.build("", "Wrapper Values");
  }

}
