/*
 * Tree record for a primitive value held in a field or slot. It keeps the field descriptor, the
 * slot index, the value and the target item, and it wraps the target, reference type and index in
 * a HeapEntry. addAttributes uses that entry to export the reference type, the reference name and
 * the value as attributes of a "primitiveData" element.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.calltree.legend.ProfileRecord;

import java.util.Map;

public class PrimitiveDataNode extends ProfileRecord implements AttributeProvider {
   private FieldDescriptor source;
   private Object value;
   private HeapItem target;
   private int index;
   private HeapEntry referenceInfo;

   public PrimitiveDataNode(FieldDescriptor source, int index, Object value, HeapItem target, ReferenceType referenceType) {
      this.source = source;
      this.value = value;
      this.target = target;
      this.index = index;
      this.referenceInfo = new HeapEntry(target, referenceType, index);
   }

   public FieldDescriptor getSource() {
      return this.source;
   }

   public int getIndex() {
      return this.index;
   }

   public Object getValue() {
      return this.value;
   }

   public HeapItem getTarget() {
      return this.target;
   }

   @Override
   public void addAttributes(Map<String, String> map) {
      ReferenceType referenceType = this.referenceInfo.getRenderer();
      String typeName = referenceType.toString();
      map.put("referenceType", typeName);
      String name = this.target.describeReference(this.referenceInfo.getInfo(), false, false).getText();
      // The name is written only when it adds information, that is, when it differs from the
      // type's text, or in every case for field references.
      if (!name.equals(typeName) || referenceType.isField()) {
         map.put("referenceName", name);
      }

      // The value must be non-null, since toString is called on it.
      map.put("value", this.value.toString());
   }

   @Override
   public String getElementName() {
      return "primitiveData";
   }

   @Override
   public boolean hasLeafAttribute() {
      return false;
   }
}
