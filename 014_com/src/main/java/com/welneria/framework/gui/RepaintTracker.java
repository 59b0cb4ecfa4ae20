/*
 * As a repaint manager, prints a stack trace for each invalidation or dirty-region request made
 * off the event dispatch thread. Both overridden entry points record the call before passing it on
 * to the standard RepaintManager. Subclasses can change shouldTrace, isDebugMode, isComponentFrame
 * and reportTrace to select, cut or deliver the traces differently.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class RepaintTracker extends RepaintManager {
   private boolean alwaysTrace;

   public RepaintTracker() {
      this(false);
   }

   public RepaintTracker(boolean alwaysTrace) {
      this.alwaysTrace = alwaysTrace;
   }

   public synchronized void addInvalidComponent(JComponent component) {
      this.traceComponent(component);
      super.addInvalidComponent(component);
   }

   public synchronized void addDirtyRegion(JComponent component, int x, int y, int width, int height) {
      this.traceComponent(component);
      super.addDirtyRegion(component, x, y, width, height);
   }

   protected void traceComponent(Component component) {
      if (this.shouldTrace(component)) {
         InvalidationTrace trace = new InvalidationTrace(component);
         StackTraceElement[] stackTrace = trace.getStackTrace();

         // Class.forName can fail for a frame's class, for example one this class loader cannot
         // see. The exception ends the scan, and the trace is reported with whatever cut was made
         // so far.
         try {
            // Cut the stack trace down to the part starting at a component frame
            for(int i = stackTrace.length - 1; i >= 0; --i) {
               if (stackTrace[i].getClassName().equals("javax.swing.text.html.ImageView")) {
                  return;
               }

               if (this.isComponentFrame(stackTrace[i])) {
                  StackTraceElement[] elements = new StackTraceElement[stackTrace.length - i];
                  System.arraycopy(stackTrace, i, elements, 0, elements.length);
                  trace.setStackTrace(elements);
               }
            }
         } catch (Exception e) {
         }

         this.reportTrace(trace);
      }

   }

   protected boolean shouldTrace(Component component) {
      // Only calls made off the event dispatch thread are traced. With alwaysTrace set, every such
      // component is traced; otherwise only showing components are, and only while isDebugMode
      // returns false.
      return !SwingUtilities.isEventDispatchThread() && (this.alwaysTrace || component.isShowing() && !this.isDebugMode());
   }

   protected boolean isDebugMode() {
      return false;
   }

   protected boolean isComponentFrame(StackTraceElement element) throws Exception {
      return Component.class.isAssignableFrom(Class.forName(element.getClassName()));
   }

   /**
    * InvalidationTrace is a RuntimeException, so this throws clause is unchecked. The default
    * prints to standard error, and a subclass may throw the trace instead.
    */
   protected void reportTrace(InvalidationTrace trace) throws InvalidationTrace {
      trace.printStackTrace();
   }

   /**
    * Records the call stack when it is created, along with the component that was invalidated.
    */
   public static class InvalidationTrace extends RuntimeException {
      private Component component;

      public InvalidationTrace(Component component) {
         this.component = component;
      }

      public Component getComponent() {
         return this.component;
      }
   }
}
