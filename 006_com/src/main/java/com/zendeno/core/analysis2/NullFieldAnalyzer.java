package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs two passes over the object set. The first pass counts per-field null statistics, and the
 * second files each object under its mostly-null fields. The first half of the progress range
 * belongs to pass one, the second half to pass two.
 */
public class NullFieldAnalyzer
{
  private HeapAnalysis snapshot;

  public NullFieldAnalyzer(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
  }

  /**
   * Find null fields within a given object set.
   *
   * @param objectSet the object set
   * @return the profiling data response
   */
  public ProfilingData analyze(ObjectSet objectSet) throws IOException
  {
    // HeapFieldDescriptor statistics are shared state on the class model. A previous analysis leaves
    // stale counts unless every field is reset first.
    Collection allClasses = snapshot.getClassIndex().values();

    for (Iterator i = allClasses.iterator(); i.hasNext(); )
    {
      /**
       * At first reset the null values for all fields of all classes, since
       * we're collecting them in one pass over the heap anyway.
       */

      HeapClassData classData = (HeapClassData)i.next();

      ArrayList instanceFields = classData.getInstanceFields();

      for (int j = 0; j < instanceFields.size(); j++)
      {
        HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor)instanceFields.get(j);

        fieldDescriptor.reset();
      }
    }

    // the set where the visitors collect the indices of the current object's non-null fields
    IntHashSet nullSet = new IntHashSet();

    // The progress arithmetic divides by this size. An empty set never enters either loop, so no
    // division by zero happens.
    int progressTotal = objectSet.getSize();
    long progressCounter = 0;

    for (LongIterator cursor = objectSet.getHeader(); cursor.hasNext(); )
    {
      // Analysing data

      snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
                               ++progressCounter * 50 / progressTotal);

      // get the object's heap record
      int objectIndex = (int)cursor.next();

      // record the null fields of the object
      snapshot.addItemsFor(objectIndex, new InstanceFieldCollector(this, nullSet));
    }

    // A HashMap is passed because HeapFieldDescriptor keys need no natural order. toSortedReport
    // imposes the order later.
    ResultTable resultTable = new ResultTable(snapshot, new HashMap());

    // just try to fill the table if we have null fields in the data set

    if (hasNullFields())
    {
      // Counting restarts so that the second pass reports progress from 50 up to 100. For example,
      // halfway through, 50 + n/2*50/n gives 75.
      progressCounter = 0;

      for (LongIterator cursor2 = objectSet.getHeader(); cursor2.hasNext(); )
      {
        // Analysing data

        snapshot.notifyProgressLong(ProgressState.CREATING_DATA_SET,
                                 50 + ++progressCounter * 50 / progressTotal);

        // get the object's heap record
        int objectIndex = (int)cursor2.next();

        // file the object under each of its mostly-null fields that is null
        snapshot.addItemsFor(objectIndex, new NullFieldFinder(this, nullSet,
            resultTable));
      }
    }

    // Entries are only created for fields above the 49 percent cutoff, so an empty table means no
    // field reached 50 percent.
    if (resultTable.hasNoEntries())
    {
      // there are no null fields in this object set
      return new HeapDumpSetCollection("There are no fields with at least 50% null values.");
    }
    else
    {
      // now sort the entries according to the comparator and compose everything

      return resultTable.toSortedReport(new NullFieldLabeler(this),
          new NullFieldComparator(this), "Null Fields");
    }
  }

  /**
   * Check if the object set contains null fields.
   *
   * @return true if the object set contains null fields
   */
  private boolean hasNullFields()
  {
    Collection allClasses = snapshot.getClassIndex().values();

    for (Iterator i = allClasses.iterator(); i.hasNext(); )
    {
      HeapClassData classData = (HeapClassData)i.next();

      ArrayList instanceFields = classData.getInstanceFields();

      for (int j = 0; j < instanceFields.size(); j++)
      {
        HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor)instanceFields.get(j);

        // The percentage is compared as a whole number, so "> 49" means at least 50 percent. This
        // must match the cutoff in NullFieldFinder and the empty-report message.
        if (fieldDescriptor.getHitPercent() > 49)
        {
          return true;
        }
      }
    }
    return false;
  }
}
