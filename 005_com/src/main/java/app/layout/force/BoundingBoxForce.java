/*
 * Keeps nodes inside a rectangle in two ways. computeForce pushes a body back when its getY/getZ
 * position lies outside an inner box, which is the rectangle shrunk by the stiffness margin on
 * each side. onLayout shifts the node positions so the graph origin lands on the box center. Every
 * bounds setter recomputes centerX and centerY, so the center always matches x, y, width and
 * height. The four corner regions share one mirrored computation in cornerCorrection, and
 * computeForce flips signs back for three of them.
 */
package app.layout.force;

import app.graph.Node2;
import app.graph.NodeCursor;

/**
 * <p>Computes forces for the nodes so that they are forced to stay within the prescribed rectangular bounds.</p>
 */
public class BoundingBoxForce implements Layouter, Modifier2 {
    /**
     * Fraction of stiffness used as the corner radius in cornerCorrection; the default 0.5 with
     * stiffness 50 gives a radius of 25.
     */
    private double cornerRatio = 0.5d;
    /**
     * Used twice: as the margin by which the inner box is shrunk on each side, and as the divisor
     * that turns an overshoot distance into a displacement.
     */
    private double stiffness = 50.0d;
    private double width;
    private double height;
    private double x;
    private double y;
    private double centerX;
    private double centerY;


    /**
     * All bounds are still zero here, so the center is (0, 0) and computeForce leaves disp
     * untouched until a positive width and height are set.
     */
    public BoundingBoxForce() {
        this.centerX = x + width / 2.0;
        this.centerY = y + height / 2.0;
    }


    /**
     * Example: setBounds(0, 0, 200, 100) gives the center (100, 50).
     */
    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        centerX = this.x + this.width / 2.0d;
        centerY = this.y + this.height / 2.0d;
    }


    public double getStiffness() {
        return stiffness;
    }


    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }


    public double getCornerRatio() {
        return cornerRatio;
    }


    public void setCornerRatio(double cornerRatio) {
        this.cornerRatio = cornerRatio;
    }


    public double getHeight() {
        return height;
    }


    public void setHeight(double height) {
        this.height = height;
        centerY = y + height / 2.0d;
    }


    public double getWidth() {
        return width;
    }


    public void setWidth(double width) {
        this.width = width;
        centerX = x + width / 2.0d;
    }


    public double getX() {
        return x;
    }


    public void setX(double x) {
        this.x = x;
        centerX = x + width / 2.0d;
    }


    public double getY() {
        return y;
    }


    public void setY(double y) {
        this.y = y;
        centerY = y + height / 2.0d;
    }


    /**
     * Delegating to setBounds keeps the cached center in step with the given bounds.
     */
    public BoundingBoxForce(final double x, final double y, final double width, final double height, final double stiffness) {
        setBounds(x, y, width, height);
        this.stiffness = stiffness;
    }


    public Point2 computeForce(final Body b, final LayoutContext context, final Displacement disp) {
        final boolean DEBUG = Settings.debugEnabled;
        // A box with no positive extent adds no force, and disp is returned as received.
        if (width <= 0.0d || height <= 0.0d) {
            return disp;
        }
        final Point2 location = b.getLayout();
        final double topLeftFactor = stiffness;
        // Half-extent of the inner box. Example: width 200 and stiffness 50 give 50, so with
        // center 100 the free zone on the getY axis runs from 50 to 150.
        final double halfBoundsWidth = (width - 2.0d * topLeftFactor) / 2.0d;
        final double halfBoundsHeight = (height - 2.0d * topLeftFactor) / 2.0d;
        // A positive delta means the body lies below the center on that axis, and a negative one
        // means above it; the body is outside the free zone once the magnitude exceeds the
        // half-extent.
        final double deltaX = centerX - location.getY();
        final double deltaY = centerY - location.getZ();
        // Overshoot on the high side of both axes is the corner handled unmirrored; the arguments
        // are the positive distances past the inner box edges.
        if (-deltaX > halfBoundsWidth && -deltaY > halfBoundsHeight) {
            cornerCorrection(
                    location.getY() - (centerX + halfBoundsWidth),
                    location.getZ() - (centerY + halfBoundsHeight),
                    disp);
            return disp;
        }
        // Low side on the getY axis and high on the getZ axis: the first overshoot is measured
        // from the lower edge, and the returned first component is negated so the push points
        // toward higher values.
        if (deltaX > halfBoundsWidth && -deltaY > halfBoundsHeight) {
            cornerCorrection(
                    -location.getY() + (centerX - halfBoundsWidth),
                    location.getZ() - (centerY + halfBoundsHeight),
                    disp);
            disp.setOffset(-disp.getY());
            return disp;
        }
        // Low side on both axes, so both components are negated.
        if (deltaX > halfBoundsWidth && deltaY > halfBoundsHeight) {
            cornerCorrection(
                    -location.getY() + (centerX - halfBoundsWidth),
                    -location.getZ() + (centerY - halfBoundsHeight),
                    disp);
            disp.setOffset(-disp.getY());
            disp.setMinimum(-disp.getZ());
            return disp;
        }
        // High side on the getY axis and low on the getZ axis, so only the second component is
        // negated.
        if (-deltaX > halfBoundsWidth && deltaY > halfBoundsHeight) {
            cornerCorrection(
                    location.getY() - (centerX + halfBoundsWidth),
                    -location.getZ() + (centerY - halfBoundsHeight),
                    disp);
            disp.setMinimum(-disp.getZ());
            return disp;
        }
        // Inside the free zone on the getY axis the first component becomes zero and the getZ test
        // follows. Outside it, the overshoot divided by stiffness is written and the method
        // returns at once.
        if (deltaX > 0.0) {
            if (deltaX > halfBoundsWidth) {
                disp.setOffset((deltaX - halfBoundsWidth) / stiffness);
                return disp;
            }
            disp.setOffset(0.0d);
            if (!DEBUG) {
                // empty
            } else if (-deltaX > halfBoundsWidth) {
                disp.setOffset((deltaX + halfBoundsWidth) / stiffness);
                return disp;
            }
        } else {
            // Example: center 100, half-extent 50 and a body at 170 give delta -70 and the
            // component (-70 + 50) / 50 = -0.4, which pushes back toward lower values.
            if (-deltaX > halfBoundsWidth) {
                disp.setOffset((deltaX + halfBoundsWidth) / stiffness);
                return disp;
            }
            disp.setOffset(0.0d);
        }
        // The same rule on the getZ axis, written through setMinimum.
        if (deltaY > 0.0) {
            if (deltaY > halfBoundsHeight) {
                disp.setMinimum((deltaY - halfBoundsHeight) / stiffness);
                return disp;
            }
            disp.setMinimum(0.0d);
            if (!DEBUG) {
                return disp;
            }
        } else {
            if (-deltaY > halfBoundsHeight) {
                disp.setMinimum((deltaY + halfBoundsHeight) / stiffness);
                return disp;
            }
            disp.setMinimum(0.0d);
            return disp;
        }
        if (-deltaY > halfBoundsHeight) {
            disp.setMinimum((deltaY + halfBoundsHeight) / stiffness);
            return disp;
        }
        disp.setMinimum(0.0d);
        return disp;
    }


    /**
     * Takes overshoots a and b past both inner edges of a corner and writes a push with
     * non-positive components into x. With debugEnabled off, the first matching case writes and
     * returns. When one overshoot exceeds the other by at least the radius smax, only that axis is
     * pushed: a=60, b=10, smax=25 and stiffness 50 give (-1.2, 0).
     */
    private void cornerCorrection(final double a, final double b, final Displacement x) {
        final boolean DEBUG = Settings.debugEnabled;
        double dx, dy;
        dx = dy = 0.0d;
        final double smax = stiffness * cornerRatio;
        if (a - smax >= b) {
            dx = -a / stiffness;
            if (!DEBUG) {
                x.setOffset(dx);
                x.setMinimum(dy);
                return;
            }
        }
        if (b - smax >= a) {
            dy = -b / stiffness;
            if (!DEBUG) {
                x.setOffset(dx);
                x.setMinimum(dy);
                return;
            }
        }
        // When both overshoots lie within radius smax of the corner, each is pushed back by its
        // own value divided by stiffness.
        if (a < smax && b < smax && Math.sqrt(a * a + b * b) <= smax) {
            dx = -a / stiffness;
            dy = -b / stiffness;
            if (!DEBUG) {
                x.setOffset(dx);
                x.setMinimum(dy);
                return;
            }
        }
        // With debug off, reaching this line means |a - b| < smax, so the square-root argument
        // stays positive. Example: a=30, b=20, smax=25 and stiffness 50 give c ≈ 8.04, r ≈ 0.0264
        // and a push of about (-0.58, -0.32).
        final double c = (a + b) / 2.0d - Math.sqrt(smax * smax - ((a - b) * (a - b)) / 2.0) * 0.7071067811865476;
        final double r = (smax + c) / (stiffness * smax);
        dx = (c - a) * r;
        dy = (c - b) * r;
        x.setOffset(dx);
        x.setMinimum(dy);
    }


    /**
     * Translates the nodes by the offset from the graph origin to the box center; a center of
     * (100, 50) and an origin of (0, 0) move each node by (+100, +50).
     */
    public void onLayout(final LayoutContext context, final LayoutGraph graph) {
        final boolean DEBUG = Settings.debugEnabled;
        // move everything so that it matches the same center
        final double ddx = centerX - graph.getOriginX();
        final double ddy = centerY - graph.getOriginY();
        final NodeCursor cursor = graph.getGraph().nodeCursor();
        while (cursor.valid()) {
            final Node2 node = cursor.current();
            final LayoutGraph.NodePosition data = graph.getPosition(node);
            data.setX(data.getX() + ddx);
            data.setY(data.getY() + ddy);
            cursor.next();
            if (DEBUG) {
                break;
            }
        }
    }
}
