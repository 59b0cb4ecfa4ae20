/*
 * Decodes a count-prefixed list of heap items and stores each item's primitive values in results
 * under its id. For classes and instances, the field list comes from the class descriptor: static
 * fields for a class, all fields for an instance, with object-typed fields skipped. Every other
 * object type is read as a length-prefixed array of elements.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections.intkeyed.ChannelRegistry;
import com.zendeno.core.util.collections.intkeyed.IntKeyedStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the primitive values of heap items, keyed by item id.
 */
public class HeapItemsMessage extends ProfilingData {
  private final ChannelRegistry<List<Object>> results = new IntKeyedStore<>();
  private final ClassDescRegistry heap;

  public HeapItemsMessage(ClassDescRegistry heap) {
    this.heap = heap;
  }

  @Override
  public void readFrom(AgentEvent ds, int messageVersion) throws IOException {
    int count = ds.readInt();
    for (int item = 0; item < count; ++item) {
      int id = ds.readInt();
      HeapObjectType objType = HeapObjectType.fromCode(ds.readInt());
      long classId = ds.readClassId();
      ClassInfo desc = heap.getClassDesc(classId);
      List<Object> fieldValues = new ArrayList<>();
      if (objType == HeapObjectType.CLASS || objType == HeapObjectType.INSTANCE) {
        // With no descriptor, no values are read for the item, but an empty list is still stored
        // under its id.
        if (desc == null) {
          System.err.println("DID NOT FIND CLASS DESC FOR HEAP ITEM PRIM DATA");
        } else {
          List<FieldDescriptor> fields =
              objType == HeapObjectType.CLASS ? desc.getStaticFields() : desc.getAllFields();
          for (FieldDescriptor field : fields) {
            // Object-typed fields are skipped, so the values line up with the non-object fields in
            // descriptor order.
            if (!field.isObjectType()) {
              fieldValues.add(field.readValueWithSize(ds, 8));
            }
          }
        }
      } else {
        int length = ds.readInt();
        ArrayElement.readElements(ds, 8, fieldValues, objType, length);
      }
      results.put(id, fieldValues);
    }
  }

  public ChannelRegistry<List<Object>> getResults() {
    return results;
  }

  @Override
  public boolean isRequest() {
    return false;
  }

  @Override
  public boolean expectsResponse() {
    return false;
  }
}
