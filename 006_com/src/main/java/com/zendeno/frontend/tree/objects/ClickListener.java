/*
 * Forwards every mouse click, press and release on the object tree to the owning panel's
 * showPopup, which opens the context menu when the event is the platform's popup trigger.
 */
package com.zendeno.frontend.tree.objects;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter
{
   final ObjectTreePanel owner;

   ClickListener(ObjectTreePanel owner)
   {
      this.owner = owner;
   }

   public void mouseClicked(MouseEvent evt)
   {
      owner.showPopup(evt);
   }

   public void mousePressed(MouseEvent e)
   {
      owner.showPopup(e);
   }

   public void mouseReleased(MouseEvent e)
   {
      owner.showPopup(e);
   }
}
