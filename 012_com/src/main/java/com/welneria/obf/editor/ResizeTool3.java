/*
 * A drag tool that zooms the host view to the dragged rectangle. Before the new view is computed,
 * the rectangle is padded about its centre to at least 20 screen pixels on each side. The target
 * zoom and origin are worked out through setViewBounds, the old view is put back, and then
 * restoreView moves to the target. While active, the tool shows defaultCursor and keeps the host's
 * previous cursor to restore on deactivation.
 */
package com.welneria.obf.editor;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ResizeTool3 extends RectDragTool {

   private Cursor resizeCursor;
   private Cursor defaultCursor = Cursor.getDefaultCursor();

   protected void applySelection(Rectangle rect, boolean isFinished) {
   }
   
   public void setActive(boolean active) {
      super.setActive(active);
      if (active) {
        resizeCursor = host.getCursor();
        host.setCursor(defaultCursor);
      }
      else {
         host.setCursor(resizeCursor);
      }
   }

   protected void applyRect(Rectangle2D.Double rect, boolean isFinished) {
      // apply minimum dimensions of 20 pixels
      double z = host.getZoom();
      // Twenty screen pixels in view units: at zoom 2 the minimum is 10, so a width of 4 grows to
      // 10 and x moves left by 3, keeping the centre in place.
      double min = 20d / z;
      if (rect.width < min) {
         rect.x -= (min - rect.width) / 2d;
         rect.width = min;
      }
      if (rect.height < min) {
         rect.y -= (min - rect.height) / 2d;
         rect.height = min;
      }
      // setViewBounds is only used to compute the target: its zoom and origin are read back, then
      // the old ones are reinstated so restoreView can move from the old view to the new one.
      Point2D origin = host.getViewOrigin();
      host.setViewBounds(rect.x, rect.y, rect.width, rect.height);
      double newZoom = host.getZoom();
      Point2D newOrigin = host.getViewOrigin();
      host.setZoom(z);
      host.setOrigin(origin.getX(), origin.getY());
      restoreView(newZoom, newOrigin);
   }

   protected void restoreView(double z, Point2D origin) {
      host.zoomTo(z, origin, false);
      host.repaint();
   }
   
   public Cursor getDefaultCursor() {
      return defaultCursor;
   }
   
   public void setDefaultCursor(Cursor defaultCursor) {
      this.defaultCursor = defaultCursor;
   }

}
