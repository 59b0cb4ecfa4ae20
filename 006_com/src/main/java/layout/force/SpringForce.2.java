package layout.force;

public class SpringForce implements ForceCalculator {
   private double stiffness = 0.0D;
   private double naturalLength = 0.0D;
   private double weight = 0.0D;
   private Point3 anchor = new Point3F();

   public SpringForce() {
   }

   public SpringForce(Point3 anchor, double stiffness, double naturalLength, double weight) {
      this.stiffness = stiffness;
      this.naturalLength = naturalLength;
      this.weight = weight;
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

   public double getWeight() {
      return this.weight;
   }

   public void setWeight(double weight) {
      this.weight = weight;
   }

   public Point3 getAnchor() {
      return this.anchor;
   }

   public void setAnchor(Point3 anchor) {
      this.anchor = anchor;
   }

   public Point3 computeForce(NodeData nodeData, EntityRecord record, AbstractOverheadPage result) {
      Point3 position = nodeData.getPosition();
      // the y distance is scaled by this ratio before measuring
      double ratio = this.weight / this.naturalLength;
      double dx = this.anchor.getX() - position.getX();
      // Dividing by ratio stretches y distance; a weight or natural length of zero gives infinity
      // or NaN here.
      double dy = (this.anchor.getY() - position.getY()) / ratio;
      double distance = Math.sqrt(dx * dx + dy * dy);
      // No force within naturalLength - stiffness of the anchor; stiffness must be below
      // naturalLength for any force.
      double freeLength = this.naturalLength - this.stiffness;
      if (!(this.stiffness <= 0.0D) && !(freeLength <= 0.0D)) {
         if (distance < freeLength) {
            return result;
         } else {
            // Force grows linearly beyond the free length, e.g. distance 30, free length 10,
            // stiffness 5 gives 4.
            double magnitude = (distance - freeLength) / this.stiffness;
            double forceX = dx / distance * magnitude;
            // Multiplying by ratio undoes the y scaling applied to dy.
            double forceY = dy / distance * magnitude * ratio;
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
