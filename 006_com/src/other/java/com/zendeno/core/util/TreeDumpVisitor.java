/*
 * Builds an indented text dump of a visited tree. Each node's toString is written on its own line,
 * with children indented three spaces deeper than their parent.
 */
package com.zendeno.core.util;

import com.zendeno.agent.serial.Message;

public class TreeDumpVisitor extends DefaultVisitor
{
   private StringBuffer buffer = new StringBuffer();
   private int depth = 0;

   /**
    * Always returns true, so this visitor never asks to skip a subtree.
    */
   public boolean appendNode(Message node)
   {
      for (int i = 0; i < depth; i++)
         buffer.append(" ");

      buffer.append(node);
      buffer.append("\n");
      // The deeper indent stays in effect until the matching postVisit undoes it, so each preVisit
      // must be paired with one postVisit.
      depth += 3;
      return true;
   }

   public void popNode(Message node)
   {
      depth -= 3;
   }

   public String getText()
   {
      return buffer.toString();
   }

   @Override
   public void postVisit(Object o)
   {
      popNode ((Message) o);
   }

   /**
    * Casts each node to Message, so a tree containing any other node type fails with
    * ClassCastException.
    */
   @Override
   public boolean preVisit(Object o)
   {
      return appendNode ((Message) o);
   }

}
