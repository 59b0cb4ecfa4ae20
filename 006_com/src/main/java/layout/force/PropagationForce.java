/*
 * Builds a force on one node from every node within a fixed number of hops, walking outward from
 * it through a queue and weakening each contribution per extra hop. visited and levels are indexed
 * by Node3.index(), so each index must be below the node map's nodeCount. The result is reset
 * first, so it holds only this term.
 */
package layout.force;

import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

class PropagationForce implements ForceCalculator {
   private double damping = 0.5D;
   private int exponent = 2;
   private int depth = 1;

   public int getDepth() {
      return this.depth;
   }

   public void setDepth(int depth) {
      this.depth = depth;
   }

   public int getExponent() {
      return this.exponent;
   }

   public void setExponent(int exponent) {
      this.exponent = exponent;
   }

   public double getDamping() {
      return this.damping;
   }

   public void setDamping(double damping) {
      this.damping = damping;
   }

   public PropagationForce() {
   }

   // Breadth-first walk up to the configured depth; each reached node adds a force.
   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      int flag = LayoutGraphData.controlFlag;
      NodeMap nodeMap = record.getNodeMap();
      boolean[] visited = new boolean[nodeMap.nodeCount()];
      int[] levels = new int[nodeMap.nodeCount()];
      Point3 position = nodeData.getPosition();
      Node3 start = nodeData.getNode();
      ElementList queue = new ElementList();
      result.reset();
      // The start node is marked at level 0, so it is never queued again and adds no force.
      visited[start.index()] = true;
      levels[start.index()] = 0;
      Node3 current = start;
      AbstractOverheadPage direction = new Point3F();

      while(current != null) {
         int level = levels[current.index()];
         if (level != 0) {
            Point3 otherPosition = nodeMap.getNodeData(current).getPosition();
            position.differenceInto(otherPosition, direction);
            // The border gap is floored at 0.001, so overlapping nodes give a large but finite
            // strength.
            double gap = Math.max(position.distanceTo(otherPosition) - (nodeData.getRadius() + nodeMap.getNodeData(current).getRadius()), 0.001D);
            double preferred = record.getPreferredDistance();
            // The difference vector is divided by the gap, not normalised; example: gap 10,
            // preferred 20 and exponent 2 give strength 4, and at level 2 with damping 0.5 this
            // becomes 2, applied to that vector.
            direction.scale(1.0D / gap);
            double strength;
            // With the control flag at zero, exponents 1 and 2 stop after their inlined formulas;
            // otherwise control falls through to MathUtil.pow.
            switch(this.exponent) {
            case 1:
               strength = preferred / gap;
               if (flag == 0) {
                  break;
               }
            case 2:
               strength = preferred * preferred / (gap * gap);
               if (flag == 0) {
                  break;
               }
            default:
               strength = MathUtil.pow(preferred / gap, this.exponent);
            }

            // the influence is damped once more for each further level
            direction.scale(strength * MathUtil.pow(this.damping, level - 1));
            result.add(direction);
         }

         boolean done;
         search: {
            // Only nodes below the depth limit are expanded, so depth 1 reaches just the direct
            // neighbours and a depth of 0 or less leaves the reset result. A node is marked
            // visited when it is queued, so it is queued at most once even with parallel edges.
            if (level < this.depth) {
               NodeCursor neighbors = current.neighbors();

               do {
                  if (!neighbors.ok()) {
                     break;
                  }

                  Node3 neighbor = neighbors.node();
                  done = visited[neighbor.index()];
                  if (flag != 0) {
                     break search;
                  }

                  if (!done) {
                     visited[neighbor.index()] = true;
                     levels[neighbor.index()] = level + 1;
                     queue.append(neighbor);
                  }

                  neighbors.next();
               } while(flag == 0);
            }

            // The walk ends once the queue is empty; otherwise the next node comes from pop.
            done = queue.isEmpty();
         }

         if (done) {
            break;
         }

         current = queue.pop();
         if (flag != 0) {
            break;
         }
      }

      return result;
   }
}
