/*
 * Works as a force term and as an updater that shifts the layout. computeForce splits the box into
 * an inner rectangle inset by the margin, four edge bands and four corner regions. In a band the
 * push is the depth reached into the band divided by the margin. In a corner, clampOffset computes
 * the force in one fixed orientation and the caller mirrors it. Every bounds setter recomputes the
 * cached centre.
 */
package layout.force;

import app.linked.NodeCursor;

// Pushes nodes back into a box and can move the whole layout onto the box centre.
public class NodeBox implements ForceUpdater, ForceCalculator {
   /**
    * Scales the margin into the corner rounding radius used by clampOffset.
    */
   private double elasticity = 0.5D;
   /**
    * Every force divides an offset by the margin, so a node at the box edge, one full margin past
    * the inner edge, gets magnitude 1.
    */
   private double margin = 50.0D;
   private double width;
   private double height;
   private double x;
   private double y;
   /**
    * Cached as x + width / 2 and y + height / 2, and kept current by setBounds, setX, setY,
    * setWidth and setHeight.
    */
   private double centerX;
   private double centerY;

   public void setBounds(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.centerX = this.x + this.width / 2.0D;
      this.centerY = this.y + this.height / 2.0D;
   }

   public double getMargin() {
      return this.margin;
   }

   public void setMargin(double margin) {
      this.margin = margin;
   }

   public double getElasticity() {
      return this.elasticity;
   }

   public void setElasticity(double elasticity) {
      this.elasticity = elasticity;
   }

   public double getHeight() {
      return this.height;
   }

   public void setHeight(double height) {
      this.height = height;
      this.centerY = this.y + this.height / 2.0D;
   }

   public double getWidth() {
      return this.width;
   }

   public void setWidth(double width) {
      this.width = width;
      this.centerX = this.x + this.width / 2.0D;
   }

   public double getX() {
      return this.x;
   }

   public void setX(double x) {
      this.x = x;
      this.centerX = this.x + this.width / 2.0D;
   }

   public double getY() {
      return this.y;
   }

   public void setY(double y) {
      this.y = y;
      this.centerY = this.y + this.height / 2.0D;
   }

   public NodeBox() {
   }

   public NodeBox(double x, double y, double width, double height, double margin) {
      this.setBounds(x, y, width, height);
      this.margin = margin;
   }

   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      int flag = LayoutGraphData.controlFlag;
      // A box with zero or negative width or height leaves the result as passed in.
      if (!(this.width <= 0.0D) && !(this.height <= 0.0D)) {
         Point3 position = nodeData.getPosition();
         // If twice the margin exceeds the width or height, these half sizes go negative and even
         // a node at the centre falls into a corner branch.
         double innerHalfWidth = (this.width - 2.0D * this.margin) / 2.0D;
         double innerHalfHeight = (this.height - 2.0D * this.margin) / 2.0D;
         double dx = this.centerX - position.getX();
         double dy = this.centerY - position.getY();
         // Corners are tested first. This one lies beyond both the larger-x and larger-y inner
         // edges, and every call passes positive distances past each edge, so clampOffset works in
         // one orientation.
         if (-dx > innerHalfWidth && -dy > innerHalfHeight) {
            this.clampOffset(position.getX() - (this.centerX + innerHalfWidth), position.getY() - (this.centerY + innerHalfHeight), result);
            return result;
         } else if (dx > innerHalfWidth && -dy > innerHalfHeight) {
            this.clampOffset(-position.getX() + (this.centerX - innerHalfWidth), position.getY() - (this.centerY + innerHalfHeight), result);
            // clampOffset pushes toward smaller coordinates, so negating x mirrors its result for
            // the corner on the smaller-x side.
            result.setX(-result.getX());
            return result;
         } else if (dx > innerHalfWidth && dy > innerHalfHeight) {
            this.clampOffset(-position.getX() + (this.centerX - innerHalfWidth), -position.getY() + (this.centerY - innerHalfHeight), result);
            result.setX(-result.getX());
            result.setY(-result.getY());
            return result;
         } else if (-dx > innerHalfWidth && dy > innerHalfHeight) {
            this.clampOffset(position.getX() - (this.centerX + innerHalfWidth), -position.getY() + (this.centerY - innerHalfHeight), result);
            result.setY(-result.getY());
            return result;
         } else {
            horizontal: {
               if (dx > 0.0D) {
                  if (dx > innerHalfWidth) {
                     // On the smaller-x side dx is positive, so (dx - innerHalfWidth) / margin
                     // pushes toward larger x.
                     result.setX((dx - innerHalfWidth) / this.margin);
                     return result;
                  }

                  result.setX(0.0D);
                  if (flag == 0) {
                     break horizontal;
                  }
               }

               if (-dx > innerHalfWidth) {
                  // Example: width 400 and margin 50 give innerHalfWidth 150; with the centre at
                  // 200, a node at x 380 has dx -180, which gives (-180 + 150) / 50 = -0.6 and
                  // pushes it back toward smaller x.
                  result.setX((dx + innerHalfWidth) / this.margin);
                  return result;
               }

               result.setX(0.0D);
            }

            // The y axis repeats the x logic with innerHalfHeight.
            if (dy > 0.0D) {
               if (dy > innerHalfHeight) {
                  result.setY((dy - innerHalfHeight) / this.margin);
                  return result;
               }

               result.setY(0.0D);
               if (flag == 0) {
                  return result;
               }
            }

            if (-dy > innerHalfHeight) {
               result.setY((dy + innerHalfHeight) / this.margin);
            } else {
               result.setY(0.0D);
            }

            return result;
         }
      } else {
         return result;
      }
   }

   // Force for a node lying in one of the corner regions of the box.
   private void clampOffset(double offsetX, double offsetY, AbstractOverheadPage result) {
      int flag = LayoutGraphData.controlFlag;
      double forceX = 0.0D;
      double forceY = 0.0D;
      // Example: margin 50 and elasticity 0.5 give a rounding radius of 25.
      double radius = this.margin * this.elasticity;
      // A node past the x edge by at least radius more than past the y edge is pushed back along x
      // only, as in a side band.
      if (offsetX - radius >= offsetY) {
         forceX = -offsetX / this.margin;
         if (flag == 0) {
            result.setX(forceX);
            result.setY(forceY);
            return;
         }
      }

      if (offsetY - radius >= offsetX) {
         forceY = -offsetY / this.margin;
         if (flag == 0) {
            result.setX(forceX);
            result.setY(forceY);
            return;
         }
      }

      // Within radius of the inner corner point, both offsets are pushed back in proportion.
      if (offsetX < radius && offsetY < radius && Math.sqrt(offsetX * offsetX + offsetY * offsetY) <= radius) {
         forceX = -offsetX / this.margin;
         forceY = -offsetY / this.margin;
         if (flag == 0) {
            result.setX(forceX);
            result.setY(forceY);
            return;
         }
      }

      // meet is the smaller coordinate m for which the diagonal point (m, m) lies exactly radius
      // from (offsetX, offsetY). After the earlier branches return, |offsetX - offsetY| < radius,
      // so the square root's argument stays positive. The force points from the offset toward that
      // diagonal point.
      double meet = (offsetX + offsetY) / 2.0D - Math.sqrt(radius * radius - (offsetX - offsetY) * (offsetX - offsetY) / 2.0D) * 0.7071067811865476D;
      double factor = (meet + radius) / (this.margin * radius);
      forceX = (meet - offsetX) * factor;
      forceY = (meet - offsetY) * factor;
      result.setX(forceX);
      result.setY(forceY);
   }

   public void apply(EntityRecord record, LayoutGraphData layoutData) {
      int flag = LayoutGraphData.controlFlag;
      // The layout centre is read once before the loop, so moving nodes does not change the shift;
      // for example, a box centre of (200, 150) and a layout centre of (180, 160) move every node
      // by (+20, -10).
      double dx = this.centerX - layoutData.getCenterX();
      double dy = this.centerY - layoutData.getCenterY();
      NodeCursor cursor = layoutData.getGraph().nodes();

      while(cursor.ok()) {
         NodeCoordinates coordinates = layoutData.getCoordinates(cursor.node());
         coordinates.setX(coordinates.getX() + dx);
         coordinates.setY(coordinates.getY() + dy);
         cursor.next();
         if (flag != 0) {
            break;
         }
      }

   }
}
