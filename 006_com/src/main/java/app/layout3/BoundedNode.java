/*
 * Adapts a ToolContext to OverlayPainter. paint draws nothing, and paintBody draws the content
 * with visibility forced on, then restores it.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

final class BoundedNode implements OverlayPainter {
   private final ToolContext content;
   private final Rectangle bounds;

   BoundedNode(ToolContext node) {
      content = node;
      bounds = new Rectangle();
   }

   public void paint(Graphics2D g) {
   }

   public void paintBody(Graphics2D g) {
      final boolean calledVisible = content.isVisible();

      content.setVisible(true);

      content.paint(g);

      content.setVisible(calledVisible);
   }

   public Rectangle getBounds() {
      // Width and height are reset to -1 before the content refills the box. The same Rectangle is
      // returned on every call, so callers must copy it to keep a value.
      bounds.width = -1;
      bounds.height = -1;
      content.fillBounds(bounds);
      return bounds;
   }
}
