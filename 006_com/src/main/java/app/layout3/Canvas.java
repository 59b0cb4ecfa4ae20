package app.layout3;

import app.linked.EdgeCursor;
import app.linked.NodeCursor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/**
 * A component that shows a {@link Graph}. World coordinates (those of the realizers) map to
 * view coordinates by the zoom and the view point, the world point shown at the upper left
 * corner. The world rect is the area of the graph the view may show; it follows the graph
 * bounds through updateWorldRect. The canvas registers itself as a view of its graph, so the
 * graph's updateLabels and resizeLabels repaint it.
 */
public class Canvas extends JComponent implements Element2 {

    private Graph graph;
    private double zoom = 1.0;
    private double viewX;
    private double viewY;
    private Rectangle worldRect = new Rectangle();
    private boolean antialiased;

    public Canvas() {
        this(new Graph());
    }

    public Canvas(Graph graph) {
        this(graph, true);
    }

    /**
     * A canvas that shows the graph; unless register is set it is not one of the graph's views
     * (an image writer's canvas, which its caller adds to the graph's views itself).
     */
    Canvas(Graph graph, boolean register) {
        setOpaque(true);
        setBackground(Color.white);
        if (register) {
            setGraph(graph);
        } else {
            this.graph = graph;
        }
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * Shows another graph: the canvas leaves the old graph's views and joins the new one's.
     */
    public void setGraph(Graph graph) {
        if (this.graph != null) {
            this.graph.removeLabel(this);
        }
        this.graph = graph;
        graph.addLabel(this);
        repaint();
    }

    public Graph getViewport() {
        return graph;
    }

    public JComponent getComponent() {
        return this;
    }

    public Frame getFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof Frame ? (Frame) w : null;
    }

    /**
     * Repaints the part of the view that shows the given world area.
     */
    public void setViewBounds(double x, double y, double width, double height) {
        int vx = toViewX(x);
        int vy = toViewY(y);
        repaint(vx - 1, vy - 1, (int) Math.ceil(width * zoom) + 3, (int) Math.ceil(height * zoom) + 3);
    }

    /**
     * Repaints the whole view.
     */
    public void updateView() {
        repaint();
    }

    /**
     * Takes over the changes made to the graph: the world rect follows the graph bounds and the
     * view is repainted.
     */
    public void commit() {
        updateWorldRect();
        repaint();
    }

    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
        repaint();
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Changes the zoom and keeps the world point at the center of the view in place.
     */
    public void setZoom(double zoom) {
        if (zoom <= 0 || Double.isNaN(zoom) || Double.isInfinite(zoom)) {
            throw new IllegalArgumentException("zoom: " + zoom);
        }
        double cx = toWorldX(getWidth() / 2);
        double cy = toWorldY(getHeight() / 2);
        this.zoom = zoom;
        setCenter(cx, cy);
    }

    /**
     * Scrolls so that the world point x,y is shown at the center of the view.
     */
    public void setCenter(double x, double y) {
        viewX = x - getWidth() / (2.0 * zoom);
        viewY = y - getHeight() / (2.0 * zoom);
        repaint();
    }

    /**
     * Scrolls so that the world point x,y is shown at the upper left corner.
     */
    public void setViewPoint(int x, int y) {
        viewX = x;
        viewY = y;
        repaint();
    }

    public Point getViewPoint() {
        return new Point((int) Math.floor(viewX), (int) Math.floor(viewY));
    }

    public int toViewX(double x) {
        return (int) Math.round((x - viewX) * zoom);
    }

    public int toViewY(double y) {
        return (int) Math.round((y - viewY) * zoom);
    }

    public double toWorldX(int x) {
        return x / zoom + viewX;
    }

    public double toWorldY(int y) {
        return y / zoom + viewY;
    }

    public void setWorldRect(int x, int y, int width, int height) {
        worldRect = new Rectangle(x, y, width, height);
    }

    public Rectangle getWorldRect() {
        return new Rectangle(worldRect);
    }

    /**
     * Makes the world rect the bounds of the graph joined with the world rect set before (an
     * empty one still adds its corner, so setWorldRect(0, 0, 0, 0) keeps the origin in view).
     */
    public void updateWorldRect() {
        Rectangle bounds = graph.getBounds();
        if (bounds.width < 0 || bounds.height < 0) {
            return;
        }
        worldRect.add(bounds);
    }

    /**
     * Zooms so that the whole graph fits into the view (never enlarging beyond zoom 1) and
     * centers it.
     */
    public void fitContent() {
        Rectangle bounds = graph.getBounds();
        if (bounds.width < 0 || bounds.height < 0) {
            return;
        }
        worldRect = new Rectangle(bounds);
        Dimension size = getCanvasSize();
        if (size.width > 0 && size.height > 0) {
            double zx = size.width / (bounds.getWidth() + 20.0);
            double zy = size.height / (bounds.getHeight() + 20.0);
            zoom = Math.min(1.0, Math.min(zx, zy));
        }
        setCenter(bounds.getCenterX(), bounds.getCenterY());
    }

    /**
     * @return the size of the area the graph is drawn into
     */
    public Dimension getCanvasSize() {
        return getSize();
    }

    /**
     * Lets a mouse mode receive the mouse events of this canvas.
     */
    public void addViewMode(MouseInputListener mode) {
        addMouseListener(mode);
        addMouseMotionListener(mode);
        if (mode instanceof ViewMode) {
            ((ViewMode) mode).setCanvas(this);
            ((ViewMode) mode).setActive(true);
        }
    }

    public void removeViewMode(MouseInputListener mode) {
        removeMouseListener(mode);
        removeMouseMotionListener(mode);
        if (mode instanceof ViewMode) {
            ((ViewMode) mode).setActive(false);
        }
    }

    protected void paintComponent(Graphics g) {
        paintView((Graphics2D) g);
    }

    /**
     * Paints the view (background and the graph as the zoom and view point show it) into the
     * graphics, whose origin is the upper left corner of the view.
     */
    public void paintView(Graphics2D g) {
        Graphics2D gfx = (Graphics2D) g.create();
        try {
            if (isOpaque()) {
                gfx.setColor(getBackground());
                gfx.fillRect(0, 0, getWidth(), getHeight());
            }
            if (antialiased) {
                gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            RenderHints.enableDetails(gfx);
            AffineTransform t = new AffineTransform();
            t.scale(zoom, zoom);
            t.translate(-viewX, -viewY);
            gfx.transform(t);
            paintGraph(gfx);
        } finally {
            gfx.dispose();
        }
    }

    private static void clipEnd(NodeRealizer r, double[] xs, double[] ys, int end, int next) {
        Point2D.Double p = new Point2D.Double();
        if (r.getCenterX() == xs[end] && r.getCenterY() == ys[end]
                && !r.containsPoint(xs[next], ys[next])
                && r.findBorderPoint(xs[end], ys[end], xs[next], ys[next], p)) {
            xs[end] = p.x;
            ys[end] = p.y;
        }
    }

    /**
     * A filled head with its tip at x2,y2, pointing along the line from x1,y1.
     */
    private static void paintArrow(Graphics2D gfx, Node2 arrow, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d == 0) {
            return;
        }
        double ux = dx / d;
        double uy = dy / d;
        double bx = x2 - ux * arrow.getLength();
        double by = y2 - uy * arrow.getLength();
        double hw = arrow.getWidth() / 2.0;
        GeneralPath head = new GeneralPath();
        head.moveTo((float) x2, (float) y2);
        head.lineTo((float) (bx - uy * hw), (float) (by + ux * hw));
        head.lineTo((float) (bx + uy * hw), (float) (by - ux * hw));
        head.closePath();
        gfx.setStroke(new BasicStroke(1.0f));
        gfx.fill(head);
    }

    /**
     * Paints the edges, then the nodes on top of them.
     */
    protected void paintGraph(Graphics2D gfx) {
        Rectangle2D clip = gfx.getClipBounds();
        for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
            EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
            int count = er.bendCount() + 2;
            double[] xs = new double[count];
            double[] ys = new double[count];
            xs[0] = er.getSourceX();
            ys[0] = er.getSourceY();
            int i = 1;
            for (BendIterator bi = er.bends(); bi.hasCurrent(); bi.advance()) {
                xs[i] = bi.bend().getX();
                ys[i] = bi.bend().getY();
                i++;
            }
            xs[count - 1] = er.getTargetX();
            ys[count - 1] = er.getTargetY();
            // Ends at a node center are moved out to the border of the node box.
            clipEnd(er.getSourceRealizer(), xs, ys, 0, 1);
            clipEnd(er.getTargetRealizer(), xs, ys, count - 1, count - 2);
            GeneralPath path = new GeneralPath();
            path.moveTo((float) xs[0], (float) ys[0]);
            for (int j = 1; j < count; j++) {
                path.lineTo((float) xs[j], (float) ys[j]);
            }
            if (clip != null && !path.intersects(clip) && !clip.contains(path.getBounds2D())) {
                continue;
            }
            gfx.setColor(er.isSelected() ? NodeRealizer.getSelectionColor() : er.getLineColor());
            gfx.setStroke(er.getLineType() != null ? (Stroke) er.getLineType() : new BasicStroke(1.0f));
            gfx.draw(path);
            Node2 arrow = er.getTargetArrow();
            if (arrow != null && arrow != Node2.NONE) {
                paintArrow(gfx, arrow, xs[count - 2], ys[count - 2], xs[count - 1], ys[count - 1]);
            }
        }
        gfx.setStroke(new BasicStroke(1.0f));
        for (NodeCursor nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
            NodeRealizer r = graph.getNodeRealizer(nc.node());
            if (clip != null && !r.intersects(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight())) {
                continue;
            }
            r.paintWithState(gfx);
            r.paintConnectors(gfx);
            r.paintParts(gfx);
        }
    }
}
