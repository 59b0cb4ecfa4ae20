/*
 * Adapts a style configuration held in a context map so that ports can be painted, hit-tested and
 * intersected with rectangles. The constructor builds one shared style from a stripped prototype
 * by registering the context under a temporary key, then records which capabilities the context
 * supplies by checking the map entry stored under each lazily loaded class key. Each port
 * operation makes a fresh copy of the shared style, tags it with the port and frames it to the
 * port's bounds. When a capability was missing, that operation throws IllegalStateException. The
 * color and line-style setters change the shared style, so they affect every later port operation.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Map;

public class PortStyleAdapter implements
        NodePort.PortPainter,
        NodePort.PortHitTester,
        NodePort.PortRectIntersector {

    private static final String TEMPORARY_KEY =
            "y.view.PortConfigurationAdapter.TEMPORARY";
    private static final String PORT_KEY =
            "y.view.PortConfigurationAdapter.PORT";
    /**
     * Base style with zero size, null colors and no labels, shared by all instances and copied in
     * createDefaultStyle.
     */
    private static final NodeRealizer prototype = createPrototype();

    private final NodeRealizer style;

    private final boolean hasContainsTest;

    private final boolean hasIntersectionTest;

    private final boolean hasPainter;

    private boolean highlighted;

    /**
     * The context map may be changed here: createDefaultStyle adds a background painter entry when
     * the map has none.
     */
    public PortStyleAdapter(Map context) {
        style = createDefaultStyle(context);
        // Each class key is loaded on first use and cached in a static field. A missing class
        // surfaces as NoClassDefFoundError from loadClass.
        hasContainsTest = hasStyleClass(
                pointTesterClass == null
                ? pointTesterClass = loadClass("com.welneria.obf.B.I.FA$_J")
                : pointTesterClass,
                context);
        hasIntersectionTest = hasStyleClass(
                intersectionTesterClass == null
                ? intersectionTesterClass = loadClass("com.welneria.obf.B.I.FA$_Q")
                : intersectionTesterClass,
                context);
        hasPainter = hasStyleClass(
                painterClass == null
                ? painterClass = loadClass("com.welneria.obf.B.I.FA$_K")
                : painterClass,
                context);

    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Sets whether the style of the port should be changed to indicate that it
     * is highlighted.
     * @param highlighted if <b>true</b>, a highlighted style will be applied;
     * otherwise the unhighlighted style will be applied.
     * @see #isHighlighted()
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean containsPoint(NodePort port, double x, double y) {
        if (hasContainsTest) {
            return createStyle(port).contains(x, y);
        } else {
            throw new IllegalStateException("No ContainsTest implementation");
        }
    }

    public void paintPort(NodePort port, Graphics2D gfx) {
        if (hasPainter) {
            FA realizer = createStyle(port);
            // Overrides the selection state set in createStyle, so the port is drawn as selected
            // only when it is highlighted and NodePort.shouldPaint also allows it for this
            // graphics context.
            realizer.setSelected(isHighlighted() && NodePort.shouldPaint(port, gfx));
            realizer.paint(gfx);
            if (!NodeRealizer.DEBUG) {
                return;
            }
        }
        throw new IllegalStateException("No Painter implementation.");
    }

    public boolean intersectsRect(NodePort port, double x, double y, double w, double h, Point2D result) {
        if (hasIntersectionTest) {
            return createStyle(port).findIntersection(x, y, w, h, result);
        } else {
            throw new IllegalStateException("No IntersectionTest implementation.");
        }
    }

    public Color getFillColor() {
        return style.getFillColor();
    }

    public void setFillColor(Color color) {
        style.setFillColor(color);
    }

    public Color getLineColor() {
        return style.getLineColor();
    }

    public void setLineColor(Color color) {
        style.setLineColor(color);
    }

    public Color getTextColor() {
        return style.getTextColor();
    }

    public void setTextColor(Color color) {
        style.setTextColor(color);
    }

    public LineStyle getShapeType() {
        return style.getLineStyle();
    }

    public void setShapeType(LineStyle lineStyle) {
        style.setLineStyle(lineStyle);
    }

    /**
     * A new copy per call keeps the port property and frame off the shared style, while still
     * picking up any color or line-style changes made through the setters.
     */
    private FA createStyle(NodePort port) {
        FA result = new FA(style);
        result.setStyleProperty(PORT_KEY, port);
        result.setFrame(NodePort.getBounds(port));
        result.setSelected(isHighlighted() && port.isSelected());
        return result;
    }

    private static NodeRealizer createPrototype() {
        FA r = new FA();
        r.setSize(0.0, 0.0);
        r.setFillColor(null);
        r.setLineColor(null);
        r.setTextColor(null);

        // Always removes index 0 until the count reaches zero, so no label is skipped as the
        // indexes shift.
        while (r.labelCount() > 0) {
            r.removeLabel(r.getLabel(0));
        }

        return r;
    }

    private static NodeRealizer createDefaultStyle(Map context) {
        FA.RealizerFactory factory = FA.getFactory();
        // A painter entry already in the context is kept; only a missing or mistyped entry is
        // replaced by one that paints nothing.
        if (!hasStyleClass(
                backgroundPainterClass == null
                ? backgroundPainterClass = loadClass("com.welneria.obf.B.I.FA$_R")
                : backgroundPainterClass,
                context)) {
            context.put(
                    backgroundPainterClass == null
                    ? backgroundPainterClass = loadClass("com.welneria.obf.B.I.FA$_R")
                    : backgroundPainterClass,
                    new FA._R() {
                public void paintBackground(NodeRealizer realizer, Graphics2D gfx) {
                    // do nothing by default!
                }
            });
        }
        // The temporary key must stay registered until setConfiguration has run, and it is removed
        // right after so it does not remain in the factory.
        factory.register(TEMPORARY_KEY, context);
        FA result = new FA(prototype);
        result.setConfiguration(TEMPORARY_KEY);
        factory.removeRealizer(TEMPORARY_KEY);
        return result;
    }

    /**
     * Returns false both when the map has no entry for the class and when the entry is of another
     * type.
     */
    private static boolean hasStyleClass(Class styleClass, Map context) {
        return styleClass.isInstance(
                context.get(styleClass));
    }

    static Class pointTesterClass;
    static Class intersectionTesterClass;
    static Class painterClass;
    static Class backgroundPainterClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
