/*
 * View kinds whose int id is the first value written by TreeRequest and TreeRequestBase; NONE, id
 * 0, is the default.
 */
package com.zendeno.core.recording.tree;

public enum ViewKind
{
   NONE(0),
   ALLOCATION_TREE(1),
   GRAPH(2);

   private final int id;

   private ViewKind(int anId)
   {
      id = anId;
   }

   public int getId()
   {
      return id;
   }
}
