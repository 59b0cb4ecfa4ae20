/*
 * Pulses a node's fill color and size as a LayoutAnimation. start records the size and fill color
 * and picks a shift direction for each color channel. setProgress moves the color and grows the
 * node by an amount that rises to a peak at the midpoint and falls back. finish restores the
 * recorded color and size, so the node ends in its base state. The Callback, if present, is told
 * in start and in finish.
 */
package app.layout3;

import app.animation.LayoutAnimation;

import java.awt.Color;

final class ColorPulse implements LayoutAnimation {
   private final NodeRealizer node;
   private final long duration;
   private final Callback listener;
   private double baseX;
   private double baseY;
   private Color baseColor;
   private int redDelta, greenDelta, blueDelta;

   ColorPulse(NodeRealizer r, long morphDuration, Callback adder) {
      node = r;
      duration = morphDuration;
      listener = adder;
   }

   public void start() {
      final boolean debugMode = NodeRealizer.debugFlag;
      baseX = node.getWidth();
      baseY = node.getHeight();
      baseColor = node.getFillColor();

      int red = baseColor.getRed();
      int green = baseColor.getGreen();
      int blue = baseColor.getBlue();

      // Bright channels pulse darker, dark channels pulse brighter.
      if (red > 128) {
         redDelta = -100;
         // With the debug flag set, bright channels are pushed upward as well; clampColor then
         // caps them at 255.
         if (debugMode) redDelta = 100;
      }
      else {
         redDelta = 100;
      }

      if (green > 128) {
         greenDelta = -100;
         if (debugMode) greenDelta = 100;
      }
      else {
         greenDelta = 100;
      }

      if (blue > 128) {
         blueDelta = -100;
         if (debugMode) blueDelta = 100;
      }
      else {
         blueDelta = 100;
      }

      if (listener != null) listener.onStart(node);
   }

   public void setProgress(double t) {
      // Folds t so the effect rises and then falls: 0.25 stays 0.25, 0.75 becomes 0.25, 0.5 stays
      // 0.5 and 1.0 becomes 0.
      if (0.5 <= t) {
         t = 1.0 - t;
      }

      // Example: a red of 200 gives redDelta -100, and at t = 0.5 red becomes 200 + (int)(-50) =
      // 150. Clamping keeps every sum within 0..255 for Color.
      final Color temp = new Color(clampColor(baseColor.getRed() + (int) (t * redDelta)),
                                   clampColor(baseColor.getGreen() + (int) (t * greenDelta)),
                                   clampColor(baseColor.getBlue() + (int) (t * blueDelta)));
      node.setFillColor(temp);
      // Because folded t is at most 0.5, width and height each grow by at most 5.
      node.setSize(baseX + t * 10,
                         baseY + t * 10);
   }

   public void finish() {
      if (listener != null) listener.onStop(node);
      // Restoring here makes the node end at its recorded color and size whatever the last
      // progress value was.
      node.setFillColor(baseColor);
      node.setSize(baseX, baseY);
   }

   public long getDuration() {
      return duration;
   }

   /**
    * Keeps a channel within 0..255 so the Color constructor accepts it.
    */
   private int clampColor(int arg) {
      if (arg < 0) return 0;
      if (arg > 255) return 255;
      return arg;
   }
}
