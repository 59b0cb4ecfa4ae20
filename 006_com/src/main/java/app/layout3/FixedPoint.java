package app.layout3;

import app.tween.Locatable;

/** A point whose coordinates both stay at one fixed value; setters and progress are ignored. */
final class FixedPoint implements Locatable, MovablePoint {
   /**
    * Shared instances: setters and progress change nothing, so any number of animations may use
    * them.
    */
   public static final FixedPoint ZERO = new FixedPoint(0.0);
   public static final FixedPoint ONE = new FixedPoint(1.0);

   private final double value;

   public FixedPoint(double terminal) {
      value = terminal;
   }

   public void setProgress(double deltaTime) {
   }

   public void setX(double nuX) {
   }

   public void setY(double nuY) {
   }

   public double getX() {
      return value;
   }

   public double getY() {
      return value;
   }
}
