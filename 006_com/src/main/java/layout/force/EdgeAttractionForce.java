/*
 * Computes an attraction on one node from its edges. For each neighbour across an edge, it
 * measures the 3D offset and distance, then scales the offset by a factor chosen by falloffMode
 * relative to the edge's maximum distance. Self-loops and near-coincident neighbours are skipped.
 * The result is zeroed first, and setCoords replaces it on each contributing edge, so after the
 * loop it holds the value from the last such edge.
 */
package layout.force;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

class EdgeAttractionForce implements ForceCalculator {
   /**
    * 1 gives factor 1/length, 2 gives distance/length², and any other value gives
    * (distance/length)^mode divided by distance.
    */
   private int falloffMode = 1;

   public int getFalloffMode() {
      return this.falloffMode;
   }

   public void setFalloffMode(int falloffMode) {
      this.falloffMode = falloffMode;
   }

   public Vector2 calculate(LayoutState state, LayoutContext context, MutableVector3 result) {
      int guard = ForceDirectedLayouter.loopGuard;
      Node3 node = state.getNode();
      Vector2 center = state.getCenter();
      result.zero();

      for(EdgeCursor cursor = node.edges(); cursor.hasCurrent(); cursor.next()) {
         Edge edge = cursor.current();
         Node3 other = edge.opposite(node);
         if (other != node) {
            LayoutData data = context.getGraphState();
            LayoutState otherState = data.getNodeLayout(other);
            double length = data.getEdgeLayout(edge).getMaximumDistance();
            Vector2 otherCenter = otherState.getCenter();
            double dx = otherCenter.getX() - center.getX();
            double dy = otherCenter.getY() - center.getY();
            double dz = otherCenter.getZ() - center.getZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Neighbours closer than 0.001 contribute nothing, which keeps the division by
            // distance in the default branch finite.
            if (!(distance < 0.001)) {
               // A zero maximum distance is raised to 0.001 so the factor divisions cannot divide
               // by zero.
               if (length == 0.0) {
                  length = 0.001;
               }

               double factor;
               // Example for mode 2: length 10 and distance 20 give factor 20/100 = 0.2, so an x
               // offset of 12 becomes 2.4.
               switch (this.falloffMode) {
                  case 1:
                     // With length 50 the factor is 0.02, so the offset shrinks to 2% whatever the
                     // distance.
                     factor = 1.0 / length;
                     if (guard == 0) {
                        break;
                     }
                  case 2:
                     factor = distance / (length * length);
                     if (guard == 0) {
                        break;
                     }
                  default:
                     factor = MathUtil.power(distance / length, this.falloffMode) / distance;
               }

               result.setCoords(dx * factor, dy * factor, dz * factor);
            }
         }

         if (guard != 0) {
            break;
         }
      }

      return result;
   }
}
