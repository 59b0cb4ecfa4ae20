/*
 * Passes every mouse, motion and wheel event it receives, unchanged, to the host's
 * dispatchMouseEvent, so that presses, drags and wheel turns over the popup's window panel reach
 * the table, which shifts them to the cell's position.
 */
package com.gallemex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MouseForwarder implements MouseListener, MouseMotionListener,
                       MouseWheelListener {
   private HoverHost owner;
   
   public MouseForwarder(HoverHost owner) {
      this.owner = owner;
   }

   public void mouseClicked(MouseEvent e)  { 
      owner.dispatchMouseEvent(e); 
   }
   
   public void mousePressed(MouseEvent e)  { 
      owner.dispatchMouseEvent(e); 
   }
   
   public void mouseReleased(MouseEvent e) { 
      owner.dispatchMouseEvent(e); 
   }
   
   /**
    * Entered and exited events are forwarded too; the table drops entries and ignores exits that
    * stay inside its visible area.
    */
   public void mouseEntered(MouseEvent e)  { 
      owner.dispatchMouseEvent(e); 
   }
   
   public void mouseExited(MouseEvent e)   {
      owner.dispatchMouseEvent(e); 
   }

   public void mouseDragged(MouseEvent e)  {
      owner.dispatchMouseEvent(e); 
   }
   
   public void mouseMoved(MouseEvent e)    {
      owner.dispatchMouseEvent(e); 
   }
   
   public void mouseWheelMoved(MouseWheelEvent e) {
      owner.dispatchMouseEvent(e); 
   }
}
