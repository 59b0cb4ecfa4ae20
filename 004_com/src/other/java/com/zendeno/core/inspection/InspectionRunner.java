/*
 * Runs heap inspections on one of the analysis's reference sets. run looks up the set, picks the
 * inspection by the settings' type and casts the settings to the subclass that carries that type's
 * parameters. Most types go to dedicated inspection classes, while zero-length arrays, sparse
 * arrays and duplicate wrappers are computed here. Each local scan walks the set once, reporting
 * progress, and returns a result built from the matches, or a message result when nothing matched.
 */
package com.zendeno.core.inspection;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.Histogram;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.heap.HeapObject;
import com.zendeno.core.config.progress.ProgressPhase;
import com.zendeno.core.config.results.InspectionResult;
import com.zendeno.core.config.results.ObjectListResult;
import com.zendeno.core.config.results.Response;
import com.zendeno.core.config.view.heap.inspection.ArrayTypeInspectionSettings;
import com.zendeno.core.config.view.heap.inspection.ClassesByLoaderSettings;
import com.zendeno.core.config.view.heap.inspection.CustomGroupingSettings;
import com.zendeno.core.config.view.heap.inspection.DerivedInstancesSettings;
import com.zendeno.core.config.view.heap.inspection.DuplicateArraysSettings;
import com.zendeno.core.config.view.heap.inspection.InspectionSettings;
import com.zendeno.core.config.view.heap.inspection.RemoveStackReferencedSettings;
import com.zendeno.core.config.view.heap.inspection.RemoveWeaklyReferencedSettings;
import com.zendeno.core.config.view.heap.inspection.StackReferencedSettings;
import com.zendeno.core.config.view.heap.inspection.ThreadLocalSettings;
import com.zendeno.core.config.view.heap.inspection.ThresholdInspectionSettings;
import com.zendeno.core.config.view.heap.inspection.WeaklyReferencedSettings;
import com.zendeno.core.config.view.heap.inspection.WrapperInspectionSettings;
import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.events.WrapperType;
import com.zendeno.core.util.collections.IntIterator;

import java.io.IOException;

public class InspectionRunner {
  private AbstractHeapAnalysis analysis;

  public InspectionRunner(AbstractHeapAnalysis analysis) {
    this.analysis = analysis;
  }

  public Response run(InspectionSettings ip) throws IOException {
    try {
      // The settings' reference set index chooses which set of objects the inspection scans.
      Histogram referenceSet = analysis.getReferenceSetAt(ip.getReferenceSetIndex());

      // Precondition: ip must be the settings subclass that its case casts to; any other class
      // fails with ClassCastException.
      switch (ip.getType()) {
        case SELF_REFERENCING_OBJECTS:
          return new ReferenceInspections(analysis).findSelfReferencing(referenceSet);

        case RETAINED_BY_INNER_CLASS:
          return new ReferenceInspections(analysis).findRetainedByInnerClass(referenceSet);

        case MANY_INCOMING_REFERENCES:
          return new ReferenceInspections(analysis).findManyIncomingReferences(referenceSet);

        case DUPLICATE_PRIMITIVE_WRAPPERS:
          return findDuplicateWrappers(referenceSet,
                  ((WrapperInspectionSettings) ip).getWrapperType());

        case SPARSE_ARRAYS:
          // For sparse arrays the threshold is the minimum array size examined.
          int minItemCount = ((ThresholdInspectionSettings) ip).getThreshold();
          return findSparseArrays(referenceSet, minItemCount);

        case ZERO_LENGTH_ARRAYS:
          return findZeroLength(referenceSet,
                  ((ArrayTypeInspectionSettings) ip).getArrayType());

        case HASH_MAP_DISTRIBUTION:
          return new HashMapDistributionInspection(analysis).collect(referenceSet, ((ThresholdInspectionSettings) ip).getThreshold());

        case CUSTOM_GROUPING:
          CustomGroupingSettings gi = (CustomGroupingSettings) ip;
          return new CustomGroupingInspection(analysis).group(referenceSet, gi);

        case WEAKLY_REFERENCED:
          WeaklyReferencedSettings webi = (WeaklyReferencedSettings) ip;
          return new WeakReferenceInspection(analysis).findWeaklyReferenced(referenceSet, webi);

        case REMOVE_WEAKLY_REFERENCED:
          RemoveWeaklyReferencedSettings rwebi = (RemoveWeaklyReferencedSettings) ip;
          return new WeakReferenceInspection(analysis).removeWeaklyReferenced(referenceSet, rwebi);

        case STACK_REFERENCED:
          StackReferencedSettings sri = (StackReferencedSettings) ip;
          return new StackReferenceInspection(analysis).findStackReferenced(referenceSet, sri);

        case REMOVE_STACK_REFERENCED:
          RemoveStackReferencedSettings rsri = (RemoveStackReferencedSettings) ip;
          return new StackReferenceInspection(analysis).removeStackReferenced(referenceSet, rsri);

        case THREAD_LOCAL:
          ThreadLocalSettings tli = (ThreadLocalSettings) ip;
          return new ThreadLocalInspection(analysis).find(referenceSet, tli);

        case DUPLICATE_ARRAYS:
          DuplicateArraysSettings gai = (DuplicateArraysSettings) ip;
          return new DuplicateArraysInspection(analysis).find(referenceSet, gai);

        case DUPLICATE_STRINGS:
          ThresholdInspectionSettings si = (ThresholdInspectionSettings) ip;
          return new DuplicateStringsInspection(analysis).find(referenceSet, si.getThreshold());

        case NULL_FIELDS:
          return new NullFieldsInspection(analysis).find(referenceSet);

        case DUPLICATE_CLASSES:
          return new ClassLoaderInspection(analysis).findDuplicateClasses(referenceSet);

        case GROUP_INSTANCES_BY_LOADER:
          return new ClassLoaderInspection(analysis).groupInstancesByLoader(referenceSet);

        case GROUP_CLASSES_BY_LOADER:
          return new ClassLoaderInspection(analysis).groupClassesByLoader(referenceSet, ((ClassesByLoaderSettings) ip).getFilter());

        case DERIVED_INSTANCES:
          return new ClassLoaderInspection(analysis).findDerivedInstances(referenceSet, ((DerivedInstancesSettings) ip).getClassName());

        // A type without a case prints a line and returns a message result instead of throwing.
        default:
          System.out.println("inspection " + ip.getType() + " not implemented yet.");
          return new InspectionResult("inspection " + ip.getType() + " not implemented yet.");
      }

    } catch (OutOfMemoryError ex) {
      ex.printStackTrace();
      return new InspectionResult(true);
    }

  }

  /**
   * Keeps the items of the given type whose size is at most 64 and whose read-back instance is
   * null or has zero elements, and returns them as an ObjectListResult.
   */
  private Response findZeroLength(Histogram referenceSet, ItemType type) throws IOException {
    Histogram tempResult = analysis.createDataset(false);
    long count = 0;
    int totalRefs = referenceSet.getIndexCount();
    for (IntIterator iter = referenceSet.indexIterator(); iter.hasNext(); ) {
      // Progress runs from 0 to 100 by position in the set, so the 250th of 1000 references
      // reports 25. The body runs only for a non-empty set, so totalRefs is never 0 here.
      analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
              ++count * 100 / totalRefs);
      int index = iter.next();
      HeapObjectInfo info = analysis.readItem(index);
      if (info.getType() != type)
        continue;
      if (info.getSize() > 64)
        continue;
      HeapInstance instance = (HeapInstance) analysis.readItemRef(info, null);
      // A null read-back also counts as zero-length.
      if (instance == null || instance.getElementCount() == 0)
        tempResult.add(info, index);
    }
    // When nothing matched, the message names the array type through getTypeName.
    if (tempResult.getInstanceCount() == 0)
      return new InspectionResult(CoreMessages.getString("heap.dump.set.empty.no" +
              ".zero.length.0", new Object[]{type.getTypeName()}));

    return new ObjectListResult(tempResult);
  }

  /**
   * Places each object array of at least minItemCount in size into a PercentRangeGrouping, by the
   * share of its elements not counted in nullCount.
   */
  private Response findSparseArrays(Histogram referenceSet, int minItemCount) throws IOException {
    final PercentRangeGrouping rg = new PercentRangeGrouping(
            29L, analysis, true);

    long refCount = 0;
    int totalRefs = referenceSet.getIndexCount();
    for (IntIterator iter = referenceSet.indexIterator(); iter.hasNext(); ) {
      analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
              ++refCount * 100 / totalRefs);
      int index = iter.next();
      final HeapObject info = analysis.readItem(index);
      if (info.getType() != ItemType.OBJECT_ARRAY)
        continue;
      if (info.getSize() < minItemCount)
        continue;

      // count the non-null entries
      final int[] nullCount = new int[1];
      HeapItem i = analysis.readItemRef(info,
              new FieldVisitor() {
                public void visitReference(HeapItem referent, long memSize, boolean collectionSize, int targetIndex) throws IOException {
                  if (memSize != 0) {
                    nullCount[0]++;
                  }
                }

                public boolean acceptsType(ItemType type) {
                  return true;
                }

                public void visitItem(HeapItem target, int index) throws IOException {
                }
              });

      if (i != null) {
        // The read-back item is cast to HeapInstance for its element count, which is the divisor
        // below.
        HeapInstance arArrayInstance = (HeapInstance) i;

        int length = arArrayInstance.getElementCount();
        // For example, length 10 with nullCount 3 gives 100 * 7 / 10 = 70, in the 70 - 79 bucket.
        // Empty arrays are skipped, which avoids division by zero.
        if (length > 0)
          rg.addObject(info, index, 100 * (length - nullCount[0]) / length);
      }
    }
    if (rg.isEmpty())
      return new InspectionResult(CoreMessages.getString("heap.dump.set.empty.no" +
              ".arrays.with.null.entries"));

    return rg.createResult("null entries", CoreMessages.getString("sparse.arrays.column"));
  }

  /**
   * Groups instances of the java.lang wrapper class for the chosen type by their value. It needs
   * all items kept, because the value is read from instance data.
   */
  private Response findDuplicateWrappers(Histogram referenceSet, WrapperType type) throws IOException {
    if (!analysis.isKeepingAllItems())
      return new InspectionResult(CoreMessages.getString(
              "heap.dump.set.empty.primitive.data.not.available"));

    String className = "java.lang." + type.getSimpleName();

    ValueGrouping groups = new ValueGrouping<Object>(analysis, 2);
    long refCount = 0;
    int totalRefs = referenceSet.getIndexCount();
    for (IntIterator iter = referenceSet.indexIterator(); iter.hasNext(); ) {
      analysis.reportProgress(ProgressPhase.CREATING_DATA_SET,
              ++refCount * 100 / totalRefs);
      int ref = iter.next();
      HeapObject object = analysis.readItem(ref);
      if (object.getClassDesc() == null || object.getType() != ItemType.INSTANCE)
        continue;
      if (object.getClassDesc().getName().equals(className)) {
        HeapItem item = analysis.readItemOf(object);
        if (item != null) {
          // The first data element is taken as the wrapper's value; instances with no read-back
          // item or a null value are not grouped.
          Object mapped = item.getData().get(0);
          if (mapped != null)
            groups.addValue(object, ref, mapped);
        }
      }
    }

    // An empty grouping yields a message naming the wrapper's display name instead of a table.
    if (groups.isEmpty())
      return new InspectionResult(CoreMessages.getString(
              "heap.dump.set.empty.no.duplicate.0.wrappers", new Object[]{type.getDisplayName()}));

    return groups.createResult("", CoreMessages.getString("wrapper.values.column"));
  }
}
