/*
 * Keeps the last two vectors passed to update, the cosine of the angle between them, and the
 * cosine from the step before. DampingModel compares the two cosines to detect a reversal. Each
 * update shifts position into previousPosition, copies in the new vector and then recomputes the
 * cosine, so the first update compares against the zero vector.
 */
package layout.force;

class NodeMotionState {
   private AbstractOverheadPage position = new Point3F();
   private AbstractOverheadPage previousPosition = new Point3F();
   private double cosine;
   private double previousCosine;

   public double getPreviousCosine() {
      return this.previousCosine;
   }

   public Point3 getPreviousPosition() {
      return this.previousPosition;
   }

   public void update(Point3 newPosition) {
      // The values are copied component by component, so the caller's point object is not held.
      this.previousPosition.setX(this.position.getX());
      this.previousPosition.setY(this.position.getY());
      this.previousPosition.setZ(this.position.getZ());
      this.position.setX(newPosition.getX());
      this.position.setY(newPosition.getY());
      this.position.setZ(newPosition.getZ());
      this.computeCosine();
   }

   // Cosine of the angle between the current and the previous vector.
   private void computeCosine() {
      // The old cosine must be saved before it is overwritten, or the sign comparison in
      // DampingModel would see the same value twice.
      this.previousCosine = this.cosine;
      double length = this.position.length();
      double previousLength = this.previousPosition.length();
      // A zero-length vector, including the initial zero previous vector, gives cosine 0, which
      // DampingModel treats as no sign change; the vectors (1,0,0) and then (-1,0,0) give -1.
      if (length != 0.0D && previousLength != 0.0D) {
         this.cosine = (this.position.getX() * this.previousPosition.getX() + this.position.getY() * this.previousPosition.getY() + this.position.getZ() * this.previousPosition.getZ()) / (length * previousLength);
      } else {
         this.cosine = 0.0D;
      }

   }

   public Point3 getPosition() {
      return this.position;
   }

   public double getCosine() {
      return this.cosine;
   }

   public double getPreviousCosineValue() {
      return this.previousCosine;
   }
}
