/*
 * Contract for a per-node force term returned through a caller-supplied result vector.
 */
package layout.force;

public interface ForceCalculator {
   double TOLERANCE = 0.001D;

   Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result);
}
