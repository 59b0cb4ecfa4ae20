/*
 * Forwards resize events of the chart component to the panel's onResize, which updates zoom
 * buttons and layout.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
   final TimelinePanel view;

   ResizeListener(TimelinePanel view) {
      this.view = view;
   }

   @Override
   public void componentResized(ComponentEvent event) {
      this.view.onResize();
   }
}
