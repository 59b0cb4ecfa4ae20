/*
 * Holds one series of screen coordinates and paints it onto a Graphics2D as a polyline, as a
 * filled area down to a baseline, or as a row of bars. Each draw method saves the graphics state
 * it changes and restores it afterwards. The selection marker is not drawn directly: a Runnable is
 * appended to the caller's highlightPainter list, so the caller can run all markers after every
 * series is painted and keep them on top. The marker sits at selectedX and at the smallest y among
 * the neighbouring points that share that x.
 */
package com.zendeno.frontend.chart2;

import com.zendeno.core.profile.SessionSeries;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.List;

public class ChartSeries {
   public static final int RADIUS = 6;

   private static final int GAP = 4;
   /**
    * Gradient stop, so the marker is solid series color out to two thirds of RADIUS and then fades
    * to the translucent white of HIGHLIGHT_COLOR at its edge.
    */
   private static final float MID_STOP = 2f / 3;
   public static final Stroke LINE_STROKE = new BasicStroke(2f);
   private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 255, 192);

   public final int[] xs;
   public final int[] ys;
   private final int selectedX;
   public final int count;

   /**
    * The arrays are kept by reference and count comes from xs alone, so ys must be at least as
    * long; drawHighlight uses a binary search, which needs xs in ascending order.
    */
   public ChartSeries(int[] xs, int[] ys, int selectedX) {
      this.xs = xs;
      this.ys = ys;
      this.selectedX = selectedX;
      count = xs.length;
   }

   /**
    * Saves color, stroke and anti-aliasing before drawing and puts them back afterwards, so the
    * next series starts from the caller's state.
    */
   public void drawLine(SessionSeries series, Graphics2D g, List<Runnable> highlightPainter) {
      Color color = g.getColor();
      Stroke stroke = g.getStroke();
      Object antiAliasingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

      g.setColor(series.getColor());
      g.setStroke(LINE_STROKE);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.drawPolyline(xs, ys, count);
      drawHighlight(g, highlightPainter);

      g.setColor(color);
      g.setStroke(stroke);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
   }

   public void drawArea(SessionSeries series, int axisTime2, Graphics2D g, List<Runnable> highlightPainter) {
      Object antiAliasingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // the polygon is closed along the baseline at both ends
      int[] x = new int[count + 2];
      int[] y = new int[count + 2];

      System.arraycopy(xs, 0, x, 1, count);
      System.arraycopy(ys, 0, y, 1, count);
      // Example: xs {10, 20, 30}, ys {5, 8, 3} and baseline 50 give x {10, 10, 20, 30, 30} and y
      // {50, 5, 8, 3, 50}, dropping straight to the baseline below the first and last points.
      x[0] = xs[0];
      y[0] = axisTime2;
      x[x.length - 1] = xs[count - 1];
      y[y.length - 1] = axisTime2;

      Color fillColor = g.getColor();
      g.setColor(series.getColor());
      g.fillPolygon(x, y, x.length);
      drawHighlight(g, highlightPainter);

      g.setColor(fillColor);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
   }

   /**
    * Each bar ends at its own x and starts at the previous point's x, with a 1 pixel gap on both
    * sides; e.g. xs[i-1] = 100 and xs[i] = 120 give a rect starting at 101, 18 wide, reaching from
    * ys[i] down to the scale's bottom.
    */
   public void drawBars(SessionSeries series, ChartRenderer.RenderScale scale, Graphics2D g, List<Runnable> highlightPainter) {
      if (xs.length < 2) {
         return;
      }

      Object antiAliasingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      Color fillColor = g.getColor();
      g.setColor(series.getColor());

      int maxHeight = scale.getBottomY();
      int highlightIndex = -1;
      for (int i = 0; i < count; i++) {
         // The first bar has no previous point to measure from, so it gets a fixed width of 40
         // pixels.
         int barWidth = i > 0 ? widthAt(xs, i) : 40;
         int x = xs[i];
         // The selection hits a bar only when it lies strictly inside the bar's span; if several
         // spans match, the last one wins.
         if (selectedX >= 0 && selectedX > x - barWidth && selectedX < x) {
            highlightIndex = i;
         }

         int y = ys[i];
         g.fillRect(x - barWidth + 1, y, barWidth - 2, maxHeight - y);
      }

      if (highlightIndex > -1) {
         addHighlightMarker(g, highlightPainter, highlightIndex);
      }

      g.setColor(fillColor);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
   }

   private int widthAt(int[] xs, int i) {
      assert i > 0;
      return xs[i] - xs[i - 1];
   }

   private void drawHighlight(Graphics2D g, List<Runnable> highlightPainter) {
      if (selectedX >= 0) {
         int index = Arrays.binarySearch(xs, selectedX);
         if (index >= 0) {
            addHighlightMarker(g, highlightPainter, index);
         }
      }
   }

   /**
    * The marker is drawn later from a copy of g made now, so it keeps the series color set at this
    * call even after the draw method restores g.
    */
   private void addHighlightMarker(Graphics2D g, List<Runnable> highlightPainter, final int i) {
      int highestSibling = findNearestIndex(i);

      Graphics2D gCopy = (Graphics2D) g.create();
      final int y = ys[highestSibling];
      highlightPainter.add(new Runnable() {
         public void run() {
            Paint originalPaint = gCopy.getPaint();
            Object antiAliasingHint = gCopy.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            gCopy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            float[] fractions = {0f, MID_STOP, 1 };
            Color[] colors = {gCopy.getColor(), gCopy.getColor(), HIGHLIGHT_COLOR };

            gCopy.setPaint(new RadialGradientPaint(selectedX, y, RADIUS, fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE));
            gCopy.fillOval(selectedX - RADIUS, y - RADIUS, RADIUS * 2 + 1, RADIUS * 2 + 1);

            gCopy.setPaint(originalPaint);
            gCopy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
         }
      });
   }

   /**
    * Returns the index with the smallest y, which is the highest point on screen, among the run of
    * points next to i whose x equals selectedX; each scan stops at the first differing x.
    */
   private int findNearestIndex(int i) {
      int y = ys[i];
      int highestSibling = i;

      // traverse left while the bar has the same x value and check if we find a higher bar
      for (int j = i; --j > 0;) {
         if (xs[j] != selectedX) {
            break;
         }

         if (ys[j] < y) {
            highestSibling = j;
            y = ys[j];
         }
      }

      // same for the right side
      for (int j = i; ++j < count - 1;) {
         if (xs[j] != selectedX) {
            break;
         }

         if (ys[j] < y) {
            highestSibling = j;
            y = ys[j];
         }
      }

      return highestSibling;
   }

   /**
    * Formats the points as x/y pairs separated by commas, e.g. "10/5, 20/8".
    */
   @Override public String toString() {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < count; i++) {
         if (builder.length() > 0) {
            builder.append(", ");
         }
         builder.append(xs[i]).append("/").append(ys[i]);

      }
      return builder.toString();
   }
}
