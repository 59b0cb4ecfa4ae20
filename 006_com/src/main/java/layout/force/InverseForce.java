/*
 * Sums a repulsive force on one node from every other active node in the graph, and the force
 * grows as the gap between their borders shrinks. Each contribution points away from the other
 * node. Its size is (preferred distance / gap) raised to the exponent, because the raw offset is
 * also divided by the centre distance.
 */
package layout.force;

import app.linked.Node3;
import app.linked.NodeCursor;

class InverseForce implements ForceCalculator {
   private int exponent = 2;

   public int getExponent() {
      return this.exponent;
   }

   public void setExponent(int exponent) {
      this.exponent = exponent;
   }

   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      int flag = LayoutGraphData.controlFlag;
      Node3 node = nodeData.getNode();
      Point3 position = nodeData.getPosition();
      NodeMap nodeMap = record.getNodeMap();
      double radius = nodeData.getRadius();
      NodeCursor cursor = nodeMap.getGraph().nodes();

      while(cursor.ok()) {
         Node3 otherNode = cursor.node();
         if (otherNode != node) {
            NodeData other = nodeMap.getNodeData(otherNode);
            // The node itself and inactive nodes contribute nothing.
            if (!other.isInactive()) {
               Point3 otherPosition = other.getPosition();
               double dx = position.getX() - otherPosition.getX();
               double dy = position.getY() - otherPosition.getY();
               double dz = position.getZ() - otherPosition.getZ();
               double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
               // Coincident nodes are skipped because they give no direction to push along.
               if (distance != 0.0D) {
                  // distance between the node borders, kept slightly above zero
                  double gap = Math.max(distance - (radius + other.getRadius()), 0.001D);
                  // Example: centres 30 apart with radii 10 and 15 give a gap of 5; with preferred
                  // distance 20 and exponent 2 the factor is 400 / (25 * 30) ≈ 0.533, so the push
                  // has magnitude 30 * 0.533 = 16 = (20 / 5)^2.
                  double preferred = record.getPreferredDistance();
                  double factor;
                  // With the control flag at zero, exponents 1 and 2 use their inlined formulas
                  // and stop, and any other exponent uses MathUtil.pow; with a nonzero flag both
                  // cases fall through to the pow branch.
                  switch(this.exponent) {
                  case 1:
                     factor = preferred / (gap * distance);
                     if (flag == 0) {
                        break;
                     }
                  case 2:
                     factor = preferred * preferred / (gap * gap * distance);
                     if (flag == 0) {
                        break;
                     }
                  default:
                     factor = MathUtil.pow(preferred / gap, this.exponent) / distance;
                  }

                  // Adds onto the existing contents of result, which this method does not reset.
                  result.add(dx * factor, dy * factor, dz * factor);
               }
            }
         }

         cursor.next();
         if (flag != 0) {
            break;
         }
      }

      return result;
   }
}
