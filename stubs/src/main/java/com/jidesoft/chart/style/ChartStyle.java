// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.style), written only with the members this project calls.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;
import java.awt.Color;

/** How a chart model is drawn: its color, whether as points (of a shape) and/or as a line. */
public class ChartStyle {
    private final Color color;
    private final boolean pointsVisible;
    private final boolean linesVisible;
    private final PointShape pointShape;
    private int lineWidth = 1;
    private int pointSize = 8;

    /** Points of the given shape, no line. */
    public ChartStyle(Color color, PointShape shape) {
        this.color = color;
        this.pointShape = shape;
        this.pointsVisible = true;
        this.linesVisible = false;
    }

    public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
        this.color = color;
        this.pointShape = PointShape.DISC;
        this.pointsVisible = pointsVisible;
        this.linesVisible = linesVisible;
    }

    public Color getColor() {
        return color;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public PointShape getPointShape() {
        return pointShape;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getPointSize() {
        return pointSize;
    }
}
