/*
 * Paints the strip to the left of an AxisGraph. It draws a vertical axis line with a filled arrow
 * head near the top, and for each tick from 1 to the graph's tick count a major tick, minor ticks,
 * optional grid segments and, on every skip-th tick, a label. Tick spacing, count, labels and
 * suffix are all read from the graph, so its recalculateScale must have run first. The axis line
 * and arrow shape are shared between paints.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.scroll.BufferedView;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints the left region next to the graph diagram including axis labels.
 */
public class YAxis extends ChartBase {

    private static int majorTickLength = 5;
    private static int minorTickLength = 3;
    private static int labelPadding = 5;
    private static int titleOffset = 10;
    private static int arrowTop = 5;
    private static int titleSpace = 20;
    private static int arrowHeight = 8;
    private static int arrowHalfWidth = 4;
    
    private static final double rotationAngle = Math.toRadians(90);

    /**
     * 5 + 5 + 16 = 26 pixels; AxisGraph.getTotalCount adds this to the widest label's width.
     */
    public static int reservedWidth = YAxis.majorTickLength + YAxis.labelPadding + 16;
    /**
     * 5 + 8 + 20 = 33 pixels; recalculateScale subtracts this from the panel height before
     * dividing it into ticks.
     */
    public static int reservedHeight = arrowTop + arrowHeight + titleSpace;
    
    private AxisGraph graph;
    private Line2D axisLine;
    private Polygon arrowShape;
    
    public YAxis(AxisGraph g) {
        super(g);
        
        graph = g;
        axisLine = new Line2D.Double();
        // A triangle centred on x = 0 with its apex at y = 5 and its base at y = 13; paintAxisLine
        // moves it onto the axis for each paint.
        arrowShape = new Polygon(
            new int[] { -arrowHalfWidth, 0, arrowHalfWidth }, 
            new int[] { arrowTop + arrowHeight, arrowTop, arrowTop + arrowHeight }, 
            3);
    }
    
    @Override
    protected void paintContent(BufferedView c, Graphics2D graphics) {
        paintAxisLine(c, graphics);
        paintTitle(c, graphics);
    }
    
    private void paintAxisLine(BufferedView c, Graphics2D graphics) {

        // The axis sits 16 pixels left of the strip's right edge; paintTick uses the same offset
        // minus 1 for the tick's right end.
        int axisX = c.getWidth() - 16; 
        
        // vertical axis line
        axisLine.setLine(axisX, c.getHeight(), axisX, arrowTop);
        graphics.draw(axisLine);
        
        // arrow shape
        arrowShape.translate(axisX, 0);
        graphics.draw(arrowShape);
        graphics.fill(arrowShape);
        // Moved back so the shared shape starts from x = 0 again on the next paint.
        arrowShape.translate(-axisX, 0);
    }

    private void paintTitle(BufferedView c, Graphics2D graphics) {
        
        FontMetrics fontMetrics = graphics.getFontMetrics();
        int line = graph.getTickSpacing();
        // Labels every skip-th tick so labels do not overlap. With font height 15, leading 2 and
        // spacing 10, 15 / 8 = 1, so skip is 2; with spacing 40, 15 / 38 = 0, so skip is 1. The
        // max(1, …) guards against dividing by zero.
        int skip = fontMetrics.getHeight() / Math.max(1, line - fontMetrics.getLeading()) + 1;
        // Despite its name, this ends up as the leftmost x of any label, since paintTick returns
        // an x position.
        int lastY = Integer.MAX_VALUE;
        
        for (int i = 1, n = graph.getTickCount(); i <= n; i++) {
            boolean withLabel = i % skip == 0;
            lastY = Math.min(lastY, paintTick(i, c, graphics, withLabel));
        }

        String suffix = graph.getSuffix();
        // Stays at MAX_VALUE only when there are no ticks, in which case no suffix is drawn.
        if (suffix != null && lastY < Integer.MAX_VALUE) {
            Rectangle2D rect = fontMetrics.getStringBounds(suffix, graphics);
            graphics.rotate(-rotationAngle);
            // After rotating by -90°, the drawString y becomes the device x, 10 pixels left of the
            // labels, and the negated x runs the text upward, centred on the panel height.
            graphics.drawString(suffix, -(graph.getPanelHeight() + (int) rect.getWidth()) / 2, lastY - titleOffset);
            // Rotating back undoes the turn, so later drawing uses the original orientation.
            graphics.rotate(rotationAngle);
        }
    }

    private int paintTick(int i, BufferedView c, Graphics2D graphics, boolean withLabel) {

        // draw tic close to y axis
        int right = c.getWidth() - 16 - 1;
        int left = right - majorTickLength;
        // Tick i sits i tick spacings above the bottom, the same formula AxisGraph.paintGridLines
        // uses for its horizontal lines.
        int y = c.getHeight() - i * graph.getTickSpacing();

        axisLine.setLine(left, y, right, y);
        graphics.draw(axisLine);

        paintMinorTicks(graphics, right, y);

        if (graph.hasMajorTicks()) {
            
            // Continues the grid line from just right of the tick to the strip's edge, so it meets
            // the grid drawn in the graph area.
            int leftX = right + 2;
            int rightX = c.getWidth();
            Color oldColor = graphics.getColor();
            graphics.setColor(TimelinePanel.MID_GRAY);
            axisLine.setLine(leftX, y, rightX, y);
            graphics.draw(axisLine);
            graphics.setColor(oldColor);
            
            if (graph.hasMinorTicks()) {
                graph.paintMinorLines(graphics, leftX, rightX, y);
            }
        }
        
        int maxX;
        
        if (withLabel) {
            String label = graph.formatLabel(i, false);
            Rectangle2D rect = graphics.getFontMetrics().getStringBounds(label, graphics);

            int lineHeight = (int)rect.getHeight();
            // The label is right-aligned to end labelPadding pixels left of the tick; adding a
            // third of the text height to the baseline places the text near the tick's y.
            int x = left - labelPadding - (int)rect.getWidth();
            graphics.drawString(label, x, y + lineHeight / 3);
            maxX = x;
        }
        else {
            // Ticks without a label report the padding edge as their leftmost x.
            maxX = left - labelPadding;
        }
        
        return maxX;
    }

    private void paintMinorTicks(Graphics2D graphics, int right, int y) {

        int tickSpacing = graph.getTickSpacing();
        // skip if space to small
        if (tickSpacing < 10) return;

        int left = right - minorTickLength;
        // Four minor ticks at fifths below the major tick. With spacing 25, div is 5 and they sit
        // at y + 5, 10, 15 and 20.
        float div = 1.0f * tickSpacing / 5;
            
        for (int i = 1; i < 5; i++) {
            int miny = (int)(y + div * i);
            axisLine.setLine(left, miny, right, miny);
            graphics.draw(axisLine);
        }
    }
}
