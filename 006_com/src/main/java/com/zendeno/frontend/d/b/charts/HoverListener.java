/*
 * Tracks mouse movement over the chart viewport: each move refreshes the panel's hover display,
 * then stores the point shifted against the scroll position.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class HoverListener extends MouseMotionAdapter {
   final TimelinePanel view;

   HoverListener(TimelinePanel view) {
      this.view = view;
   }

   @Override
   public void mouseMoved(MouseEvent event) {
      Point point = event.getPoint();
      this.view.updateHover(point);
      this.view.hoverPoint = this.view.offsetPoint(point, true);
   }
}
