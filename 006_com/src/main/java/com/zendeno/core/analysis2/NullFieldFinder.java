package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Subroutine of NullFieldAnalyzer.
 *
 */
class NullFieldFinder extends ObjectVisitor
{
  /**
   * The ResultTable that receives the objects with null fields.
   */
  final ResultTable resultTable;
  /**
   * The indices of the fields of the current object that are not null.
   */
  final IntSet nullSet;
  /**
   * The field array list of the currently visited object.
   */
  ArrayList fields;
  /**
   * Holds the accepted record so finish can file it without a second heap lookup.
   */
  ObjectRecord currentField;

  /**
   * @param nullSet set that receives the indices of non-null fields
   * @param resultTable table that receives the results
   */
  NullFieldFinder(NullFieldAnalyzer NullFieldAnalyzer, IntSet nullSet,
                  ResultTable resultTable)
  {
    // This shares the IdCollection used by InstanceFieldCollector. The two passes never run at the
    // same time, so reuse is possible.
    this.nullSet = nullSet;
    this.resultTable = resultTable;
  }

  /**
   * The visitor accepts all objects with a valid ClassInfo record
   */
  @Override
  public boolean accept(ObjectRecord heapObjectInfo) throws IOException
  {
    if (heapObjectInfo.getKind() == HeapItemType.INSTANCE_OF_CLASS &&
        heapObjectInfo.getClassInfo() != null)
    {
      // clear Set of fields
      nullSet.clear();

      // get the array list containing all instance fields
      fields = heapObjectInfo.getClassInfo().getAllInstanceFields();

      // Kept until finish because the result table needs both the record and its index.
      currentField = heapObjectInfo;

      return true;
    }
    // ignore all object records which do not have a class
    return false;
  }

  /**
   * method implementation of ObjectVisitor. Find null values.
   */
  @Override
  public boolean visit(int targetId, int nonref, boolean datatype) throws IOException
  {
    // mark the field if the value is not null
    if (targetId != -1)
    {
      nullSet.add(nonref);
    }

    return true;
  }

  /**
   * After iterating the references for an object, the null field references are found
   */
  @Override
  public void finish() throws IOException
  {
    for (int index = 0; index < fields.size(); index++)
    {
      HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor)fields.get(index);

      // only fields that are mostly null across the set and null in this object

      if (fieldDescriptor.getHitPercent() > 49 && !nullSet.contains(index))
      {
        // The HeapFieldDescriptor is the key, so each mostly-null field gets one bucket that collects
        // every object holding null in it.
        resultTable.add(currentField, currentField.getIndex(), fieldDescriptor);
      }
    }
  }
}
