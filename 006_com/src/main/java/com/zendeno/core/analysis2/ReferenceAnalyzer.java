package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

/**
 * Each analysis makes one pass over the object set and reports progress on a 0 to 100 scale. An
 * empty set returns the "none" report directly.
 */
public class ReferenceAnalyzer
{
  HeapAnalysis snapshot;

  public ReferenceAnalyzer(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  /**
   * Count the incoming references for all objects in an object set.
   *
   * @param objectSet the object set
   * @return the report
   */
  public HeapDumpSetCollection countIncomingReferences(ObjectSet objectSet) throws IOException
  {
    // number of references below which all objects are ignored
    final int minReferenceCount = 10;

    // The threshold is exclusive, so passing 9 keeps objects with at least 10 incoming references.
    CountGrouping grouping =
        new CountGrouping(minReferenceCount - 1, snapshot);

    int progressTotal = objectSet.getSize();
    long progressCounter = 0;

    for (LongIterator cursor = objectSet.getHeader(); cursor.hasNext(); )
    {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
          ++progressCounter * 100 / progressTotal);

      int objectIndex = (int)cursor.next();

      // count the incoming references using "cursor2"
      LongIterator cursor2 = snapshot.readIds(objectIndex, true, false);
      int referenceCount = 0;
      // A null cursor is treated as zero references, and zero references then fall below the
      // threshold.
      while (cursor2 != null && cursor2.hasNext())
      {
        cursor2.next();
        referenceCount++;
      }

      // put the objectIndex in a bucket associated with its referenceCount
      grouping.addValue(objectIndex, referenceCount);
    }

    if (grouping.isEmpty())
    {
      // no object reached the minimum reference count
      return new HeapDumpSetCollection("There are no objects with at least " +
          minReferenceCount + " incoming references in this set.");
    }
    else
    {
      // The report lists buckets with the highest reference count first.
      return grouping.toReport("incoming reference", "Highly Referenced Objects");
    }
  }

  /**
   * For all instances of inner classes, try to find the parent instances in
   * the dominator tree.
   *
   * @param objectSet The objects to analyze.
   * @return the set of objects holding memory for inner classes.
   */
  public ProfilingData findInnerClassRetention(ObjectSet objectSet) throws IOException
  {
    // Collects the outer-class instances found, as a fresh view independent of the input set.
    final ObjectSet outerSet = snapshot.addView(false);

    // Without a dominator tree no parent can be found, so the result is always the "none" report.
    if (snapshot.getDominatorTree() != null)
    {
      int progressTotal = objectSet.getSize();
      long progressCounter = 0;
      for (LongIterator cursor = objectSet.getHeader(); cursor.hasNext(); )
      {
        snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
            ++progressCounter * 100 / progressTotal);

        // get the object's index and the record for the object
        final int objectIndex = (int)cursor.next();
        HeapObjectInfo heapObjectInfo = snapshot.getHeapItem(objectIndex);

        if (heapObjectInfo.getKind() == HeapItemType.INSTANCE_OF_CLASS)
        {
          // get the class of the object
          final HeapClassData classData = heapObjectInfo.getClassInfo();

          if (classData != null)
          {
            // determine the dominator tree parent of the object
            final int referrer = snapshot.getDominatorTree().getDominator(objectIndex);
            // A negative parent means the object has no dominator parent, such as a root, so it is
            // skipped.
            if (referrer >= 0)
            {
              HeapObjectInfo parentHeapInfo = snapshot.getHeapItem(referrer);
              // get the parentClass
              final HeapClassData parentClass = parentHeapInfo.getClassInfo();

              // Both the kind check and the class check apply to the parent too, since arrays and
              // class-less records have no nested-class name to test.
              if (parentHeapInfo.getKind() == HeapItemType.INSTANCE_OF_CLASS &&
                  parentClass != null)
              {
                // the parent is a candidate if its class is nested in the
                // object's class
                final String prefix = classData.getClassName() + "$";
                // Name prefix matching means the parent's class is named Outer$..., where Outer is
                // the dominated object's class. This also matches deeper nesting such as
                // Outer$A$B.
                final boolean isInnerClass =
                    parentClass.getClassName().startsWith(prefix);

                // look for a this$0 reference from the parent to the object

                if (isInnerClass)
                {
                  snapshot.addItemsFor(referrer, new
                                          InnerClassRetentionVisitor(this, objectIndex,
                      parentClass, outerSet));
                }
              }
            }
          }
        }
      }
    }

    // Only instances and arrays are counted to decide emptiness.
    if (outerSet.getArrayCount() + outerSet.getInstanceCount() == 0)
    {
      return new HeapDumpSetCollection("There are no objects retained by inner classes in this set.");
    }
    else
    {
      return new HeapDumpSetData(outerSet);
    }
  }

  /**
   * Find objects with fields that reference their own object.
   *
   * @param objectSet the object set
   * @return the report
   */
  public HeapDumpSetCollection findSelfReferences(ObjectSet objectSet) throws IOException
  {
    // table mapping self-reference counts to objects
    ResultTable resultTable = new ResultTable(snapshot);

    // counter of the current object's self-references
    int[] currentCount = new int[1];

    int progressTotal = objectSet.getSize();
    long progressCounter = 0;
    for (LongIterator cursor = objectSet.getHeader(); cursor.hasNext(); )
    {
      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
          ++progressCounter * 100 / progressTotal);

      // get the object's heap record
      int objectIndex = (int)cursor.next();
      // One array is reused across objects. It must be reset here, or counts would carry over from
      // the previous object.
      currentCount[0] = 0;

      // count the self-references, i.e. the number of outgoing references
      // that are pointing towards this object
      snapshot.addItemsFor(objectIndex, new SelfReferenceCounter(this,
          objectIndex, currentCount));

      if (currentCount[0] > 0)
      {
        // The Integer count becomes the TreeMap key, so objects with the same count share a bucket
        // and the report orders buckets by count, highest first.
        resultTable.add(objectIndex, Integer.valueOf(currentCount[0]));
      }
    }

    if (resultTable.hasNoEntries())
    {
      return new HeapDumpSetCollection("There are no self-referencing objects in this set.");
    }
    else
    {
      // compose a report using the result table and self-reference labeler

      return resultTable.toLabeledReport(new SelfReferenceLabeler(this),
          "Self-Referenced Objects");
    }
  }
}
