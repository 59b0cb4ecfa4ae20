/*
 * Sums a repulsive field on one node from the edge segments of the graph and writes the total into
 * result. For each edge it integrates an inverse-square field along the segment from source to
 * target, weighted by the edge's stored length and the node's radius plus strength. Edges are
 * found by visiting every node and walking its out-edges. Collision awareness optionally skips
 * edges whose x/y segment misses a square around the node.
 */
package layout.force;

import app.linked.Edge;
import app.linked.Node3;
import app.linked.NodeCursor;
import java.awt.geom.Rectangle2D;

public class RepulsionForce implements ForceCalculator {
   private double strength = 50.0D;
   private boolean collisionAware = false;

   public boolean isCollisionAware() {
      return this.collisionAware;
   }

   public void setCollisionAware(boolean collisionAware) {
      this.collisionAware = collisionAware;
   }

   public double getStrength() {
      return this.strength;
   }

   public void setStrength(double strength) {
      this.strength = strength;
   }

   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      int flag = LayoutGraphData.controlFlag;
      Node3 node = nodeData.getNode();
      NodeMap nodeMap = record.getNodeMap();
      Point3 position = nodeData.getPosition();
      double x = position.getX();
      double y = position.getY();
      double z = position.getZ();
      // Example: strength 50 gives a range of 250, a square from x - 250 to x + 250 used only when
      // collision awareness is on.
      double range = this.strength * 5.0D;
      Rectangle2D.Double area = new Rectangle2D.Double(x - range, y - range, 2.0D * range, 2.0D * range);
      double forceX = 0.0D;
      double forceY = 0.0D;
      double forceZ = 0.0D;
      NodeCursor cursor = record.getNodeMap().getGraph().nodes();

      while(cursor.ok()) {
         Node3 source = cursor.node();
         if (flag != 0) {
            return result;
         }

         Node3 current = source;
         Node3 other = node;

         edges:
         while(current != other && source.firstOutEdge() != null) {
            Point3 sourcePosition = nodeMap.getNodeData(source).getPosition();
            double sourceX = sourcePosition.getX();
            double dx = x - sourceX;
            double sourceY = sourcePosition.getY();
            double dy = y - sourceY;
            double sourceZ = sourcePosition.getZ();
            double dz = z - sourceZ;
            // Inverse distance to the edge's source, with the distance floored at 0.001 so
            // coincident points stay finite.
            double inverseSourceDistance = 1.0D / Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz), 0.001D);
            Edge edge = source.firstOutEdge();

            do {
               if (edge == null) {
                  break;
               }

               current = node;
               other = edge.target();
               if (flag != 0) {
                  continue edges;
               }

               // edges ending at the node itself exert no force on it
               if (current != other) {
                  double length = nodeMap.getEdgeData(edge).getLength();
                  double radius = this.strength + nodeData.getRadius();
                  // The length is the stored edge length, not the drawn one; example: strength 50,
                  // node radius 10 and length 80 give a weight of sqrt(60² + 80²) = 100.
                  double weight = Math.sqrt(radius * radius + length * length);
                  Point3 targetPosition = nodeMap.getNodeData(edge.target()).getPosition();
                  if (!this.collisionAware || area.intersectsLine(sourceX, sourceY, targetPosition.getX(), targetPosition.getY())) {
                     double edgeX = targetPosition.getX() - sourceX;
                     double edgeY = targetPosition.getY() - sourceY;
                     double edgeZ = targetPosition.getZ() - sourceZ;
                     double edgeLength = Math.sqrt(edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ);
                     // Edges shorter than 0.001 are skipped to avoid dividing by a near-zero
                     // length.
                     if (!(edgeLength < 0.001D)) {
                        double inverseLength = 1.0D / edgeLength;
                        // projection is the node's signed distance along the edge from its source,
                        // and perp is the part of the node's offset at right angles to the edge,
                        // pointing from the edge's line to the node.
                        double projection = (dx * edgeX + dy * edgeY + dz * edgeZ) * inverseLength;
                        double scale = -projection * inverseLength;
                        double perpX = dx + scale * edgeX;
                        double perpY = dy + scale * edgeY;
                        double perpZ = dz + scale * edgeZ;
                        double perpSquared = perpX * perpX + perpY * perpY + perpZ * perpZ;
                        // The squared perpendicular distance is floored so a node on the edge's
                        // line does not divide by zero.
                        if (perpSquared < 0.001D) {
                           perpSquared = 0.001D;
                        }

                        // Both offsets are measured along the edge from the node's foot point:
                        // startOffset to the source and endOffset to the target.
                        double startOffset = -projection;
                        double endOffset = startOffset + edgeLength;
                        double inverseEndDistance = 1.0D / Math.sqrt(endOffset * endOffset + perpSquared);
                        // The along term uses the inverse distances at both ends; the
                        // perpendicular term uses offset over distance at each end divided by
                        // perpSquared, and it is positive because endOffset exceeds startOffset,
                        // so it pushes away from the line.
                        double alongFactor = (inverseEndDistance - inverseSourceDistance) * inverseLength * weight;
                        double perpFactor = (endOffset * inverseEndDistance - startOffset * inverseSourceDistance) * weight / perpSquared;
                        forceX += edgeX * alongFactor + perpX * perpFactor;
                        forceY += edgeY * alongFactor + perpY * perpFactor;
                        forceZ += edgeZ * alongFactor + perpZ * perpFactor;
                     }
                  }
               }

               edge = edge.nextOutEdge();
            } while(flag == 0);

            break;
         }

         cursor.next();
         if (flag != 0) {
            break;
         }
      }

      // result is overwritten, unlike InverseForce, which adds onto it.
      result.set(forceX, forceY, forceZ);
      return result;
   }
}
