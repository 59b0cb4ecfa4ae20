/*
 * Draws one chart series from precomputed pixel coordinates, either as a polyline or as a filled
 * area down to a baseline. The xs and ys arrays are paired by index and xs must be ascending,
 * because the highlight lookup binary-searches it. The highlight marker is not drawn immediately:
 * a task is added to the caller's overlay list, so markers can be painted after every series and
 * stay on top.
 */
package com.zendeno.frontend.chart.selection;

import com.zendeno.core.metrics2.MetricSeries;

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

/**
 * 线段塑型是依据一系列数值而生成，这些数值表示轴的坐标。
 */
public class LineSeriesPainter {

    public static final int MARKER_RADIUS = 6;
    private static final int HIGHLIGHT_GAP = 4;
    /**
     * Fraction of the marker radius that stays solid before fading toward the highlight color.
     */
    private static final float GRADIENT_STOP = 0.666666667f;

    public static final Stroke LINE_STROKE = new BasicStroke(2);

    private static final Color HIGHLIGHT_COLOR = new Color(0xFF, 0xFF, 0xFF, 192);

    /**
     * Public and shared without copying, so SeriesPlotter.stackSeries can reuse the same xs array
     * in a new painter.
     */
    public int[] xs;
    public int[] ys;
    public int count;

    /**
     * Pixel column to mark; a negative value disables the highlight.
     */
    private int highlightX;

    public LineSeriesPainter(int[] xs, int[] ys, int highlightX) {
        this.xs = xs;
        this.ys = ys;
        this.highlightX = highlightX;
        count = xs.length;
    }

    /**
     * 以序列颜色绘制折线，并登记高亮标记的绘制任务。
     */
    public void drawLine(MetricSeries series, Graphics2D g, List<Runnable> overlayPainters) {
        // Saves the color, stroke and antialiasing hint so they can be restored after drawing,
        // leaving g as the caller had it.
        Color c = g.getColor();
        Stroke stroke = g.getStroke();
        Object rendering = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setColor(series.getColor());
        g.setStroke(LINE_STROKE);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawPolyline(xs, ys, count);

        // Called after the series color is set, so the marker task's cloned graphics inherits that
        // color for its gradient.
        drawHighlight(g, overlayPainters);

        g.setColor(c);
        g.setStroke(stroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, rendering);
    }

    /**
     * 以序列颜色填充折线与给定基线之间的面积。
     */
    public void drawArea(MetricSeries series, int translateY, Graphics2D g, List<Runnable> overlayPainters) {
        // Requires count of at least 1, since xs[0] and xs[count - 1] are read.
        Object rendering = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 首尾各补上一个位于基线上的点
        int[] polyX = new int[count + 2];
        int[] polyY = new int[count + 2];

        System.arraycopy(xs, 0, polyX, 1, count);
        System.arraycopy(ys, 0, polyY, 1, count);

        // Example: xs {10,20,30}, ys {50,40,45} and baseline 100 give polyX {10,10,20,30,30} and
        // polyY {100,50,40,45,100}, closing the shape along the baseline.
        polyX[0] = xs[0];
        polyY[0] = translateY;
        polyX[polyX.length - 1] = xs[count - 1];
        polyY[polyX.length - 1] = translateY;

        Color c = g.getColor();
        g.setColor(series.getColor());
        g.fillPolygon(polyX, polyY, polyX.length);

        drawHighlight(g, overlayPainters);

        int minimumY = 0;
        int maximumY = 0;
        for (int y : polyY) {
            maximumY = Math.max(maximumY, y);
            minimumY = Math.min(minimumY, y);
        }

        g.setColor(c);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, rendering);
    }

    /**
     * 渐层效果：从当前颜色过渡到半透明白色。
     */
    private void drawHighlight(Graphics2D g, List<Runnable> overlayPainters) {
        // The marker is registered only when highlightX matches a point's x exactly; between
        // points, binarySearch returns a negative index and nothing is queued.
        if (highlightX >= 0) {
            int index = Arrays.binarySearch(xs, highlightX);
            if (index >= 0) {
                // A copy is made now so the deferred task paints with the series color current at
                // this moment, not whatever g holds later.
                Graphics2D clone = (Graphics2D) g.create();
                final int y = ys[index];
                overlayPainters.add(() -> {
                    Paint oldPaint = clone.getPaint();
                    Object rendering = clone.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

                    clone.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Solid series color from the center to two thirds of the radius, then fading
                    // to translucent white at the rim.
                    float[] fractions = {0, GRADIENT_STOP, 1};
                    Color[] colors = {clone.getColor(), clone.getColor(), HIGHLIGHT_COLOR};
                    clone.setPaint(new RadialGradientPaint(highlightX, y, MARKER_RADIUS, fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE));

                    // Width and height are 2 * 6 + 1 = 13 pixels, so the oval is centered on the
                    // point's pixel.
                    clone.fillOval(highlightX - MARKER_RADIUS, y - MARKER_RADIUS, 2 * MARKER_RADIUS + 1, 2 * MARKER_RADIUS + 1);

                    clone.setPaint(oldPaint);
                    clone.setRenderingHint(RenderingHints.KEY_ANTIALIASING, rendering);
                });
            }
        }
    }

}
