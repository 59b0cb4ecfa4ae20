/*
 * Clips a rectangle down to a strip along one vertical and one horizontal edge. Each axis has an
 * anchor side and a pixel offset, and applyTo keeps that many pixels from the chosen edge. The
 * factories top, right, bottom and left set one axis and leave the other as NONE, which applyTo
 * passes through unchanged. Both anchor enums share their offset arithmetic through Alignable and
 * its LEADING, TRAILING or NONE alignment. The shown methods never alter an instance; the with
 * methods return new anchors.
 */
package com.welneria.framework.listener;

import java.awt.Dimension;
import java.awt.Rectangle;

public class EdgeAnchor {

    public static EdgeAnchor top(int off) {
        return new EdgeAnchor(off, VerticalAnchor.TOP, 0, HorizontalAnchor.NONE);
    }

    public static EdgeAnchor right(int off) {
        return new EdgeAnchor(0, VerticalAnchor.NONE, off, HorizontalAnchor.RIGHT);
    }

    public static EdgeAnchor bottom(int off) {
        return new EdgeAnchor(off, VerticalAnchor.BOTTOM, 0, HorizontalAnchor.NONE);
    }

    public static EdgeAnchor left(int off) {
        return new EdgeAnchor(0, VerticalAnchor.NONE, off, HorizontalAnchor.LEFT);
    }

    /**
     * Derives both offsets from the interval arithmetic in Alignable. For inner height 100 and
     * outer y 10 with height 30, TOP gives 40 (the outer end), BOTTOM gives 100 - 10 = 90, and
     * NONE gives 0.
     */
    public static EdgeAnchor fromBounds(Dimension dmnInner, Rectangle dmnOuter, VerticalAnchor edge, HorizontalAnchor side) {
        int voff = edge.getFromInterval(dmnInner.height, dmnOuter.y, dmnOuter.y + dmnOuter.height);
        int hoff = side.getFromInterval(dmnInner.width, dmnOuter.x, dmnOuter.x + dmnOuter.width);
        return new EdgeAnchor(voff, edge, hoff, side);
    }

    public interface Alignable {

        Alignment getAlignment();

        /**
         * The arguments are the size, interval start and interval end, in the order fromBounds
         * passes them. LEADING returns the end, TRAILING returns size minus start, and NONE gives
         * 0.
         */
        default int getFromInterval(int d, int inner, int outer) {
            switch (getAlignment()) {
                case LEADING:
                    return outer;
                case TRAILING:
                    return d - inner;
                default:
                    return 0;
            }
        }
    }

    public enum Alignment {
        LEADING,
        TRAILING,
        NONE
    }

    public enum VerticalAnchor implements Alignable {
        TOP(Alignment.LEADING),
        BOTTOM(Alignment.TRAILING),
        NONE(Alignment.NONE);

        private final Alignment alignment;

        VerticalAnchor(Alignment alignment) {
            this.alignment = alignment;
        }

        @Override
        public Alignment getAlignment() {
            return alignment;
        }

        /**
         * Matches the constant name ignoring case; any unknown text, including null, yields NONE
         * instead of failing.
         */
        public static VerticalAnchor fromName(String nameText) {
            for (VerticalAnchor a : values()) {
                if (a.name().equalsIgnoreCase(nameText)) {
                    return a;
                }
            }
            return NONE;
        }
    }

    public enum HorizontalAnchor implements Alignable {
        LEFT(Alignment.LEADING),
        RIGHT(Alignment.TRAILING),
        NONE(Alignment.NONE);

        private final Alignment alignment;

        HorizontalAnchor(Alignment alignment) {
            this.alignment = alignment;
        }

        @Override
        public Alignment getAlignment() {
            return alignment;
        }

        /**
         * Same lenient lookup as the vertical anchor: unmatched names yield NONE.
         */
        public static HorizontalAnchor fromName(String nameText) {
            for (HorizontalAnchor a : values()) {
                if (a.name().equalsIgnoreCase(nameText)) {
                    return a;
                }
            }
            return NONE;
        }
    }

    private int verticalOffset;
    private VerticalAnchor verticalSide;        // LEADING = top,   TRAILING = bottom
    private int horizontalOffset;
    private HorizontalAnchor horizontalSide;    // LEADING = left,  TRAILING = right

    public EdgeAnchor(int verticalOffset, VerticalAnchor verticalSide, int horizontalOffset, HorizontalAnchor horizontalSide) {
        this.verticalOffset = verticalOffset;
        this.verticalSide = verticalSide;
        this.horizontalOffset = horizontalOffset;
        this.horizontalSide = horizontalSide;
    }

    public VerticalAnchor getVerticalSide() {
        return verticalSide;
    }

    public HorizontalAnchor getHorizontalSide() {
        return horizontalSide;
    }

    public EdgeAnchor withVerticalOffset(int voff) {
        return new EdgeAnchor(voff, verticalSide, horizontalOffset, horizontalSide);
    }

    public EdgeAnchor withVertical(int voff, VerticalAnchor edge) {
        return new EdgeAnchor(voff, edge, horizontalOffset, horizontalSide);
    }

    /**
     * Returns a new rectangle and leaves the argument unchanged. A negative offset counts back
     * from the full size, so offset -50 on width 200 keeps 150 pixels.
     */
    public Rectangle applyTo(Rectangle bounds) {
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;

        int hOff = (horizontalOffset < 0 ? w + horizontalOffset : horizontalOffset);
        switch (horizontalSide) {
            case LEFT:
                w = Math.min(w, hOff);
                break;
            // Right anchoring moves x to the far edge minus the strip: x 0, width 200 and offset
            // 50 give x 150 and width 50. An offset wider than the bounds leaves x as is.
            case RIGHT:
                // TODO: should max at 0 always?
                x += Math.max(0, w - hOff);
                w = Math.min(w, hOff);
                break;
            case NONE:
                break;
        }

        // Vertical handling mirrors the horizontal one, with TOP and BOTTOM in place of LEFT and
        // RIGHT.
        int vOff = (verticalOffset < 0 ? h + verticalOffset : verticalOffset);
        switch (verticalSide) {
            case TOP:
                h = Math.min(h, vOff);
                break;
            case BOTTOM:
                // TODO: should max at 0 always?
                y += Math.max(0, h - vOff);
                h = Math.min(h, vOff);
                break;
            case NONE:
                break;
        }
        return new Rectangle(x, y, w, h);
    }
}
