/*
 * Runnable that refreshes the chart of the listener's panel once the event queue runs it.
 */
package com.zendeno.frontend.d.b.charts;

class RepaintTask implements Runnable {
   final RepaintTimerListener listener;

   RepaintTask(RepaintTimerListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      this.listener.view.chart.refresh();
   }
}
