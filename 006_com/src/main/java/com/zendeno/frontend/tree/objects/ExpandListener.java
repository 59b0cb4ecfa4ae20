/*
 * Before a node expands, passes any ReferenceBase node to the owning panel's expandNode with
 * execute set to true; that call may throw ExpandVetoException to cancel the expansion, while
 * collapsing is never vetoed.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.frontend.heapwalker.references3.ReferenceBase;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

class ExpandListener implements TreeWillExpandListener
{
   final ObjectTreePanel owner;

   ExpandListener(ObjectTreePanel owner)
   {
      this.owner = owner;
   }

   public void treeWillExpand(TreeExpansionEvent evt)
   throws ExpandVetoException
   {
      Object node = evt.getPath().getLastPathComponent();
      if(node instanceof ReferenceBase)
      {
         owner.expandNode((ReferenceBase)node, true, evt);
      }
   }

   public void treeWillCollapse(TreeExpansionEvent evt)
   throws ExpandVetoException
   {
   }
}
