/*
 * Tree node for one class name that collects the ClassData items added under it; its full name
 * puts the parent package's qualified name in front.
 */
package com.zendeno.core.comm.reply.tree;

import com.zendeno.core.data.ClassData;

public class ClassNode extends BaseNode {
   private ClassData[] items;

   public ClassNode(String name, ClassData item) {
      super(name);
      this.items = new ClassData[]{item};
   }

   public String getName() {
      return (String) getUserObject();
   }

   public ClassData[] getItems() {
      return items;
   }

   public String getFullName() {
      return new StringBuffer().append(((PackageNode) getParent()).getQualifiedName()).append(".").append(getName()).toString();
   }

   /**
    * Makes an array one slot longer on each call and copies the existing items into it before
    * adding the new one.
    */
   public void addItem(ClassData item) {
      int length = items.length;
      ClassData[] tmp = new ClassData[length + 1];
      System.arraycopy(items, 0, tmp, 0, length);
      tmp[length] = item;
      items = tmp;
   }
}
