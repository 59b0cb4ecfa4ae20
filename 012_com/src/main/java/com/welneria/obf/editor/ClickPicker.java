/*
 * Lets a caller block in awaitClick or awaitCancel until a matching click arrives, with this
 * object's monitor shared between the waiting thread and click. Each await call sets the mode and
 * waits until it returns to WAIT_MODE. click reacts only near the point given to setPoint: in
 * cancel mode it wakes waiters at once, and in pick mode it wakes them only if a node lies under
 * the click.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.model.Node;

/**
 * Tool for allowing the user to pick the nearest node.
 */
public class ClickPicker extends Tool {

   double pointX, pointY;
   Node clickedNode;
   boolean pending; 
   
   private static final int PICK_MODE=0, CANCEL_MODE=1, WAIT_MODE=2;
   private int state = WAIT_MODE;

   public ClickPicker() {
   }
   
   public void setPoint(double x, double y) {
      pointX = x;
      pointY = y;
   }

   private boolean isNearPoint(double x, double y) {
      double xx = pointX - x;
      double yy = pointY - y;
      xx *= xx;
      yy *= yy;
      // A zero squared distance always counts. Otherwise the distance must be under 2: with the
      // point at (10,10), a click at (11,11) is 1.41 away and counts, but (12,10) is exactly 2 and
      // does not.
      return (xx+yy) <= 0 || Math.sqrt(xx+yy) < 2;
   }

   private synchronized void signalWaiters() {
      try {
         state = WAIT_MODE;
         notifyAll();
      }
      catch (Exception ex) {
         ex.printStackTrace(System.err);
      }
   }

   public synchronized void click(double x, double y) {
      if (isNearPoint(x, y))
         switch (state) {
            case CANCEL_MODE:
               signalWaiters();
               break;
            case PICK_MODE:
               clickedNode = getDiagram().pickAt(x, y).node();
               if (clickedNode != null)
                  signalWaiters();
               break;
         }

   }

   public synchronized Node awaitClick() {
      state = PICK_MODE;
      // The mode is re-checked after every wake-up, including a caught interrupt, so this returns
      // only after signalWaiters has reset the mode.
      while (state != WAIT_MODE) {
         try {
            wait();
         }
         catch (Exception e) {
            System.out.println("bummer! getClickedNode. " + e);
         }
      }
      return clickedNode;
   }
   
   public synchronized void awaitCancel() {
      state = CANCEL_MODE;
      while (state != WAIT_MODE) {
         try {
            wait();
         }
         catch (Exception ex) {
            ex.printStackTrace(System.err);
         }
      }
   }
   
}
