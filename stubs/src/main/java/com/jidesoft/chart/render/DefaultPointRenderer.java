// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.render), written only with the members this project calls.
package com.jidesoft.chart.render;

import com.jidesoft.chart.PointShape;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/** Draws a chart point; a selected point gets an outline of the set width. */
public class DefaultPointRenderer {
    private float outlineWidth = 2f;

    public DefaultPointRenderer() {
    }

    public float getOutlineWidth() {
        return outlineWidth;
    }

    public void setOutlineWidth(float outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    /** Draws the point centred on x, y. */
    public void renderPoint(Graphics2D g, double x, double y, int size, PointShape shape, Color color, boolean selected) {
        Shape s = shape == PointShape.SQUARE ? new Rectangle2D.Double(x - size / 2.0, y - size / 2.0, size, size)
                : new Ellipse2D.Double(x - size / 2.0, y - size / 2.0, size, size);
        g.setColor(color);
        g.fill(s);
        if (selected) {
            g.setStroke(new BasicStroke(outlineWidth));
            g.setColor(color.darker().darker());
            g.draw(s);
            g.setStroke(new BasicStroke(1f));
        }
    }
}
