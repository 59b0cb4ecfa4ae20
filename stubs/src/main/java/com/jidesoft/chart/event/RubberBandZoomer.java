// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.event), written only with the members this project calls.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user drag a rectangle on a chart (add it as mouse listener, mouse motion listener and
 * drawable); on release the zoom listeners get a {@link RectangleSelectionEvent} with it.
 */
public class RubberBandZoomer extends MouseAdapter implements Chart.Drawable {
    private final Chart chart;
    private final List<ZoomListener> listeners = new ArrayList<>();
    private Point start;
    private Point end;

    /** Told of each rectangle dragged out. */
    @FunctionalInterface
    public interface ZoomListener {
        void zoomChanged(RectangleSelectionEvent event);
    }

    public RubberBandZoomer(Chart chart) {
        this.chart = chart;
    }

    public void addZoomListener(ZoomListener listener) {
        listeners.add(listener);
    }

    public void removeZoomListener(ZoomListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        start = e.getPoint();
        end = start;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (start != null) {
            end = e.getPoint();
            chart.repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (start == null) {
            return;
        }
        end = e.getPoint();
        Rectangle r = band();
        start = null;
        end = null;
        chart.repaint();
        if (r.width > 2 && r.height > 2) {
            RectangleSelectionEvent event = new RectangleSelectionEvent(chart, r);
            for (ZoomListener l : new ArrayList<>(listeners)) {
                l.zoomChanged(event);
            }
        }
    }

    private Rectangle band() {
        int x = Math.min(start.x, end.x);
        int y = Math.min(start.y, end.y);
        return new Rectangle(x, y, Math.abs(end.x - start.x), Math.abs(end.y - start.y));
    }

    @Override
    public void draw(Graphics2D g) {
        if (start == null || end == null) {
            return;
        }
        Rectangle r = band();
        g.setColor(new Color(100, 100, 255, 50));
        g.fill(r);
        g.setColor(new Color(60, 60, 200));
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 3f}, 0f));
        g.draw(r);
    }
}
