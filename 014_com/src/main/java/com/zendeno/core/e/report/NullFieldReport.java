/*
 * Finds instance fields that are null in at least half of the instances in a set, and groups the
 * instances by such fields. A first pass resets every field's counters, then tells each
 * object-typed field of each instance through setReferent whether it held a reference. A second
 * pass runs only if some field then reports a hit percentage above 49; it adds each instance to
 * the group of every such field the instance leaves without a reference. The shared nullSet is
 * cleared per record, and the field descriptors carry state from the first pass to the second.
 * Progress covers 0 to 50 in the first pass and 50 to 100 in the second.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.util.primitive.IntIterator;
import com.zendeno.core.util.primitive.set.IntBitSet;
import com.zendeno.core.util.primitive.set.IntSet;
import com.zendeno.core.view.progress.ProgressPhase;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NullFieldReport
{
  private HeapAnalysis snapshot;

  public NullFieldReport(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  public ProfilingData report(HeapObjectSet objectSet) throws IOException
  {
    // Counts left from an earlier report would skew the percentages, so every class's instance
    // fields are reset first.
    for (Iterator iter = snapshot.getItems().values().iterator(); iter.hasNext();)
    {
      ClassData classData = (ClassData)iter.next();
      for (FieldDescriptor fd : classData.getInstanceFields())
        fd.resetCounts();
    }

    // indexes of the fields that hold a reference in the current instance
    final IntSet nullSet = new IntBitSet();
    // size is used as a divisor only after at least one object has been iterated, so an empty set
    // never divides by zero.
    final int size = objectSet.getCount();
    long completed = 0;
    for (final IntIterator idxIter = objectSet.iterateObjects(); idxIter.hasNext();)
    {
      // First half of the progress, e.g. the 30th of 60 objects gives 30*50/60 = 25.
      snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, (++completed) * 50 / size);
      int idx = idxIter.next();
      snapshot.visitRecord(idx, new RecordVisitor()
      {
        ArrayList<FieldDescriptor> fields;

        @Override
        public boolean visitEntry(RecordEntry entry) throws IOException
        {
          // Only instances with resolved class data are scanned; returning false skips the record.
          if (entry.getKind() != HeapObjectType.INSTANCE || entry.getObject() == null)
            return false;

          nullSet.clear();
          fields = entry.getObject().getAllFields();
          return true;
        }

        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
        {
          // An index of -1 means the field holds no reference, so it stays out of the set.
          if (refIndex == -1)
            return true;

          nullSet.add(fieldIndex);
          return true;
        }

        @Override
        public void end() throws IOException
        {
          for (int i = 0; i < fields.size(); i++)
          {
            FieldDescriptor fd = fields.get(i);
            if (!fd.isObjectType())
              continue;

            // setReferent receives true exactly when this instance left the object field without a
            // reference.
            fd.setReferent(!nullSet.contains(i));
          }

        }
      });
    }

    // The HashMap gives no order; the comparator passed to toSortedResult fixes the order at the
    // end.
    final KeyedDataSet<FieldDescriptor> ds = new KeyedDataSet<FieldDescriptor>(snapshot, new HashMap<FieldDescriptor, HeapObjectSet>());
    // The second pass is skipped when no field crossed the threshold in the first.
    if (hasNullFields())
    {
      completed = 0;
      for (final IntIterator idxIter = objectSet.iterateObjects(); idxIter.hasNext();)
      {
        // Second half of the progress, e.g. the 30th of 60 objects gives 25 + 50 = 75.
        snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, (++completed) * 50 / size + 50);
        int idx = idxIter.next();
        snapshot.visitRecord(idx, new RecordVisitor()
        {
          ArrayList<FieldDescriptor> fields;
          RecordEntry entry;

          @Override
          public boolean visitEntry(RecordEntry entry) throws IOException
          {
            if (entry.getKind() != HeapObjectType.INSTANCE || entry.getObject() == null)
              return false;

            nullSet.clear();
            fields = entry.getObject().getAllFields();
            this.entry = entry;
            return true;
          }

          @Override
          public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
          {
            if (refIndex == -1)
              return true;

            nullSet.add(fieldIndex);
            return true;
          }

          @Override
          public void end() throws IOException
          {
            for (int i = 0; i < fields.size(); i++)
            {
              FieldDescriptor fd = fields.get(i);
              // Fields at 49% or less, and fields this instance does hold a reference in, are not
              // grouped.
              if (fd.getHitPercentage() <= 49 || nullSet.contains(i))
                continue;

              ds.add(entry, entry.offset(), fd);
            }
          }
        });
      }
    }

    // An empty message is returned when the grouped data stays below KeyedDataSet's threshold.
    if (ds.isBelowThreshold())
    {
      return new HeapDumpSetCollection("There are no fields with at least 50% null values.");
    }

    return ds.toSortedResult(
      new KeyedDataSet.KeyFormatter<FieldDescriptor>()
      {
        @Override
        public String format(FieldDescriptor fd)
        {
          return fd.getHitPercentage() + "% null values in field " + fd.getName() + " of " + fd.getDefiningClass().getClassName();
        }
      },
      new Comparator<Map.Entry<FieldDescriptor, HeapObjectSet>>()
      {
        public int compare(Map.Entry<FieldDescriptor, HeapObjectSet> a, Map.Entry<FieldDescriptor, HeapObjectSet> b)
        {
          // Higher null percentages come first, and ties go to the field with more instances.
          int result = Integer.compare(b.getKey().getHitPercentage(), a.getKey().getHitPercentage());
          return result == 0 ? Integer.compare(b.getValue().size(), a.getValue().size()) : result;
        }
      },
      "Null Fields");
  }

  /**
   * Returns true as soon as any instance field of any class reports a hit percentage above 49,
   * read after the first pass has updated the counts.
   */
  private boolean hasNullFields()
  {
    for (Iterator iter = snapshot.getItems().values().iterator(); iter.hasNext();)
    {
      ClassData classData = (ClassData)iter.next();

      for (FieldDescriptor fd : classData.getInstanceFields())
        if (fd.getHitPercentage() > 49)
          return true;
    }

    return false;
  }
}
