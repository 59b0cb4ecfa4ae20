/*
 * Wraps a painter and draws it rotated to face a direction vector about a center point. Both the
 * center and the direction are exposed as Positions so an animation can move and turn the content.
 * getBounds and painting use the same mapping: the content's own middle is placed on the center,
 * then rotated by the angle of the direction. getBounds fills and returns one reused Rectangle.
 */
package app.layout3;

import app.tween.Locatable;
import graph.transform.PointUtils;
import app.tween.Position;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/** Paints another painter rotated about a movable center. */
final class RotatedNode implements OverlayPainter {

   private static final double HALF_PI = Math.PI * 0.5;
   private final Rectangle bounds;

   private final OverlayPainter content;
   private final boolean normalize;
   private Locatable center;
   private Locatable direction;

   RotatedNode(OverlayPainter node, boolean debugFlag) {
      content = node;
      normalize = debugFlag;
      Rectangle box = content.getBounds();
      center = PointUtils.create(box.getCenterX(), box.getCenterY());
      direction = PointUtils.zero();
      bounds = new Rectangle(box);
   }

   /**
    * Returns the bounding box of the rotated content.
    *
    * @see app.geom.Angles#rotateRectangle(double, double, double, double, AffineTransform, Rectangle)
    */
   public Rectangle getBounds() {
      final Rectangle rect = content.getBounds();
      // Sizes are rounded up so the rotated box fully covers fractional extents.
      final double w = Math.ceil(rect.getWidth());
      final double h = Math.ceil(rect.getHeight());
      final double px = center.getX(), py = center.getY(), x = px - 0.5 * w, y = py - 0.5 * h;
      final AffineTransform att = new AffineTransform();
      att.translate(px, py);
      att.rotate(computeAngle());
      att.translate(-px, -py);
      app.geom.Angles.rotateRectangle(x, y, w, h, att, bounds);
      return bounds;
   }

   public void paintBody(Graphics2D g) {
      paint(g, false);
   }

   public void paint(Graphics2D g) {
      paint(g, true);
   }

   private void paint(final Graphics2D g, boolean flag) {
      // The transform is saved so that setTransform at the end stops the rotation from leaking
      // into later painting on the same Graphics2D.
      final AffineTransform old = g.getTransform();
      final Rectangle rect = content.getBounds();
      g.translate(center.getX(), center.getY());
      g.rotate(computeAngle());
      // Moves the content's own middle onto the origin that the first translate placed at the
      // center, so the rotation turns the content about its middle.
      g.translate(-rect.x - rect.getWidth() * 0.5, -rect.y - rect.getHeight() * 0.5);
      // The public paint draws the content's paint, plus its body when the debug flag is set;
      // paintBody draws only the body.
      if (flag) {
         content.paint(g);
         if (NodeRealizer.debugFlag) {
            content.paintBody(g);
         }
      } else {
         content.paintBody(g);
      }
      g.setTransform(old);
   }

   Position getCenter() {
      return center;
   }

   Position getDirection() {
      return direction;
   }

   private double computeAngle() {
      // A direction of (0, 0) gives atan2 = 0, so the content is drawn unrotated.
      final double angle = Math.atan2(direction.getY(), direction.getX());
      // With normalize set, a direction pointing along -x (angle PI) becomes 0, and -3PI/4 becomes
      // PI/4.
      if (!normalize) {
         return angle;
      } else {
         // Keep the angle within [-PI/2, PI/2] so the content is never upside down.
         if (angle < -HALF_PI) {
            return angle + Math.PI;
         } else if (angle > HALF_PI) {
            return angle - Math.PI;
         } else {
            return angle;
         }
      }
   }
}
