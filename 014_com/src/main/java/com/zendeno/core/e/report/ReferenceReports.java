/*
 * Builds three reports over an object set. The first covers objects with many incoming references.
 * The second covers objects whose dominator is an instance of a nested class of their own class
 * that links back through this$0. The third covers objects that refer to themselves. Each report
 * walks the set once, updates progress from 0 to 100, and returns a message collection when
 * nothing qualifies. The inner-class report first runs the dominator-tree task so it can read each
 * object's dominator.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.HeapTask;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dominator.DominatorFile;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.util.primitive.IntIterator;
import com.zendeno.core.view.progress.ProgressPhase;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;

/**
 * Creates
 *  - objects retained by inner classes
 *  - self-referenced
 *  - highly-referenced
 */
public class ReferenceReports
{
  private HeapAnalysis snapshot;

  public ReferenceReports(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  /**
   * Counts each object's incoming references by draining the iterator from getItemAt with true,
   * treating a null iterator as zero, and files the object under that count in a
   * MagnitudeRangeGrouping.
   */
  public HeapDumpSetCollection highlyReferencedReport(HeapObjectSet objectSet) throws IOException
  {
    final MagnitudeRangeGrouping grouping = new MagnitudeRangeGrouping(9L, snapshot);
    final int size = objectSet.getCount();
    long completed = 0;
    for (IntIterator iter = objectSet.iterateObjects(); iter.hasNext();)
    {
      // E.g. the 3rd of 12 objects gives 3*100/12 = 25.
      snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, ++completed * 100 / size);
      int rowIndex = iter.next();
      IntIterator inRefs = snapshot.getItemAt(rowIndex, true);
      int total = 0;
      while (inRefs != null && inRefs.hasNext())
      {
        inRefs.next();
        ++total;
      }
      grouping.add(rowIndex, total);
    }

    if (grouping.isEmpty())
      return new HeapDumpSetCollection("There are no objects with at least 10 incoming references in this set.");

    return grouping.toResult("incoming reference", "Highly Referenced Objects");
  }

  /**
   * Collects instances kept alive by an inner-class instance. The dominator's class name must
   * start with the object's class name plus "$", e.g. a Cache dominated by a Cache$Listener, and
   * the dominator must hold the object in a field named this$0.
   */
  public ProfilingData innerClassRetainedReport(HeapObjectSet objectSet) throws IOException
  {
    final HeapObjectSet resultSet = snapshot.createObjectSet(false);
    snapshot.runTask(HeapTask.HeapTaskType.DOMINATOR_TREE);
    DominatorFile dominatorFile = snapshot.getDominatorTree();

    if (dominatorFile != null)
    {
      int size = objectSet.getCount();
      long completed = 0;
      for (IntIterator iter = objectSet.iterateObjects(); iter.hasNext();)
      {
        snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, ++completed * 100 / size);
        final int rowIndex = iter.next();
        ObjectInfo entry = snapshot.getEntryAt(rowIndex);
        if (entry.getKind() != HeapObjectType.INSTANCE)
          continue;

        final ClassData clazz = entry.getObject();
        if (clazz == null)
          continue;

        int dominatorIndex = dominatorFile.readDominator(rowIndex);
        if (dominatorIndex < 0)
          continue;

        ObjectInfo dominatorEntry = snapshot.getEntryAt(dominatorIndex);
        final ClassData dominatingClass = dominatorEntry.getObject();
        if (dominatorEntry.getKind() != HeapObjectType.INSTANCE || dominatingClass == null)
          continue;

        String dominatorName = dominatingClass.getClassName();
        if (!dominatorName.startsWith(clazz.getClassName() + "$"))
          continue;


        // Visits the dominator's references to find the one that points back at this object.
        snapshot.visitRecord(dominatorIndex, new RecordVisitor()
        {
          @Override
          public boolean visitRef(int dominatorRefIndex, int refFieldIndex, boolean fieldWasSet) throws IOException
          {
            try
            {
              if (dominatorRefIndex != rowIndex)
                return true;

              // refFieldIndex indexes the dominating class's full field list, not only its
              // instance fields.
              FieldDescriptor fd = (FieldDescriptor)dominatingClass.getAllFields().get(refFieldIndex);
              if (!fd.getName().equals("this"+"$0")) //$NON-NLS-1$
                return true;

              resultSet.addEntry(snapshot.getEntryAt(rowIndex), rowIndex);
              // Once the object is added, the visitor returns false; for every other reference it
              // returns true.
              return false;
            }
            catch (Throwable t)
            {
              // Any error while resolving the field, such as an index outside the field list, is
              // ignored and the visit goes on.
              return true;
            }
          }
        });
      }
    }

    if (resultSet.size() == 0)
      return new HeapDumpSetCollection("There are no objects retained by inner classes in this set.");

    return new HeapDumpSetData(resultSet);
  }

  /**
   * Counts how many of each object's references point to the object itself, and keys the object by
   * that count. E.g. an object with two such fields lands in the group "2 self-referencing
   * fields", and one with a single field in "1 self-referencing field".
   */
  public HeapDumpSetCollection selfReferencedReport(HeapObjectSet objectSet) throws IOException
  {
    final KeyedDataSet<Integer> selfReferences = new KeyedDataSet<Integer>(snapshot);

    // A one-element array gives the anonymous visitor a counter it can change; the counter is
    // reset before each object.
    final int[] selfCount = new int[1];
    final int size = objectSet.getCount();
    long completed = 0;
    for (IntIterator iter = objectSet.iterateObjects(); iter.hasNext();)
    {
      snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, ++completed * 100 / size);
      final int rowIndex = iter.next();
      selfCount[0] = 0;
      snapshot.visitRecord(rowIndex, new RecordVisitor()
      {
        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
        {
          if (refIndex == rowIndex)
            selfCount[0]++;
          return true;
        }
      });

      if (selfCount[0] > 0)
        selfReferences.add(rowIndex, Integer.valueOf(selfCount[0]));
    }

    // An empty message is returned when the keyed data stays below KeyedDataSet's threshold.
    if (selfReferences.isBelowThreshold())
    {
      return new HeapDumpSetCollection("There are no self-referencing objects in this set.");
    }

    return selfReferences.toResult(
      new KeyedDataSet.KeyFormatter<Integer>()
      {
        @Override
        public String format(Integer count)
        {
          return count.toString() + " self-referencing field" + (count.intValue() == 1 ? "" : "s");
        }
      },
      "Self-Referenced Objects");
  }
}
