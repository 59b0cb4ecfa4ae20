package com.zendeno.core.comm.response.tree;

import com.zendeno.core.data.ClassData;

/**
 * Class node that can hold several ClassData entries under one name.
 */
public class ClassNode extends BaseNode {
   private ClassData[] entries;

   public ClassNode(String name, ClassData data) {
      super(name);
      this.entries = new ClassData[]{data};
   }

   @Override
   public String getName() {
      return (String)this.getUserObject();
   }

   public ClassData[] getEntries() {
      return this.entries;
   }

   /**
    * Requires the parent to be a PackageNode, else a ClassCastException; e.g. parent "a.b" and
    * name "C" give "a.b.C".
    */
   public String getQualifiedName() {
      return ((PackageNode)this.getParent()).getQualifiedName() + "." + this.getName();
   }

   /**
    * Grows the array by one on each call, so adding n entries costs O(n squared) copying.
    */
   public void addEntry(ClassData classData) {
      int oldSize = this.entries.length;
      ClassData[] newEntries = new ClassData[oldSize + 1];
      System.arraycopy(this.entries, 0, newEntries, 0, oldSize);
      newEntries[oldSize] = classData;

      this.entries = newEntries;
   }
}
