package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.backref.path.IntStack;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.primitives.LongSetFactory;
import com.zendeno.core.primitives.SpillConfig;
import com.zendeno.core.primitives.SpillableLongSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ReferenceType;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Finds the objects that are reachable from instances of a given reference
 * type.
 */
public class ReferencedByAnalyzer
{
  /**
   * Provides the class index, the heap records, the reference iteration and the result views.
   */
  private HeapAnalysis snapshot;

  public ReferencedByAnalyzer(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  /**
   * Find all objects in an objectSet, that are referenced by objects of a given
   * reference type. The implementation first collects the instances of all
   * classes that are the reference type or extend it. All objects reachable
   * from these instances are then marked and, where needed, filtered by the
   * objectSet to be analyzed.
   *
   * @param objectSet to be analyzed
   * @param referenceType the reference type to find references by
   * @throws IOException
   */
  public ProfilingData referencedBy(ObjectSet objectSet, ReferenceType referenceType)
    throws IOException
  {
    /**
     * This set stores all objects that are marked while following the
     * references.
     */
    IntSet idSet = new IntHashSet();

    /**
     * First of all the closure has to be calculated. Therefore all classes
     * derived from the given reference type have to be identified and their
     * object indexes collected:
     */
    SpillableLongSet writerCache = LongSetFactory.create(new SpillConfig(4, 10000, null));

    // iterate all classes and collect writers to the cache

    Collection allClasses = snapshot.getClassIndex().values();

    // Collects the instance lists of every class whose superclass chain contains the reference
    // type.
    for (Iterator i = allClasses.iterator(); i.hasNext(); )
    {
      HeapClassData classData = (HeapClassData)i.next();

      // walk up the superclass chain instead of looking at all the instance fields
      if (hasClassInChain(classData, referenceType))
      {
        // A class with no instance list contributes nothing.
        SpillableLongSet dependencies = classData.getWriter();

        if (dependencies != null)
        {
          writerCache.addAll(dependencies);
        }
      }
    }

    // The size of the writer cache is the total of the collected instance lists. If it is empty,
    // the loop never runs and the division is not reached.
    int progressTotal = writerCache.size();
    long progressCounter = 0;

    for (LongIterator cursor = writerCache.iterator(); cursor.hasNext(); )
    {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
          ++progressCounter * 100 / progressTotal);

      int objectIndex = (int)cursor.next();
      // idSet is shared across all starting objects, so anything already marked is not followed
      // again. Total work stays linear in the reached objects.
      markReachable(idSet, objectIndex);
    }

    // done with the writerCache

    writerCache.close();

    // This view receives only the reachable objects that also pass the input set's filter.
    ObjectSet referrerSet = snapshot.addView(false);

    // no index filter is needed for mode 0 in an unfiltered snapshot

    LongSet idFilter = objectSet.getMode() == 0 &&
        !snapshot.isFiltered() ? null : objectSet.getIndex();

    IntIterator intIterator = idSet.iterator();

    while (intIterator.hasNext())
    {
      int id = intIterator.next();

      // A null filter accepts every marked object.
      if (idFilter == null || idFilter.contains(id))
      {
        HeapObjectInfo heapObjectInfo = snapshot.getHeapItem(id);
        referrerSet.add(heapObjectInfo, id);
      }
    }

    if (referrerSet.isEmpty())
    {
      // no referenced objects were found
      return new HeapDumpSetCollection("There are no objects referenced by a " +
          referenceType.toString().toLowerCase() + " in this set.");
    }
    else
    {
      // The starting instances themselves are only included if some other starting instance
      // reaches them.
      return new HeapDumpSetData(referrerSet);
    }
  }

  /**
   * Mark all objects reachable from a given object and add them to the idSet.
   *
   * @param idSet the ids which are part of the closure
   * @param index the index of the object
   */
  private void markReachable(IntSet idSet, int index) throws IOException
  {
    /**
     * Stack of marked objects whose references still have to be followed.
     */
    IntStack intStack = new IntStack();

    // the visitor for the direct references
    snapshot.addItemsFor(index, new ReferenceMarker(this, idSet, intStack));

    // follow the references with an explicit stack instead of recursion

    ReferenceVisitor visitor = new ReferenceVisitor(this, idSet, intStack);

    // Uses an explicit stack, so deep reference chains cannot overflow the thread stack.
    while (!intStack.isEmpty())
    {
      int nextIndex = intStack.pop();

      snapshot.addItemsFor(nextIndex, visitor);
    }
  }

  /**
   * Check whether a class or one of its superclasses has the class name of a
   * given reference type.
   *
   * @param classData a heap class (not a primitive class)
   * @param referenceType the reference type to be checked
   * @return whether the reference type is in the superclass chain
   */
  private static boolean hasClassInChain(HeapClassData classData,
      ReferenceType referenceType)
  {
    HeapClassData currentClassData = classData;

    while (currentClassData != null)
    {
      // Matching is by class name only, so same-named classes from different loaders also match.
      if (currentClassData.getClassName().equals(referenceType.getClassName()))
      {
        return true;
      }
      // The loop ends once the superclass is null, at the top of the chain.
      currentClassData = currentClassData.getSuperClass();
    }
    return false;
  }
}
