package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Collector for instance fields, is able to run in one single pass over all
 * objects in a snapshot.
 */
class InstanceFieldCollector extends ObjectVisitor
{
  /**
   * the indices of the fields of the current object that are not null
   */
  final IntSet nullSet;
  /**
   * the field array list of the currently visited object
   */
  ArrayList fields;

  /**
   * @param nullSet set that receives the indices of non-null fields
   */
  InstanceFieldCollector(NullFieldAnalyzer NullFieldAnalyzer, IntSet nullSet)
  {
    // The set is owned by the analyzer and reused for every object. It is cleared on each accept.
    this.nullSet = nullSet;
  }

  /**
   * The visitor accepts all objects with a valid ClassInfo record
   */
  @Override
  public boolean accept(ObjectRecord heapObjectInfo) throws IOException
  {
    // Arrays and records without class info are rejected, so finish only runs with a fields list
    // that matches the current object.
    if (heapObjectInfo.getKind() == HeapItemType.INSTANCE_OF_CLASS &&
        heapObjectInfo.getClassInfo() != null)
    {
      // clear Set of fields
      nullSet.clear();

      // get the array list containing all instance fields
      fields = heapObjectInfo.getClassInfo().getAllInstanceFields();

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
      // nonref carries the field's position in getAllInstanceFields, so the set holds field
      // indices, not object ids.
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
    // Field indices here must line up with the nonref positions reported to visit. Both come from
    // getAllInstanceFields.
    for (int index = 0; index < fields.size(); index++)
    {
      HeapFieldDescriptor fieldDescriptor = (HeapFieldDescriptor)fields.get(index);

      // I'm only interested in instance fields which contain objects

      if (fieldDescriptor.isObjectType())
      {
        // if it's set, fieldDescriptor contains a object reference
        fieldDescriptor.addSample(!nullSet.contains(index));
      }
    }
  }
}
