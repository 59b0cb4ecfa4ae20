/*
 * Holds a mutable location and mass for a force calculator, with the enabled flag inherited from
 * ToggleBase.
 */
package layout.force;

public abstract class BaseParticle extends ToggleBase {
   protected Vector2 location;
   protected double mass;
   private static final int DEFAULT_MASS = 150;

   protected BaseParticle() {
      // Starts at a fresh Point3F location with mass 150.0, and enabled.
      this(new Point3F(), 150.0);
   }

   protected BaseParticle(Vector2 location, double mass) {
      this(location, mass, true);
   }

   protected BaseParticle(Vector2 location, double mass, boolean enabled) {
      super(enabled);
      this.location = location;
      this.mass = mass;
   }

   /**
    * Leaves location null and mass 0.0 until the setters run.
    */
   protected BaseParticle(boolean enabled) {
      super(enabled);
   }

   /**
    * Returns the stored reference itself, so changes made through it affect this particle.
    */
   public Vector2 getLocation() {
      return this.location;
   }

   public void setLocation(Vector2 location) {
      this.location = location;
   }

   public double getMass() {
      return this.mass;
   }

   public void setMass(double mass) {
      this.mass = mass;
   }
}
