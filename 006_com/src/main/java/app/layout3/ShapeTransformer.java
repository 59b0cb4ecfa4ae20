/*
 * Bundles two scalars and two movable points into one Animatable, so a single setProgress call
 * drives all four with the same value. The static getters let node constructors unpack the parts.
 * The boolean constructor uses a ToggleScalar first, OriginPoint.ORIGIN second, and FixedPoint
 * ZERO and ONE as start and end, whose setProgress does nothing.
 */
package app.layout3;

import app.tween.Animatable;
import app.tween.Scalar;

final class ShapeTransformer implements Animatable {
   private final Scalar first;
   private final Scalar second;
   private final MovablePoint startPoint;
   private final MovablePoint endPoint;


   public ShapeTransformer(boolean toggle) {
      this(new ToggleScalar(toggle), OriginPoint.ORIGIN, FixedPoint.ZERO, FixedPoint.ONE);
   }

   public ShapeTransformer(Scalar firstScale, Scalar secondScaleLeft, MovablePoint initial, MovablePoint terminal) {
      this.first = firstScale;
      this.second = secondScaleLeft;
      this.startPoint = initial;
      this.endPoint = terminal;
   }

   public void setProgress(double deltaTime) {
      first.setValue(deltaTime);
      second.setValue(deltaTime);
      startPoint.setProgress(deltaTime);
      endPoint.setProgress(deltaTime);
   }

   static Scalar getFirst(ShapeTransformer a) { return a.first; }

   static Scalar getSecond(ShapeTransformer a) { return a.second; }

   static MovablePoint getStart(ShapeTransformer a) { return a.startPoint; }

   static MovablePoint getEnd(ShapeTransformer a) { return a.endPoint; }
}
