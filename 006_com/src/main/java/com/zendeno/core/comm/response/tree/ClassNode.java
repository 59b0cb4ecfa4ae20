/*
 * Tree node for a class name under a PackageNode. Its user object is the simple name, and its
 * entries array grows by one element with each addEntry.
 */
package com.zendeno.core.comm.response.tree;

import com.zendeno.core.model.HeapClassData;

/**
 * Class node that can hold several HeapClassData entries under one name.
 */
public class ClassNode extends BaseNode {
   private HeapClassData[] entries;

   public ClassNode(String name, HeapClassData data) {
      super(name);
      this.entries = new HeapClassData[]{data};
   }

   @Override
   public String getName() {
      return (String)this.getUserObject();
   }

   public HeapClassData[] getEntries() {
      return this.entries;
   }

   /**
    * The parent must be a PackageNode, or the cast throws ClassCastException. For example, a
    * parent path of root, "com", "acme" and the name "Util" give "com.acme.Util".
    */
   public String getQualifiedName() {
      return ((PackageNode)this.getParent()).getQualifiedName() + "." + this.getName();
   }

   public void addEntry(HeapClassData classData) {
      // Each call copies into an array one element longer, so entries keep the order in which they
      // were added, and n additions copy O(n²) elements in total.
      int oldSize = this.entries.length;
      HeapClassData[] newEntries = new HeapClassData[oldSize + 1];
      System.arraycopy(this.entries, 0, newEntries, 0, oldSize);
      newEntries[oldSize] = classData;

      this.entries = newEntries;
   }
}
