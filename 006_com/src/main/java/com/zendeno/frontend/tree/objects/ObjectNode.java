/*
 * Abstract tree node for one heap object: its label is the object's name, or null without an
 * object, its parent reference is the object's class data, and its settings key is fixed.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.references3.ReferenceBase;

import javax.swing.tree.TreeModel;

public abstract class ObjectNode extends ReferenceBase
{
   public ObjectNode(HeapItemDump item)
   {
      super(item);
   }

   public abstract TreeModel createModel();

   public HeapClassData getParentRef()
   {
      return getObject().getClassInfo();
   }

   public String toString()
   {
      HeapItemDump item = getObject();
      return item != null ? item.getName() : null;
   }

   public String getSettingsKey()
   {
      return "object";
   }
}
