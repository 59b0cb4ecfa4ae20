/*
 * Computes a spring-like force on one node from the nodes within maxDepth hops, found by a walk
 * outward from it through a queue. Each reached node's depth and path length are kept in arrays
 * indexed by Node3.getIndex and sized by the layout's node count; the path length is the sum of
 * minimum edge distances along the path that first reached it. For each reached node other than
 * the start, a direction vector is scaled by a strength chosen by distanceMode and by decayFactor
 * raised to depth−1, then copied into result, replacing what an earlier node wrote.
 */
package layout.force;

import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

class SpringForce2 implements ForceCalculator {
   /**
    * Per-hop falloff: with 0.5, depth 1 keeps full strength, depth 2 half and depth 3 a quarter.
    */
   private double decayFactor = 0.5;
   /**
    * 1 gives gap/pathLength, 2 gives its square, and any other value raises gap/pathLength to that
    * power.
    */
   private int distanceMode = 1;
   /**
    * Neighbours are queued only from nodes shallower than this, so 1 reaches direct neighbours
    * only.
    */
   private int maxDepth = 1;

   public int getMaxDepth() {
      return this.maxDepth;
   }

   public void setMaxDepth(int maxDepth) {
      this.maxDepth = maxDepth;
   }

   public int getDistanceMode() {
      return this.distanceMode;
   }

   public void setDistanceMode(int distanceMode) {
      this.distanceMode = distanceMode;
   }

   public double getDecayFactor() {
      return this.decayFactor;
   }

   public void setDecayFactor(double decayFactor) {
      this.decayFactor = decayFactor;
   }

   public SpringForce2() {
   }

   public Vector2 calculate(LayoutState state, LayoutContext context, MutableVector3 result) {
      int guard = ForceDirectedLayouter.loopGuard;
      LayoutData data = context.getGraphState();
      // Requires every node's getIndex to be below getNodeCount; the arrays are rebuilt on each
      // call.
      boolean[] visited = new boolean[data.getNodeCount()];
      int[] depths = new int[data.getNodeCount()];
      double[] pathLengths = new double[data.getNodeCount()];
      Vector2 center = state.getCenter();
      Node3 start = state.getNode();
      ElementList queue = new ElementList();
      result.zero();
      // Marking the start visited keeps it from being queued again; its depth of 0 means it adds
      // no force.
      visited[start.getIndex()] = true;
      depths[start.getIndex()] = 0;
      Node3 current = start;
      MutableVector3 force = new Point3F();

      // breadth-first walk over the neighbourhood up to maxDepth
      while (current != null) {
         int depth = depths[current.getIndex()];
         if (depth != 0) {
            Vector2 otherCenter = data.getNodeLayout(current).getCenter();
            otherCenter.interpolate(center, force);
            double distance = center.dot(otherCenter);
            // Both charges are subtracted and the gap is floored at 0.001 so it stays positive.
            // For example, distance 100 with charges 15 and 10 gives gap 75; pathLength 50 in mode
            // 1 gives 1.5, and depth 2 with decay 0.5 scales that to 0.75.
            double gap = Math.max(distance - (state.getCharge() + data.getNodeLayout(current).getCharge()), 0.001);
            double pathLength = pathLengths[current.getIndex()];
            // Normalising is skipped for near-zero values to avoid huge or infinite components.
            if (distance > 0.001) {
               force.scale(1.0 / distance);
            }

            double strength;
            switch (this.distanceMode) {
               case 1:
                  strength = gap / pathLength;
                  if (guard == 0) {
                     break;
                  }
               case 2:
                  strength = gap * gap / (pathLength * pathLength);
                  if (guard == 0) {
                     break;
                  }
               default:
                  strength = MathUtil.power(gap / pathLength, this.distanceMode);
            }

            force.scale(strength * MathUtil.power(this.decayFactor, depth - 1));
            result.set(force);
         }

         boolean stop;
         scan: {
            if (depth < this.maxDepth) {
               NodeCursor cursor = current.neighbors();

               do {
                  if (!cursor.hasCurrent()) {
                     break;
                  }

                  Node3 neighbor = cursor.current();
                  stop = visited[neighbor.getIndex()];
                  if (guard != 0) {
                     break scan;
                  }

                  if (!stop) {
                     visited[neighbor.getIndex()] = true;
                     depths[neighbor.getIndex()] = depth + 1;
                     // Each hop adds the edge's minimum distance floored at 0.001, so every
                     // reached node has a positive pathLength and the strength divisions stay
                     // finite. For example, two hops of length 50 give 100.
                     pathLengths[neighbor.getIndex()] = pathLengths[current.getIndex()] + Math.max(data.getEdgeLayout(current.getEdgeTo(neighbor)).getMinimumDistance(), 0.001);
                     queue.append(neighbor);
                  }

                  cursor.next();
               } while(guard == 0);
            }

            // Once the neighbours are scanned, stop is reused to end the walk when no queued nodes
            // remain.
            stop = queue.isEmpty();
         }

         if (stop) {
            break;
         }

         // Takes the next queued node; its depth and pathLength were recorded when it was queued.
         current = queue.pop();
         if (guard != 0) {
            break;
         }
      }

      return result;
   }
}
