// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart), written only with the members this project calls.
package com.jidesoft.chart;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.render.DefaultPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeListener;

/**
 * An x/y chart: each added {@link ChartModel} is drawn with its {@link ChartStyle} (points and/or
 * a line) in the plot area between the x and y axes, with grid lines, tick labels and axis
 * titles. Selected points (per model {@link ListSelectionModel}) are drawn with an outline.
 */
public class Chart extends JPanel {
    private static final int TICKS = 6;
    private final Map<ChartModel, ChartStyle> models = new LinkedHashMap<>();
    private final Map<ChartModel, ListSelectionModel> selections = new LinkedHashMap<>();
    private final List<Drawable> drawables = new ArrayList<>();
    private final ChangeListener modelListener = e -> repaint();
    private Axis xAxis = new NumericAxis();
    private Axis yAxis = new NumericAxis();
    private DefaultPointRenderer pointRenderer = new DefaultPointRenderer();
    private Color chartBackground = Color.WHITE;
    private Color axisColor = Color.DARK_GRAY;
    private Color labelColor = Color.DARK_GRAY;
    private Color tickColor = Color.DARK_GRAY;
    private Color gridColor = new Color(0xE0E0E0);
    private boolean selectionEnabled;
    private boolean selectionShowsOutline = true;
    private boolean animateOnShow;

    /** Something painted over the chart (a rubber band, say). */
    public interface Drawable {
        void draw(Graphics2D g);
    }

    public Chart() {
        setOpaque(true);
    }

    public void addModel(ChartModel model, ChartStyle style) {
        models.put(model, style);
        if (model instanceof DefaultChartModel) {
            ((DefaultChartModel) model).addChangeListener(modelListener);
        }
        repaint();
    }

    public void removeModel(ChartModel model) {
        models.remove(model);
        selections.remove(model);
        if (model instanceof DefaultChartModel) {
            ((DefaultChartModel) model).removeChangeListener(modelListener);
        }
        repaint();
    }

    public void removeModels() {
        for (ChartModel m : new ArrayList<>(models.keySet())) {
            removeModel(m);
        }
    }

    public List<ChartModel> getModels() {
        return new ArrayList<>(models.keySet());
    }

    /** The model of that name, or null. */
    public ChartModel getModel(String name) {
        for (ChartModel m : models.keySet()) {
            if (name != null && name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /** The selected points of the model (by index). */
    public ListSelectionModel getSelectionsForModel(ChartModel model) {
        return selections.computeIfAbsent(model, m -> {
            ListSelectionModel s = new DefaultListSelectionModel();
            s.addListSelectionListener(e -> repaint());
            return s;
        });
    }

    public void addDrawable(Drawable drawable) {
        drawables.add(drawable);
        repaint();
    }

    public void removeDrawable(Drawable drawable) {
        drawables.remove(drawable);
        repaint();
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis xAxis) {
        this.xAxis = xAxis;
        repaint();
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public void setYAxis(Axis yAxis) {
        this.yAxis = yAxis;
        repaint();
    }

    public void setPointRenderer(DefaultPointRenderer pointRenderer) {
        this.pointRenderer = pointRenderer;
    }

    public void setChartBackground(Color color) {
        this.chartBackground = color;
        repaint();
    }

    public void setAxisColor(Color color) {
        this.axisColor = color;
    }

    public void setLabelColor(Color color) {
        this.labelColor = color;
    }

    public void setTickColor(Color color) {
        this.tickColor = color;
    }

    public void setGridColor(Color color) {
        this.gridColor = color;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionShowsOutline(boolean outline) {
        this.selectionShowsOutline = outline;
    }

    /** Whether the chart animates when it is shown (this chart never animates). */
    public void setAnimateOnShow(boolean animate) {
        this.animateOnShow = animate;
    }

    /** The area inside the axes, in pixels. */
    private Rectangle plotArea() {
        Insets in = getInsets();
        FontMetrics fm = getFontMetrics(getFont());
        int left = in.left + fm.stringWidth("0000000") + fm.getHeight() + 8;
        int bottom = in.bottom + fm.getHeight() * 2 + 10;
        int top = in.top + 10;
        int right = in.right + 15;
        return new Rectangle(left, top, Math.max(1, getWidth() - left - right), Math.max(1, getHeight() - top - bottom));
    }

    private static double lo(Axis a) {
        return a.getRange() == null ? 0 : a.getRange().minimum();
    }

    private static double hi(Axis a) {
        double h = a.getRange() == null ? 1 : a.getRange().maximum();
        return h > lo(a) ? h : lo(a) + 1;
    }

    private double toPixelX(Rectangle p, double x) {
        return p.x + (x - lo(xAxis)) / (hi(xAxis) - lo(xAxis)) * p.width;
    }

    private double toPixelY(Rectangle p, double y) {
        return p.y + p.height - (y - lo(yAxis)) / (hi(yAxis) - lo(yAxis)) * p.height;
    }

    /** The data point (x, y) shown at the pixel, or null if it is outside the plot area. */
    public Point2D calculateUserPoint(Point pixel) {
        Rectangle p = plotArea();
        if (!p.contains(pixel)) {
            Rectangle grown = new Rectangle(p.x - 1, p.y - 1, p.width + 2, p.height + 2);
            if (!grown.contains(pixel)) {
                return null;
            }
        }
        double x = lo(xAxis) + (pixel.x - p.x) / (double) p.width * (hi(xAxis) - lo(xAxis));
        double y = lo(yAxis) + (p.y + p.height - pixel.y) / (double) p.height * (hi(yAxis) - lo(yAxis));
        return new Point2D.Double(x, y);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle p = plotArea();
        g.setColor(chartBackground);
        g.fillRect(p.x, p.y, p.width, p.height);
        paintGridAndTicks(g, p);
        g.setColor(axisColor);
        g.drawLine(p.x, p.y + p.height, p.x + p.width, p.y + p.height);
        g.drawLine(p.x, p.y, p.x, p.y + p.height);
        Graphics2D clip = (Graphics2D) g.create();
        clip.clip(new Rectangle(p.x - 6, p.y - 6, p.width + 12, p.height + 12));
        for (Map.Entry<ChartModel, ChartStyle> e : models.entrySet()) {
            paintModel(clip, p, e.getKey(), e.getValue());
        }
        clip.dispose();
        for (Drawable d : drawables) {
            d.draw(g);
        }
        g.dispose();
    }

    private void paintGridAndTicks(Graphics2D g, Rectangle p) {
        FontMetrics fm = g.getFontMetrics();
        DefaultNumericTickCalculator xc = xAxis.getTickCalculator() instanceof DefaultNumericTickCalculator
                ? (DefaultNumericTickCalculator) xAxis.getTickCalculator() : new DefaultNumericTickCalculator();
        DefaultNumericTickCalculator yc = yAxis.getTickCalculator() instanceof DefaultNumericTickCalculator
                ? (DefaultNumericTickCalculator) yAxis.getTickCalculator() : new DefaultNumericTickCalculator();
        for (double v : xc.calculateTickValues(lo(xAxis), hi(xAxis), TICKS)) {
            int x = (int) Math.round(toPixelX(p, v));
            g.setColor(gridColor);
            g.drawLine(x, p.y, x, p.y + p.height);
            g.setColor(tickColor);
            g.drawLine(x, p.y + p.height, x, p.y + p.height + 4);
            String s = xc.format(v);
            g.setColor(labelColor);
            g.drawString(s, x - fm.stringWidth(s) / 2, p.y + p.height + 6 + fm.getAscent());
        }
        for (double v : yc.calculateTickValues(lo(yAxis), hi(yAxis), TICKS)) {
            int y = (int) Math.round(toPixelY(p, v));
            g.setColor(gridColor);
            g.drawLine(p.x, y, p.x + p.width, y);
            g.setColor(tickColor);
            g.drawLine(p.x - 4, y, p.x, y);
            String s = yc.format(v);
            g.setColor(labelColor);
            g.drawString(s, p.x - 6 - fm.stringWidth(s), y + fm.getAscent() / 2 - 1);
        }
        String xTitle = xAxis.getLabel().getLabel();
        g.setColor(xAxis.getLabel().getColor() != null ? xAxis.getLabel().getColor() : labelColor);
        g.drawString(xTitle, p.x + (p.width - fm.stringWidth(xTitle)) / 2, p.y + p.height + 8 + fm.getHeight() + fm.getAscent());
        String yTitle = yAxis.getLabel().getLabel();
        Graphics2D r = (Graphics2D) g.create();
        r.setColor(yAxis.getLabel().getColor() != null ? yAxis.getLabel().getColor() : labelColor);
        r.translate(getInsets().left + fm.getAscent(), p.y + (p.height + fm.stringWidth(yTitle)) / 2);
        r.transform(AffineTransform.getRotateInstance(-Math.PI / 2));
        r.drawString(yTitle, 0, 0);
        r.dispose();
    }

    private void paintModel(Graphics2D g, Rectangle p, ChartModel model, ChartStyle style) {
        Color color = style == null || style.getColor() == null ? Color.BLUE : style.getColor();
        if (style != null && style.isLinesVisible()) {
            Path2D path = new Path2D.Double();
            boolean first = true;
            for (Chartable c : model) {
                double x = toPixelX(p, c.getX().position());
                double y = toPixelY(p, c.getY().position());
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            g.setColor(color);
            g.setStroke(new BasicStroke(style.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
            g.setStroke(new BasicStroke(1f));
        }
        if (style == null || style.isPointsVisible()) {
            ListSelectionModel selection = selections.get(model);
            int index = 0;
            for (Chartable c : model) {
                boolean selected = selection != null && selection.isSelectedIndex(index) && selectionShowsOutline;
                pointRenderer.renderPoint(g, toPixelX(p, c.getX().position()), toPixelY(p, c.getY().position()),
                        style == null ? 8 : style.getPointSize(), style == null ? PointShape.DISC : style.getPointShape(),
                        color, selected);
                index++;
            }
        }
    }
}
