/*
 * Point whose X and Y both equal start*(1-p) + end*p for the last progress p. For example, start 0
 * and end 10 at progress 0.3 give (3, 3).
 */
package app.layout3;

final class LerpPoint implements MovablePoint {
   private final double startValue;
   private final double endValue;
   private double progress = 0.0;

   public LerpPoint(double start, double end) {
      startValue = start;
      endValue = end;
   }

   public void setProgress(double deltaTime) {
      progress = deltaTime;
   }

   public double getX() {
      return ((1.0 - progress) * startValue + progress * endValue);
   }

   public double getY() {
      return ((1.0 - progress) * startValue + progress * endValue);
   }

}
