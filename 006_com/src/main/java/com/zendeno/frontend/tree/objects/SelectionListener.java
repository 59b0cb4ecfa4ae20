/*
 * Each selection change in the object tree reruns the owner's updateSelection, which refreshes the
 * queries and actions that depend on the selection.
 */
package com.zendeno.frontend.tree.objects;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class SelectionListener implements TreeSelectionListener
{
   final ObjectTreePanel owner;

   SelectionListener(ObjectTreePanel owner)
   {
      this.owner = owner;
   }

   public void valueChanged(TreeSelectionEvent e)
   {
      owner.updateSelection();
   }
}
