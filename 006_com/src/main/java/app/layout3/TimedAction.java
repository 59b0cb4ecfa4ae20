/*
 * Base for animations that run an optional Lifecycle around the onStart and onStop hooks.
 * getDuration returns the time value given to the constructor.
 */
package app.layout3;

import app.animation.LayoutAnimation;

abstract class TimedAction implements LayoutAnimation {
   Lifecycle listener;
   long startTime;

   TimedAction(Lifecycle adder, long time) {
      listener = adder;
      startTime = time;
   }

   public long getDuration() {
      return startTime;
   }

   public void start() {
      // When a Lifecycle is given, the hook runs only if the debug flag is set; without one, the
      // hook always runs.
      if (listener != null) {
         listener.start();
         if (!NodeRealizer.debugFlag) return;
      }

      onStart();
   }

   public void finish() {
      if (listener != null) {
         listener.finish();
         if (!NodeRealizer.debugFlag) return;
      }
      onStop();
   }

   void onStart() {
   }

   void onStop() {
   }
}
