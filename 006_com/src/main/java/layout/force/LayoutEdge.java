/*
 * Layout record for one edge. It caches the layout records of both endpoints when built and holds
 * a rest length that starts at 50. getMinimumDistance returns that length. getMaximumDistance adds
 * both endpoints' charges, so larger nodes get a longer target. getCurrentLength measures the live
 * distance between the two centres.
 */
package layout.force;

import app.linked.Edge;
import app.linked.Node3;

public class LayoutEdge implements LayoutMetrics {
   private double length;
   private Edge edge;
   private LayoutNode sourceNode;
   private LayoutNode targetNode;
   private MutableVector3 delta;
   private final ForceDirectedLayouter owner;

   LayoutEdge(ForceDirectedLayouter owner, Edge edge) {
      this.owner = owner;
      this.length = 50.0;
      this.delta = new Point3F();
      this.edge = edge;
      // The endpoints' node records must already exist; they are captured once, so a node record
      // replaced later is not seen here.
      this.sourceNode = owner.getLayoutNode(edge.getSource());
      this.targetNode = owner.getLayoutNode(edge.getTarget());
   }

   public double getMinimumDistance() {
      return this.length;
   }

   public double getMaximumDistance() {
      // For example, charges 15 and 10 with length 50 give 75.
      return this.sourceNode.getCharge() + this.targetNode.getCharge() + this.length;
   }

   public void setLength(double length) {
      this.length = length;
   }

   public Edge getEdge() {
      return this.edge;
   }

   public Node3 getSource() {
      return this.edge.getSource();
   }

   public Node3 getTarget() {
      return this.edge.getTarget();
   }

   LayoutNode getSourceNode() {
      return this.sourceNode;
   }

   LayoutNode getTargetNode() {
      return this.targetNode;
   }

   public LayoutState getNode() {
      return this.sourceNode;
   }

   public LayoutState getOtherNode() {
      return this.targetNode;
   }

   public double getCurrentLength() {
      LayoutNode source = this.sourceNode;
      Vector2 sourceCenter = source.getCenter();
      LayoutNode target = this.targetNode;
      Vector2 targetCenter = target.getCenter();
      // Reuses the delta buffer, so no vector is allocated per call.
      sourceCenter.interpolate(targetCenter, this.delta);
      double current = this.delta.length();
      return Math.abs(current);
   }
}
