/*
 * Fades an edge's line color by driving only its alpha from a SizeData value, while the red, green
 * and blue captured at start stay fixed. TimedAction's start and finish run the Lifecycle. The
 * onStart and onStop hooks here run only when no Lifecycle was given or the debug flag is set:
 * they show the edge at zero alpha and later restore its original color and visibility. The
 * optional Callback is told before each phase.
 */
package app.layout3;

import app.tween.Animatable;
import app.tween.SizeData;

import java.awt.Color;

final class ColorFade extends TimedAction {
   private final EdgeRealizer target;
   private final SizeData opacity;
   private final Animatable mover;
   private final Callback listener3;
   private Color startColor;
   private boolean startVisible;

   public ColorFade(EdgeRealizer target, SizeData opacity, Animatable mover, Lifecycle adder, long time, Callback callback) {
      super(adder, time);

      this.target = target;

      this.opacity = opacity;

      this.mover = mover;

      this.listener3 = callback;

      // Capturing here as well means startColor is non-null even if setProgress runs before start.
      this.startColor = target.getLineColor();

      this.startVisible = target.isVisible();
   }

   public void start() {
      // Recaptured because the edge may have changed since construction; onStop restores exactly
      // these values.
      startColor = target.getLineColor();
      startVisible = target.isVisible();
      if (listener3 != null) listener3.onStart(target);

      super.start();
   }

   public void setProgress(double deltaTime) {
      mover.setProgress(deltaTime);
      // opacity is expected in [0,1]. For example, 0.5 gives (int)127.5 = 127. Values outside that
      // range give an alpha outside 0..255, which the Color constructor rejects.
      final int newAlpha = (int)(opacity.getValue() * 255);
      final int newRed = startColor.getRed();
      final int newGreen = startColor.getGreen();
      final int newBlue = startColor.getBlue();
      target.setLineColor(new Color(newRed, newGreen, newBlue, newAlpha));
   }

   public void finish() {
      if (listener3 != null) listener3.onStop(target);

      super.finish();
   }

   void onStart() {
      target.setLineColor(new Color(startColor.getRed(), startColor.getGreen(), startColor.getBlue(), 0));
      target.setVisible(true);
   }

   void onStop() {
      target.setLineColor(startColor);
      target.setVisible(startVisible);
   }
}
