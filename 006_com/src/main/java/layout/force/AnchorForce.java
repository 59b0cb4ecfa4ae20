/*
 * Pulls a node in the x/y plane toward a fixed anchor point once it lies beyond a free radius, and
 * leaves the result as passed in while it is within that radius. The free radius is the natural
 * length minus the stiffness, and the pull grows linearly with the distance beyond it, divided by
 * the stiffness.
 */
package layout.force;

public class AnchorForce implements ForceCalculator {
   private double stiffness = 0.0D;
   private double naturalLength = 0.0D;
   /**
    * With the default constructor, stiffness and natural length stay zero, so computeForce adds
    * nothing until both are set.
    */
   private Point3 anchor = new Point3F();

   public AnchorForce() {
   }

   public AnchorForce(Point3 anchor, double stiffness, double naturalLength) {
      this.stiffness = stiffness;
      this.naturalLength = naturalLength;
      this.anchor = anchor;
   }

   public double getStiffness() {
      return this.stiffness;
   }

   public void setStiffness(double stiffness) {
      this.stiffness = stiffness;
   }

   public double getNaturalLength() {
      return this.naturalLength;
   }

   public void setNaturalLength(double naturalLength) {
      this.naturalLength = naturalLength;
   }

   public Point3 getAnchor() {
      return this.anchor;
   }

   public void setAnchor(Point3 anchor) {
      this.anchor = anchor;
   }

   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      Point3 position = nodeData.getPosition();
      double dx = this.anchor.getX() - position.getX();
      double dy = this.anchor.getY() - position.getY();
      double distance = Math.sqrt(dx * dx + dy * dy);
      // Example: natural length 10 and stiffness 2 give a free radius of 8, so a node 12 away gets
      // magnitude (12 - 8) / 2 = 2 toward the anchor.
      double freeLength = this.naturalLength - this.stiffness;
      // Zero or negative stiffness, which is also the divisor below, or a non-positive free radius
      // returns the result unchanged.
      if (!(this.stiffness <= 0.0D) && !(freeLength <= 0.0D)) {
         if (distance < freeLength) {
            return result;
         } else {
            double magnitude = (distance - freeLength) / this.stiffness;
            // Here distance is at least freeLength, which is positive, so dx / distance is a safe
            // unit direction toward the anchor; z is zeroed.
            double forceX = dx / distance * magnitude;
            double forceY = dy / distance * magnitude;
            result.setX(forceX);
            result.setY(forceY);
            result.setZ(0.0D);
            return result;
         }
      } else {
         return result;
      }
   }
}
