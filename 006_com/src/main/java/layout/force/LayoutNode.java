/*
 * Layout record for one graph node: a 3D centre, size, weight, velocity buffer, mass, charge
 * radius, parent link and a small flag state. Moves go through moveToCoordinates or the
 * single-axis movers. Each one first adjusts the owner's position sums by the old-to-new delta,
 * then fires a move event, so the owner's averages stay current without a recount. setWeight does
 * the same for the weight sums. The constructor reads the node's bounds from the owner's graph, so
 * the owner's graph, sums and listener list must exist before any record is made.
 */
package layout.force;

import app.layout.NodeBounds;
import app.linked.Node3;

public class LayoutNode implements LayoutState {
   private MutableVector3 position;
   private double width;
   private double height;
   /**
    * Starts at 0.9, matching what initNodeLayouts assumes for every node.
    */
   private double weight;
   private MutableVector3 velocity;
   private Node3 node;
   private double mass;
   /**
    * Set to (width+height)/4 by setSize and refreshRadius, or directly by setRadius; getCharge
    * returns it.
    */
   private double radius;
   private LayoutState parent;
   /**
    * Two bits: setFixed controls 1 and setPinned controls 2, so a node that is both holds 3, which
    * isSelected reports, and isFixed is true for any non-zero state.
    */
   private static final short STATE_NONE = 0;
   private static final short STATE_FLAGGED = 1;
   private static final short STATE_FIXED = 2;
   private static final short STATE_CONFIRMED = 3;
   private short state;
   /**
    * Stored by setDisplacement and returned by getTemperature.
    */
   private double displacement;
   private final ForceDirectedLayouter owner;

   LayoutNode(ForceDirectedLayouter owner, Node3 node) {
      this.owner = owner;
      this.position = new Point3F();
      this.weight = 0.9;
      this.velocity = new Point3F();
      this.state = 0;
      this.node = node;
      this.resetPosition();
   }

   public boolean isDirected() {
      return this.parent != null;
   }

   public boolean isSelected() {
      return this.state == 3;
   }

   /**
    * While loopGuard is zero, true sets bit 2 and false clears it, leaving bit 1 untouched.
    */
   public void setPinned(boolean pinned) {
      if (pinned) {
         this.state = (short)(this.state | 2);
         if (ForceDirectedLayouter.loopGuard == 0) {
            return;
         }
      }

      this.state = (short)(this.state & ~2);
   }

   public void setParent(LayoutState parent) {
      this.parent = parent;
   }

   public boolean isFixed() {
      return this.state != 0;
   }

   public LayoutState getParent() {
      return this.parent;
   }

   /**
    * While loopGuard is zero, true sets bit 1 and false clears it, leaving bit 2 untouched.
    */
   public void setFixed(boolean fixed) {
      if (fixed) {
         this.state = (short)(this.state | 1);
         if (ForceDirectedLayouter.loopGuard == 0) {
            return;
         }
      }

      this.state = (short)(this.state & ~1);
   }

   /**
    * Converts the top-left bounds to a centre, the inverse of applyPositions. For example, bounds
    * at (10, 20) with size 40×30 give centre (30, 35, 0) and radius 17.5.
    */
   public void resetPosition() {
      NodeBounds bounds = ForceDirectedLayouter.graphOf(this.owner).getBounds(this.node);
      this.setSize(bounds.getWidth(), bounds.getHeight());
      this.moveToCoordinates(bounds.getX() + bounds.getWidth() / 2.0, bounds.getY() + bounds.getHeight() / 2.0, 0.0);
   }

   public void setSize(double width, double height) {
      this.width = width;
      this.height = height;
      this.updateRadius();
   }

   private void updateRadius() {
      // The average of half-width and half-height: 40 and 30 give 70/4 = 17.5.
      this.radius = (this.width + this.height) / 4.0;
   }

   public void refreshRadius() {
      this.updateRadius();
   }

   private void updateXStatistics(double oldValue, double newValue) {
      // The sum moves by new−old and the squared sum by new²−old². For example, x going from 3 to
      // 5 adds 2 and 16.
      ForceDirectedLayouter.positionSumOf(this.owner).setX(ForceDirectedLayouter.positionSumOf(this.owner).getX() - oldValue + newValue);
      ForceDirectedLayouter.squaredSumOf(this.owner).setX(ForceDirectedLayouter.squaredSumOf(this.owner).getX() + (newValue * newValue - oldValue * oldValue));
   }

   private void updateYStatistics(double oldValue, double newValue) {
      ForceDirectedLayouter.positionSumOf(this.owner).setY(ForceDirectedLayouter.positionSumOf(this.owner).getY() - oldValue + newValue);
      ForceDirectedLayouter.squaredSumOf(this.owner).setY(ForceDirectedLayouter.squaredSumOf(this.owner).getY() + (newValue * newValue - oldValue * oldValue));
   }

   private void updateZStatistics(double oldValue, double newValue) {
      ForceDirectedLayouter.positionSumOf(this.owner).setZ(ForceDirectedLayouter.positionSumOf(this.owner).getZ() - oldValue + newValue);
      ForceDirectedLayouter.squaredSumOf(this.owner).setZ(ForceDirectedLayouter.squaredSumOf(this.owner).getZ() + (newValue * newValue - oldValue * oldValue));
   }

   /**
    * Old values are captured for the event before any write, and each axis's statistics are
    * updated before its coordinate changes because the update reads the current value as the old
    * one.
    */
   public void moveToCoordinates(double x, double y, double z) {
      double oldX = this.position.getX();
      double oldY = this.position.getY();
      double oldZ = this.position.getZ();
      this.updateXStatistics(this.position.getX(), x);
      this.position.setX(x);
      this.updateYStatistics(this.position.getY(), y);
      this.position.setY(y);
      this.updateZStatistics(this.position.getZ(), z);
      this.position.setZ(z);
      this.owner.fireNodeMoved(this, oldX, oldY, oldZ, x, y, z);
   }

   public void moveTo(Vector2 target) {
      this.moveToCoordinates(target.getX(), target.getY(), target.getZ());
   }

   public void moveToX(double x) {
      double oldX = this.position.getX();
      this.updateXStatistics(this.position.getX(), x);
      this.position.setX(x);
      this.owner.fireNodeMoved(this, oldX, this.position.getY(), this.position.getZ(), x, this.position.getY(), this.position.getZ());
   }

   public void moveToY(double y) {
      double oldY = this.position.getY();
      this.updateYStatistics(this.position.getY(), y);
      this.position.setY(y);
      this.owner.fireNodeMoved(this, this.position.getX(), oldY, this.position.getZ(), this.position.getX(), y, this.position.getZ());
   }

   public void moveToZ(double z) {
      double oldZ = this.position.getZ();
      this.updateZStatistics(this.position.getZ(), z);
      this.position.setZ(z);
      this.owner.fireNodeMoved(this, this.position.getX(), this.position.getY(), oldZ, this.position.getX(), this.position.getY(), z);
   }

   public Vector2 getCenter() {
      return this.position;
   }

   public double getX() {
      return this.position.getX();
   }

   public double getY() {
      return this.position.getY();
   }

   public double getWidth() {
      return this.position.getZ();
   }

   public double getHeight() {
      return this.height;
   }

   public void setVelocity(Vector2 velocity) {
      this.velocity.set(velocity);
   }

   /**
    * Adds the offset on each axis and fires a single move event.
    */
   public void translateBy(Vector2 offset) {
      this.moveToCoordinates(offset.getX() + this.position.getX(), offset.getY() + this.position.getY(), offset.getZ() + this.position.getZ());
   }

   public void moveToPoint(Vector2 target) {
      this.moveToCoordinates(target.getX(), target.getY(), target.getZ());
   }

   public Node3 getNode() {
      return this.node;
   }

   public void setMass(double mass) {
      this.mass = mass;
   }

   public double getMass() {
      return this.mass;
   }

   /**
    * A value set by setRadius lasts only until the next setSize or refreshRadius recomputes it.
    */
   public double getCharge() {
      return this.radius;
   }

   public double getTemperature() {
      return this.displacement;
   }

   public void setDisplacement(double displacement) {
      this.displacement = displacement;
   }

   /**
    * The four getters below return box edges around the centre: x − width/2, x + width/2, y −
    * height/2 and y + height/2. For example, x = 30 with width 40 gives 10 and 50.
    */
   public double getEnergy() {
      return this.getX() - this.width / 2.0;
   }

   public double getScale() {
      return this.getX() + this.width / 2.0;
   }

   public double getAngle() {
      return this.getY() - this.height / 2.0;
   }

   public double getOffset() {
      return this.getY() + this.height / 2.0;
   }

   public double getSpacing() {
      return this.width;
   }

   /**
    * Returns the weight field; the owner sums this value as node weight.
    */
   public double getRadius() {
      return this.weight;
   }

   public void setRadius(double radius) {
      this.radius = radius;
   }

   public Vector2 getOrigin() {
      return this.velocity;
   }

   /**
    * The delta update runs before the assignment because it needs the old value. For example, 0.9
    * to 0.5 changes weightSum by −0.4 and the squared sum by 0.25 − 0.81 = −0.56.
    */
   public void setWeight(double weight) {
      this.updateWeightStatistics(this.weight, weight);
      this.weight = weight;
   }

   private void updateWeightStatistics(double oldValue, double newValue) {
      ForceDirectedLayouter.addWeightSum(this.owner, newValue - oldValue);
      ForceDirectedLayouter.addSquaredWeightSum(this.owner, newValue * newValue - oldValue * oldValue);
      ForceDirectedLayouter.recalculateAverageWeight(this.owner);
   }

   public void resetVelocity() {
      this.velocity.zero();
   }

   /**
    * Returns the live velocity buffer, the same object getOrigin returns.
    */
   MutableVector3 getVelocityBuffer() {
      return this.velocity;
   }
}
