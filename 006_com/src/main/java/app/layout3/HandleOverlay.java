/*
 * Draws the motion handle for a MotionController. On every paint it recomputes the anchor from the
 * controller's target location and offset, draws a line along the controller's vector, and lets
 * the fill style draw a tip at the line's end in the unit direction.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

class HandleOverlay implements Painter {
   private final MotionController owner;
   private Line2D line;
   private double x;
   private double y;
   private Flags fill;

   HandleOverlay(MotionController owner) {
      this.owner = owner;
      this.line = new Line2D.Double();
      this.fill = Flags.DEFAULT;
   }

   public void paint(Graphics2D g) {
      this.x = this.owner.target.getLocation().getX() + this.owner.offsetX;
      this.y = this.owner.target.getLocation().getY() + this.owner.offsetY;
      this.line.setLine(this.x, this.y, this.x + this.owner.vectorX,
                        this.y + this.owner.vectorY);
      g.draw(this.line);
      this.fill.drawHandle(g, this.x + this.owner.vectorX,
                           this.y + this.owner.vectorY,
                           this.owner.unitX, this.owner.unitY);
   }

   /**
    * Grows the line's bounds by 5 on every side so that the tip drawn around the end point is
    * covered. For example, a line from (10,10) to (30,10) gives x 5, y 5, width 30, height 10.
    */
   public Rectangle getBounds() {
      Rectangle r = this.line.getBounds();
      r.x -= 5;
      r.y -= 5;
      r.width += 10;
      r.height += 10;
      return r;
   }
}
