/*
 * Collects the drawing wrappers, animations, animation hooks and progress-driven values that graph
 * views use for visual effects, all as nested types of a class that cannot be instantiated. Each
 * animation follows the same call order: initAnimation reads the start state and registers layers,
 * overlays or drawables with a DirtyRegionTracker, calcFrame maps a progress level (treated as
 * running from 0 to 1) onto nodes, edges, views or drawables, and disposeAnimation removes those
 * registrations. Drawable effects wrap a Renderable, often a cached image made by renderToImage,
 * in a TransformDrawable. Each frame, that drawable's alpha, rotation, shear and scale are copied
 * from Scalar and PointSource values driven through a Progressive. An AnimationHook runs before
 * and after an AbstractAnimation; when none is given, onStart and onEnd run instead.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.animation.Animation;
import com.welneria.obf.diagram.geom.AxisTarget;
import com.welneria.obf.diagram.geom.MutablePoint;
import com.welneria.obf.diagram.geom.PointSource;
import com.welneria.obf.diagram.geom.Points;
import com.welneria.obf.diagram.geom.Progressive;
import com.welneria.obf.diagram.geom.ProgressiveScalar;
import com.welneria.obf.diagram.geom.Scalar;
import com.welneria.obf.diagram.graph.EdgeCursor;
import com.welneria.obf.diagram.graph.Node;
import com.welneria.obf.diagram.util.Geometry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helpers, drawables and animations for visual effects in graph views.
 */
final class Effects {
    /* section: constants */

    static final AxisTarget NO_OP_AXIS = new AxisTarget () {
            // Both setters discard their value; PathAnimation passes this target as the direction
            // sink, so the directions computed by PathAnimationBase go nowhere.
            public void setX (double value) {
            }
            public void setY (double value) {
            }
        };
    
    /**
     * Factor applied to image sizes in createScreenImage and to the graphics scale in
     * renderToImage, and used as the side length of PathAnimation's helper nodes; at 1 neither the
     * size nor the scale changes.
     */
    static final double UNIT = 1;

    /* section: constructors */

    private Effects () {
    }

    /* section: Graph manipulation */

    /**
     * registers the edges of a node with the tracker
     */
    private static void commitNodes (NodeRealizer root, DirtyRegionTracker callback) {
        boolean z = NodeRealizer.LOOP_GUARD;
        // Adds the realizer of each edge at the owner node as an overlay, so the tracker repaints
        // attached edges while the node changes; rollbackNodes removes the same set and must run
        // before the node's layer is removed.
        GraphView view = root.getView ();
        EdgeCursor edges = root.getOwner ().edges ();
        while (edges.ok ()) {
            callback.addOverlay (view.getEdgeRealizer (edges.edge ()));
            edges.next ();
if (z) {
	break;
}
        }
    }

    /**
     * unregisters the edges of a node from the tracker
     */
    private static void rollbackNodes (NodeRealizer root, DirtyRegionTracker callback) {
        boolean z = NodeRealizer.LOOP_GUARD;
        // Mirror of commitNodes: walks the same edge cursor and removes each edge realizer that
        // commitNodes added as an overlay.
        GraphView view = root.getView ();
        EdgeCursor edges = root.getOwner ().edges ();
        while (edges.ok ()) {
            callback.removeOverlay (view.getEdgeRealizer (edges.edge ()));
            edges.next ();
if (z) {
	break;
}
        }
    }

    /* section: rendering */

    /**
     * creates a screen-compatible image for rendering graphics
     */
    static BufferedImage createScreenImage (Rectangle bounds) {
        // Scales the caller's rectangle in place, so the bounds object passed in keeps the scaled
        // size afterwards; with UNIT at 1 nothing changes.
        bounds.width *= UNIT;
        bounds.height *= UNIT;
        // The TRANSLUCENT transparency gives the image an alpha channel, so pixels the drawable
        // never paints stay fully transparent when the image is drawn over the view.
        return GraphicsEnvironment.getLocalGraphicsEnvironment ().getDefaultScreenDevice ().getDefaultConfiguration ().createCompatibleImage (bounds.width, bounds.height, BufferedImage.TRANSLUCENT);
    }

    /**
     * renders the specified drawable to a screen-compatible image
     */
    static BufferedImage renderToImage (Renderable drawable, Rectangle bounds, GraphComponent source) {
        BufferedImage image = createScreenImage (bounds);
        Graphics2D g = image.createGraphics ();
        try {
            if (source != null) {
                if (source.isCaching ()) {
                    g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                // Copies the component's own hints onto the image graphics, so the cached picture
                // is rendered the way the component renders itself.
                g.setRenderingHints (source.getRenderingHints ());
                if (NodeRealizer.LOOP_GUARD) {
                    g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
            }
            else {
                // Without a component there are no hints to copy, so text and shape antialiasing
                // are switched on directly.
                g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // Translating by the negated corner maps the top-left of the bounds to image pixel
            // (0,0); with bounds at (40,30), a point the drawable paints at (45,32) lands on pixel
            // (5,2).
            g.scale (UNIT, UNIT);
            g.translate (-bounds.x, -bounds.y);
            drawable.draw (g);
        }
        finally {
            // Disposing in finally releases the graphics context even when the drawable's draw
            // call throws.
            g.dispose ();
        }
        return image;
    }

    /**
     * creates a transparent image for the specified drawable
     */
    static ImageDrawable createImageDrawable (Renderable input, Rectangle bounds) {
        // The image is left blank; BlurFadeAnimation fills it on every frame with a filtered copy
        // of a separately rendered image.
        BufferedImage image = createScreenImage (bounds);
        return new ImageDrawable (input, image, bounds);
    }

    /**
     * creates a transparent image for the specified drawable
     * and draws the drawable into it
     */
    static ImageDrawable createRenderedDrawable (Renderable input, Rectangle bounds, GraphComponent source) {
        // Renders the drawable once, so the returned ImageDrawable shows a snapshot and does not
        // follow later changes to the drawable's look.
        return new ImageDrawable (input, renderToImage (input, bounds, source), bounds);
    }

    /**
     * obtains a dynamic drawable from a basic drawable
     */
    static Renderable asDrawable (final Drawable input) {
        // A Drawable that is already Renderable is returned as is, so no second wrapper is layered
        // around it.
        if (input instanceof Renderable) {
            return (Renderable) input;
        }
        else {
            // The wrapper uses draw for both passes, so drawOver paints the plain content a second
            // time instead of any handles.
            return new Renderable () {
                    public void drawOver (Graphics2D g) {
                        input.draw (g);
                    }
                    public void draw (Graphics2D g) {
                        input.draw (g);
                    }
                    public Rectangle getBounds () {
                        return input.getBounds ();
                    }
                };
        }
    }

    /**
     * precomputed gaussian blur kernels of increasing strength
     */
    static final class BlurKernels {
        /**
         * Ten blur levels of increasing strength; index 0 of each pair filters along rows with a
         * size-by-1 kernel and index 1 along columns with a 1-by-size kernel.
         */
        static ConvolveOp[][] horizontalKernels;
        /**
         * Full size-by-size kernels for the same ten levels; filtering with the row and column
         * pair of a level approximates the matching square kernel at lower cost.
         */
        static ConvolveOp[] squareKernels;
        
        static {
            // Level i uses kernel width sizes[i] and standard deviation smoothness[i], so level 0
            // is a 5-tap kernel with sigma 0.5 and level 9 a 15-tap kernel with sigma 4.
            int[] sizes = new int[] { 5, 7, 9, 9, 11, 11, 13, 13, 15, 15 };
            double[] smoothness = new double[] { .5, 1.0, 1.5, 2.0, 2.33, 2.66, 3.0, 3.33, 3.66, 4.0 };
            BlurKernels.horizontalKernels = new ConvolveOp[10][2];
            BlurKernels.squareKernels = new ConvolveOp[10];
            // The loop bound comes from horizontalKernels.length, so the sizes and smoothness
            // arrays must hold at least as many entries as there are levels.
            for (int i = 0; i < BlurKernels.horizontalKernels.length; ++i) {
                BlurKernels.horizontalKernels[i][0] = new ConvolveOp (new Kernel (sizes[i], 1, kernel1D (smoothness[i], sizes[i])));
                BlurKernels.horizontalKernels[i][1] = new ConvolveOp (new Kernel (1, sizes[i], kernel1D (smoothness[i], sizes[i])));
                BlurKernels.squareKernels[i] = new ConvolveOp (new Kernel (sizes[i], sizes[i], kernel2D (smoothness[i], sizes[i])));
            }
        }

        /* section: helpers */

        static double gaussian1D (double a, double x) {
            double b = 1 / (Math.sqrt (2 * Math.PI) * a);
            double sum = 0;
            // Samples the normal density at steps of 0.1 from x - 0.5 to about x + 0.5, which
            // averages it over the pixel centred on x; the loop bound of x + 0.6 keeps the last
            // sample despite floating-point drift in u.
            for (double u = x - .5; u < x + .6; u += .1) {
                sum += b * Math.pow (Math.E, -u * u / (2 * a * a));
            }
            // Dividing by 11 turns the sum of the eleven samples into a mean; the constant factor
            // b cancels later when kernel1D normalises the taps.
            return sum / 11;
        }

        static double gaussian2D (double p, double x, double y) {
            // Same pixel averaging as gaussian1D, but over an 11-by-11 grid of samples of the
            // two-dimensional density, hence the division by 121.
            double q = 1 / (2 * Math.PI * p * p);
            double sum = 0;
            for (double v = y - .5; v < y + .6; v += .1) {
                for (double u = x - .5; u < x + .6; u += .1) {
                    sum += q * Math.pow (Math.E, -(u * u + v * v) / (2 * p * p));
                }
            }
            return sum / 121;
        }

        static float[] kernel1D (double smoothness, int size) {
            float[] coeffs = new float[size];
            float sum = 0;
            for (int i = 0; i < size; ++i) {
                // Tap i is sampled at offset i - size/2, so for size 5 the offsets run -2.5, -1.5,
                // -0.5, 0.5, 1.5.
                sum += coeffs[i] = (float)gaussian1D (smoothness, i - size*.5);
            }
            for (int i = 0; i < coeffs.length; ++i) {
                // Dividing each tap by the sum makes the taps add up to 1, so filtering keeps the
                // overall brightness of the image.
                coeffs[i] /= sum;
            }
            return coeffs;
        }
    
        static float[] kernel2D (double smoothness, int size) {
            float[] coeffs = new float[size*size];
            float sum = 0;
            for (int y = 0; y < size; ++y) {
                for (int x = 0; x < size; ++x) {
                    // Coefficients are stored row by row at x + y*size, which is the order
                    // java.awt.image.Kernel expects for its data array.
                    sum += coeffs[x+y*size] = (float)gaussian2D (smoothness, x - size*.5, y - size*.5);
                }
            }
            for (int i = 0; i < coeffs.length; ++i) {
                coeffs[i] /= sum;
            }
            return coeffs;
        }
    }

    /**
     * draws a drawable rotated around a movable center
     */
    static final class RotatedDrawable implements Renderable {
        /**
         * Bound used by computeAngle to fold angles into a half turn.
         */
        private static final double HALF_PI = .5 * Math.PI;

        /* section: variables */

        private final Rectangle bounds;
        private final Renderable inner;
        private final boolean normalizeAngle;
        /**
         * Point the drawable is rotated around and drawn centred on; it starts at the centre of
         * the inner bounds and can be moved through getCenter.
         */
        private MutablePoint center;
        /**
         * Vector whose direction gives the rotation angle; it starts at zero, where atan2(0, 0)
         * yields 0, so the drawable is initially unrotated.
         */
        private MutablePoint origin;

        /* section: constructors */

        RotatedDrawable (Renderable inner, boolean normalizeAngle) {
            this.inner = inner;
            this.normalizeAngle = normalizeAngle;
            Rectangle bounds = inner.getBounds ();
            this.center = Points.of (bounds.getCenterX (), bounds.getCenterY ());
            this.origin = Points.zero ();
            // Copied so that getBounds can overwrite this rectangle on each call without touching
            // the inner drawable's bounds.
            this.bounds = new Rectangle (bounds);
        }

        /* section: Renderable */

        public Rectangle getBounds () {
            // Builds a box of the inner size, rounded up to whole units and centred on the current
            // center, rotates it about that center, and hands the reused bounds field to
            // Geometry.transformBounds as the result, so callers get the same rectangle object on
            // every call.
            Rectangle ordinary = inner.getBounds ();
            double width = Math.ceil (ordinary.getWidth ());
            double height = Math.ceil (ordinary.getHeight ()); 
            double x = center.getX ();
            double y = center.getY ();
            AffineTransform matrix = new AffineTransform ();
            matrix.translate (x, y);
            matrix.rotate (computeAngle ());
            matrix.translate (-x, -y);
            Geometry.transformBounds (x - width*.5, y - height*.5, width, height, matrix, bounds);
            return bounds;
        }

        public void draw (Graphics2D g) {
            drawRotated (g, false);
        }

        public void drawOver (Graphics2D g) {
            drawRotated (g, true);
        }

        private void drawRotated (Graphics2D g, boolean showHandles) {
            // The current transform is saved so it can be put back at the end, leaving the
            // caller's graphics unrotated.
            AffineTransform transform = g.getTransform ();
            Rectangle bounds = inner.getBounds ();
            g.translate (center.getX (), center.getY ());
            g.rotate (computeAngle ());
            // Shifts the inner drawable's own centre to the origin so that, after the rotation, it
            // lands on center; inner bounds (10,20,40,30) have centre (30,35), which ends up
            // exactly at center.
            g.translate (-bounds.x - bounds.getWidth ()*.5, -bounds.y - bounds.getHeight ()*.5);
            if (showHandles) {
                inner.drawOver (g);
if (NodeRealizer.LOOP_GUARD) {
                inner.draw (g);
}
            }
            else {
                inner.draw (g);
            }
            g.setTransform (transform);
        }

        /* section: helpers */

        AxisTarget getCenter () {
            return center;
        }

        AxisTarget getOrigin () {
            return origin;
        }
        
        /**
         * angle of the origin vector, folded into [-pi/2, pi/2] if normalizing
         */
        private double computeAngle () {
            // atan2 yields angles in (-pi, pi], measured from the positive x axis to the origin
            // vector.
            double angle = Math.atan2 (origin.getY (), origin.getX ());
            if (!normalizeAngle) {
                return angle;
            }
            else {
                // With normalizing on, an angle outside a quarter turn either way is shifted by a
                // half turn, so 3pi/4 becomes -pi/4 and -3pi/4 becomes pi/4, and the drawable is
                // never turned more than pi/2 either way.
                if (angle < -HALF_PI) {
                    angle += Math.PI;
if (!NodeRealizer.LOOP_GUARD) {
                    return angle;
}
                }
                if (angle > HALF_PI) {
                    angle -= Math.PI;
                }
                return angle;
            }
        }
    }

    /**
     * draws a text component
     */
    static final class ViewDrawable implements Renderable {
        /* section: variables */

        private final TextComponent view;
        private final Rectangle bounds;

        /* section: constructors */

        ViewDrawable (TextComponent view) {
            this.view = view;
            this.bounds = new Rectangle ();
        }

        /* section: Renderable */

        public void drawOver (Graphics2D g) {
        }

        public void draw (Graphics2D g) {
            boolean flag = view.isSelected ();
            view.setEnabled (true);
            view.paint (g);
            view.setEnabled (flag);
        }

        public Rectangle getBounds () {
            // Width and height are set to -1 before the component fills the reused rectangle, so
            // if it leaves them untouched the result stays an empty rectangle.
            bounds.width = -1;
            bounds.height = -1;
            view.getBounds (bounds);
            return bounds;
        }
    }

    /**
     * draws an edge, even while it is hidden
     */
    static final class ShapeDrawable implements Renderable {
        /* section: variables */

        private final AbstractEdge edge;
        private final Rectangle bounds;

        /* section: constructors */

        ShapeDrawable (AbstractEdge input) {
            edge = input;
            bounds = new Rectangle ();
        }

        /* section: Renderable */

        public void drawOver (Graphics2D g) {
            // Forces the edge visible only while its selection is painted and then restores the
            // saved flag, so a hidden edge can still be shown by an effect.
            boolean flag = edge.isVisible ();
            edge.setVisible (true);
            edge.paintSelection (g);
            edge.setVisible (flag);
        }

        /**
         * Same save, force and restore of the visible flag as drawOver, around the ordinary paint.
         */
        public void draw (Graphics2D g) {
            boolean flag = edge.isVisible ();
            edge.setVisible (true);
            edge.paint (g);
            edge.setVisible (flag);
        }

        public Rectangle getBounds () {
            // Negative size marks the reused rectangle as empty in case computeBounds does not
            // write into it.
            bounds.width = -1;
            bounds.height = -1;
            edge.computeBounds (bounds);
            return bounds;
        }
    }

    /**
     * draws a normally hidden object
     */
    static final class ObjectDrawable implements Renderable {
        /* section: variables */

        private final NodeRealizer target;
        private final Rectangle bounds;

        /* section: constructors */

        ObjectDrawable (NodeRealizer target) {
            this.target = target;
            this.bounds = new Rectangle ();
        }

        /* section: Renderable */

        public void drawOver (Graphics2D g) {
            // Sets the lock flag only while the handles are painted and puts the saved value back
            // afterwards, so the realizer's own state is unchanged after drawing.
            boolean lockHandles = target.isLocked ();
            target.setLocked (true);
            target.paintHandles (g);
            target.setLocked (lockHandles);
        }

        public void draw (Graphics2D g) {
            boolean lockHandles = target.isLocked ();
            target.setLocked (true);
            target.paintLabel (g);
            target.setLocked (lockHandles);
        }

        public Rectangle getBounds () {
            // Negative size marks the reused rectangle as empty before getBoundsInto fills it.
            bounds.width = -1;
            bounds.height = -1;
            target.getBoundsInto (bounds);
            return bounds;
        }
    }

    /**
     * moves a point along a flattened path and reports its position and direction
     */
    static class PathAnimationBase extends AbstractAnimation {
        /* section: variables */

        int segmentIndex;
        /**
         * Path given to the constructor; PathAnimation's getPath overwrites it with the edge's
         * current path.
         */
        GeneralPath pathCache;
        /**
         * When set, points are collected in reverse, so the motion runs from the end of the path
         * to its start.
         */
        final boolean reversed;
        /**
         * Receives the interpolated location on every frame.
         */
        final AxisTarget position;
        /**
         * Receives the unit direction of the current segment, or an average of two neighbouring
         * directions at a vertex.
         */
        final AxisTarget direction;
        /**
         * Scratch buffer for PathIterator.currentSegment; because the path is flattened, only the
         * first two entries receive a point.
         */
        final double[] coords;
        /**
         * Flattened vertices in travel order; null when the path was empty or after disposal,
         * which makes calcFrame do nothing.
         */
        PointSource[] points;
        /**
         * Unit direction from each point to the next, so it holds one entry fewer than points, or
         * a single zero vector when there is only one point.
         */
        PointSource[] tangents;
        /**
         * Fraction of the total path length reached at each point, running from 0 at the first
         * point to exactly 1 at the last.
         */
        double[] lengths;

        /* section: constructors */

        PathAnimationBase (GeneralPath path, boolean reversed, AxisTarget position, AxisTarget direction, AnimationHook hook, long duration) {
            super (hook, duration);
            this.pathCache = path;
            this.reversed = reversed;
            this.position = position;
            this.direction = direction;
            this.coords = new double[6];
        }

        /* section: Animation */

        public void initAnimation () {
            boolean z = NodeRealizer.LOOP_GUARD;
            // Read through getPath so that subclasses can supply a fresh path at start time.
            GeneralPath path = getPath ();
            // An empty path has no current point; then points is cleared and the base
            // initAnimation is never called, so neither the hook nor onStart runs.
            if (path != null && path.getCurrentPoint () != null) {
                segmentIndex = 0;
                double totalLength = 0;
                double runningLength = 0;
                PointSource point = null;
                PointSource subpathStart = null;
                List list = new ArrayList<> ();
                // A flatness of 0.5 makes the iterator return only MOVETO, LINETO and CLOSE, with
                // each end point in coords[0] and coords[1].
                PathIterator itr = path.getPathIterator (null, .5);
                int status;
                while (true) {
                    if (!itr.isDone ()) {
                        int segment = itr.currentSegment (coords);
                        // Status is 1 only for the first point, which has no predecessor and so
                        // adds no length.
                        status = list.isEmpty () ? 1 : 0;
                        if (z) {
                            break;
                        }
                        if (status == 0) {
                            // Adds the distance from the previous point; a MOVETO to a later
                            // subpath is measured too, so the gap between subpaths is travelled
                            // like any other segment.
                            totalLength += hypot (coords[0] - point.getX (), coords[1] - point.getY ());
                        }
                        // Forward paths append each point; reversed paths insert it at the front,
                        // so the list always ends up in travel order.
                        if (!reversed) {
                            list.add (point = Points.fromCoords (coords));
if (z) {
                            list.add (0, point = Points.fromCoords (coords));
}
                        }
                        else {
                            list.add (0, point = Points.fromCoords (coords));
                        }
                        segments: {
                            // The subpath start is remembered so that a later CLOSE can return to
                            // it.
                            if (PathIterator.SEG_MOVETO == segment) {
                                subpathStart = point;
                                if (!z) {
                                    break segments;
                                }
                            }
                            // CLOSE counts the way back to the subpath start, adds that start as a
                            // point, and continues measuring from it.
                            if (PathIterator.SEG_CLOSE == segment) {
                                totalLength += distance (subpathStart, point);
                                if (!reversed) {
                                    list.add (subpathStart);
if (z) {
                                    list.add (0, subpathStart);
}
                                }
                                else {
                                    list.add (0, subpathStart);
                                }
                                point = subpathStart;
                            }
                        }
                        itr.next ();
                        if (!z) {
                            continue;
                        }
                    }
                    // One length fraction per point; the first is 0 because no distance has been
                    // travelled yet.
                    this.lengths = new double[list.size ()];
                    this.lengths[0] = 0;
                    this.points = (PointSource[])list.toArray (new PointSource[list.size ()]);
                    status = this.points.length;
                    break;
                }
                // With two or more points there is one tangent per segment; a single point gets
                // one zero tangent, so calcFrame can still read tangents[0].
                if (status > 1) {
                    this.tangents = new PointSource[this.points.length - 1];
if (z) {
                    this.tangents = new PointSource[1];
                    this.tangents[0] = Points.of (0, 0);
}
                }
                else {
                    this.tangents = new PointSource[1];
                    this.tangents[0] = Points.of (0, 0);
                }
                int i = 1;
                int sign;
                while (true) {
                    if (i < points.length) {
                        // Example: points (0,0), (3,4) and (3,10) give segments of length 5 and 6,
                        // a total of 11, fractions 0, 5/11 and 1, and tangents (0.6,0.8) and
                        // (0,1).
                        MutablePoint vector = difference (points[i], points[i - 1]);
                        double result = lengthOf (vector);
                        runningLength += result;
                        this.lengths[i] = runningLength / totalLength;
                        double fraction = lengths[i];
                        sign = 0.0 > fraction ? 1 : 0.0 == fraction ? 0 : -1;
                        if (z) {
                            break;
                        }
                        // Keeps each fraction within 0 to 1 despite rounding in the running sum.
                        clamp: {
                            if (sign > 0) {
                                this.lengths[i] = 0;
                                if (!z) {
                                    break clamp;
                                }
                            }
                            if (1 < lengths[i]) {
                                this.lengths[i] = 1;
                            }
                        }
                        // A zero-length segment keeps its zero difference vector as its tangent
                        // instead of being divided by zero.
                        if (0 < result) {
                            vector.setX (vector.getX () / result);
                            vector.setY (vector.getY () / result);
                        }
                        tangents[i - 1] = vector;
                        i++;
                        if (!z) {
                            continue;
                        }
                    }
                    // Forcing the last fraction to exactly 1 means that any level below 1 stops
                    // the segment search in calcFrame inside the array.
                    this.lengths[lengths.length - 1] = 1;
                    sign = points.length;
                    break;
                }
                // Puts the target at the start of the path before the first frame, and points the
                // direction along the first segment, whose vector is not normalised here.
                if (sign > 0) {
                    position.setX (points[0].getX ());
                    position.setY (points[0].getY ());
                    if (points.length == 1) {
                        direction.setX (0);
                        direction.setY (0);
if (z) {
                        direction.setX (points[1].getX () - points[0].getX ());
                        direction.setY (points[1].getY () - points[0].getY ());
}
                    }
                    else {
                        direction.setX (points[1].getX () - points[0].getX ());
                        direction.setY (points[1].getY () - points[0].getY ());
                    }
                }
                // The base setup runs last, so the hook or onStart sees a path that is already
                // measured.
                super.initAnimation ();
                return;
            }
            // Reached only for an empty path; the cleared points make calcFrame and disposal skip
            // their path work.
            this.points = null;
        }

        public void disposeAnimation () {
            this.points = null;
            super.disposeAnimation ();
        }

        public void calcFrame (double level) {
            boolean z = NodeRealizer.LOOP_GUARD;
            // Nothing to move when initAnimation found an empty path or the animation was
            // disposed.
            if (points == null) {
                return;
            }
            // A single point pins the target there with no direction.
            if (points.length == 1) {
                position.setX (points[0].getX ());
                position.setY (points[0].getY ());
                direction.setX (0);
                direction.setY (0);
if (!z) {
                return;
}
            }

            // Levels strictly between 0 and 1 are interpolated along the segment they fall in; the
            // ends are handled further down.
            if (0 < level && 1 > level) {
                // Advances to the segment whose end fraction is at least the level; with fractions
                // 0, 5/11 and 1, a level of 0.3 stays in segment 0 and 0.7 moves to segment 1.
                while (level > lengths[1 + this.segmentIndex]) {
                    ++this.segmentIndex;
if (z) {
                    return;
}
if (z) {
                    break;
}
                }
                // Position of the level within the current segment: 0.7 in segment 1 gives (0.7 -
                // 0.4545)/0.5455, about 0.45, and so the point (3, 6.7) on the example path.
                double interpolated = (level - lengths[this.segmentIndex])/(lengths[this.segmentIndex + 1] - lengths[this.segmentIndex]);
                clamp: {
                    if (0 > interpolated) {
                        interpolated = 0;
                        if (!z) {
                            break clamp;
                        }
                    }
                    if (interpolated > 1) {
                        interpolated = 1;
                    }
                }
                // Linear mix of the segment's end points; at 0.3 in segment 0 the weight is
                // 0.3/0.4545, about 0.66, giving (1.98, 2.64).
                double fraction = 1.0 - interpolated;
                position.setX (fraction*points[this.segmentIndex].getX () + interpolated*points[this.segmentIndex + 1].getX ());
                position.setY (fraction*points[this.segmentIndex].getY () + interpolated*points[this.segmentIndex + 1].getY ());
                // Strictly inside a segment, the direction is that segment's tangent.
                if (0 < interpolated && 1 > interpolated) {
                    direction.setX (tangents[this.segmentIndex].getX ());
                    direction.setY (tangents[this.segmentIndex].getY ());
if (!z) {
                    return;
}
                }
                // Exactly on a segment's start vertex, the direction averages this segment and the
                // one before; the averaged vector is not renormalised, so it is shorter at a bend
                // and zero where the path turns straight back.
                if (0 == interpolated) {
                    if (0 < this.segmentIndex) {
                        PointSource midpoint = midpoint (tangents[this.segmentIndex], tangents[this.segmentIndex - 1]);
                        direction.setX (midpoint.getX ());
                        direction.setY (midpoint.getY ());
if (!z) {
                        return;
}
                    }
                    direction.setX (tangents[0].getX ());
                    direction.setY (tangents[0].getY ());
if (!z) {
                    return;
}
                }
                // Any remaining value is exactly 1, meaning the level sits on the segment's end
                // vertex.
                if (1 != interpolated) {
                    return;
                }
                // On an end vertex with a following segment, the direction averages both tangents;
                // after the last segment the last tangent is used.
                if (tangents.length > this.segmentIndex + 1) {
                    PointSource midpoint = midpoint (tangents[this.segmentIndex + 1], tangents[this.segmentIndex]);
                    direction.setX (midpoint.getX ());
                    direction.setY (midpoint.getY ());
if (!z) {
                    return;
}
                }
                direction.setX (tangents[tangents.length - 1].getX ());
                direction.setY (tangents[tangents.length - 1].getY ());
if (!z) {
                return;
}
            }
            // Levels at or below 0 show the start of the path with the first tangent.
            if (0 >= level) {
                position.setX (points[0].getX ());
                position.setY (points[0].getY ());
                direction.setX (tangents[0].getX ());
                direction.setY (tangents[0].getY ());
if (!z) {
                return;
}
            }
            // Levels at or above 1 show the end of the path with the last tangent.
            if (1 <= level) {
                position.setX (points[points.length - 1].getX ());
                position.setY (points[points.length - 1].getY ());
                direction.setX (tangents[tangents.length - 1].getX ());
                direction.setY (tangents[tangents.length - 1].getY ());
            }
        }

        /* section: helpers */

        protected GeneralPath getPath () {
            // Returns the constructor's path; PathAnimation overrides this to read the edge's
            // current path.
            return pathCache;
        }

        /**
         * Component-wise average of two vectors; calcFrame uses it to blend neighbouring tangents
         * at a vertex.
         */
        private static MutablePoint midpoint (PointSource a, PointSource b) {
            return Points.of ((a.getX () + b.getX ())*.5, (a.getY () + b.getY ())*.5);
        }

        private static MutablePoint difference (PointSource a, PointSource b) {
            return Points.of (a.getX () - b.getX (), a.getY () - b.getY ());
        }

        private static double lengthOf (PointSource vector) {
            return hypot (vector.getX (), vector.getY ());
        }

        private static double hypot (double x, double y) {
            return Math.sqrt (x * x + y * y);
        }

        private static double distance (PointSource a, PointSource b) {
            return hypot (a.getX () - b.getX (), a.getY () - b.getY ());
        }
    }

    /**
     * animates the zoom level of a view on a logarithmic scale
     */
    static final class ScaleAnimation extends AbstractAnimation {
        
        /* section: variables */

        private static final double LOG2 = Math.log (2);

        private final GraphComponent view;
        private final double endValue;
        private final DirtyRegionTracker callback;
        /**
         * Base-2 exponent of the target zoom; the value must be positive for it to be finite.
         */
        private final double endExponent;
        /**
         * Read once at construction and again in initAnimation, so the start zoom is the one the
         * view has when the animation actually starts.
         */
        private double startValue;
        private double startExponent;

        /* section: constructors */

        public ScaleAnimation (GraphComponent view, double value, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.view = view;
            this.endValue = value;
            this.callback = callback;
            // Example: a target zoom of 4 gives an end exponent of 2.
            this.endExponent = Math.log (value)/LOG2;
            this.startValue = view.getZoom ();
        }

        /* section: Animation */

        public void initAnimation () {
            // Refreshed here so that changes to the zoom between construction and start are picked
            // up.
            this.startValue = view.getZoom ();
            this.startExponent = Math.log (startValue)/LOG2;
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            zoom: {
                if (factor < 1) {
                    // Interpolating the exponent makes the zoom change by equal ratios per step:
                    // from 1 to 4 the exponents are 0 and 2, so factor 0.5 gives 2 rather than the
                    // linear 2.5.
                    view.setZoom (Math.pow (2, (1 - factor)*startExponent + factor*endExponent));
                    if (!NodeRealizer.LOOP_GUARD) {
                        break zoom;
                    }
                }
                if (factor == 1) {
                    // At the end the exact target is set, avoiding rounding from pow; factors
                    // above 1 leave the zoom unchanged.
                    view.setZoom (endValue);
                }
            }
            if (callback != null) {
                // Clears the tracker's dirty bounds after every zoom step, since a zoom change
                // alters the whole visible area.
                callback.resetDirtyBounds ();
            }
        }

        /**
         * Runs from disposeAnimation only when no hook was given, and then sets the zoom back to
         * the value read at start.
         */
        void onEnd () {
            view.setZoom (startValue);
        }
    }

    /**
     * base class for animations of the size of a node
     */
    private static abstract class TranslateAnimationBase extends AbstractAnimation {
        /* section: variables */

        final NodeRealizer target;
        /**
         * Interpreted by the subclasses: an absolute width and height, or multipliers of the start
         * size.
         */
        final PointSource destination;
        /**
         * Captured in the constructor and read again in initAnimation; the interpolation and onEnd
         * both use these values.
         */
        double startWidth;
        double startHeight;
        private final DirtyRegionTracker callback;

        /* section: constructors */

        TranslateAnimationBase (NodeRealizer target, PointSource destination, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.target = target;
            this.destination = destination;
            this.callback = callback;
            startWidth = target.getWidth ();
            startHeight = target.getHeight ();
        }

        /* section: Animation */

        public void initAnimation () {
            // The hook runs before the size is read, so a hook that resizes the node determines
            // the start size.
            super.initAnimation ();
            startWidth = target.getWidth ();
            startHeight = target.getHeight ();
            if (callback != null) {
                // Registers the node as a layer and its attached edges as overlays, so both are
                // repainted while the size changes.
                callback.addLayer (target);
                commitNodes (target, callback);
            }
        }

        public void disposeAnimation () {
            if (callback != null) {
                // Removes the edge overlays before the node layer, the reverse of the order used
                // in initAnimation.
                rollbackNodes (target, callback);
                callback.removeLayer (target);
            }
            super.disposeAnimation ();
        }

        /**
         * Runs only when no hook was given, and restores the size read at start.
         */
        void onEnd () {
            target.setSize (startWidth, startHeight);
        }
    }

    /**
     * breaks a drawable into particles that fly apart or together
     */
    static final class ParticleAnimation extends AbstractAnimation {
        /* section: variables */

        private final Renderable drawable;
        /**
         * View whose figure list shows the particles while the animation runs.
         */
        private final GraphView queue;
        private final boolean reverse;
        private final DirtyRegionTracker callback;
        private final GraphComponent view;
        /**
         * Created in initAnimation and cleared in disposeAnimation, so calcFrame must only be
         * called between the two.
         */
        private Particles particles;
        
        /* section: constructors */

        public ParticleAnimation (Renderable drawable, GraphView queue, boolean reverse, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            super (hook, duration);
            this.drawable = drawable;
            this.queue = queue;
            this.reverse = reverse;
            this.callback = callback;
            this.view = view;
        }

        /* section: Animation */

        public void initAnimation () {
            // The drawable's bounds grow by 10 on every side so that the rendered image has room
            // around the content.
            Rectangle bounds = new Rectangle (drawable.getBounds ());
            bounds.grow (10, 10);
            // The tile count per side is min(16, max(round(w/4), round(h/4))): a 40x20 drawable
            // grows to 60x40 and gives 15, while a 100x60 drawable grows to 120x80 and is capped
            // at 16.
            particles = Particles.create (createRenderedDrawable (drawable, bounds, view), bounds, Math.min (16, Math.max ((int)Math.rint (bounds.getWidth ()/4), (int)Math.rint (bounds.getHeight ()/4))), reverse);
            // The particles are added to the view first, and the tracker is told about them only
            // after that.
            queue.addFigure (particles);
            if (callback != null) {
                callback.addDrawable (particles);
            }
            super.initAnimation ();
        }

        public void calcFrame (double level) {
            // Only stores the level; the particles' draw and getBounds compute positions from it
            // on demand.
            particles.setProgress (level);
        }

        public void disposeAnimation () {
            // Unregisters and removes the particles in the reverse order of initAnimation, then
            // drops them.
            if (callback != null) {
                callback.removeDrawable (particles);
            }
            queue.removeFigure (particles);
            particles = null;
            super.disposeAnimation ();
        }

        /**
         * tiles of an image, each with an offset, a velocity and a fade threshold
         */
        static final class Particles implements Drawable {
            /* section: constants */

            private static final int OFFSET_X = 0;
            private static final int OFFSET_Y = 1;
            private static final int VELOCITY_X = 2;
            private static final int VELOCITY_Y = 3;
            private static final int FADE = 4;
            
            /**
             * One shared generator, so every run scatters the tiles differently.
             */
            private static final Random RANDOM = new Random ();

            /* section: variables */

            private final Rectangle bounds;
            private final BufferedImage[] images;
            private final double[][] vectors;
            private final boolean reverse;
            /**
             * Set by ParticleAnimation on each frame; draw and getBounds read it.
             */
            private double progress;

            /* section: constructors */

            Particles (Rectangle bounds, BufferedImage[] images, double[][] vectors, boolean reverse) {
                this.bounds = bounds;
                this.images = images;
                this.vectors = vectors;
                this.reverse = reverse;
                this.progress = 0;
            }

            public double getProgress () {
                return this.progress;
            }

            public void setProgress (double level) {
                this.progress = level;
            }

            /* section: Drawable */

            public void draw (Graphics2D g) {
                boolean z = NodeRealizer.LOOP_GUARD;
                // Tiles are placed relative to the centre of the original bounds.
                double x = bounds.getCenterX ();
                double y = bounds.getCenterY ();
                // The progress is scaled to a travel factor from 0 to 55, and reversed runs count
                // down, so reversed tiles start scattered and end assembled.
                double level = (reverse ? 1 - progress : progress)*55.0;
                for (int i = 0; i < images.length; ++i) {
                    // The offset is the tile's corner relative to the centre, so at level 0 each
                    // tile sits where it was cut: with bounds (100,50,60,40) the centre is
                    // (130,70), and the tile cut at (30,0) has offset (0,-20) and is drawn at
                    // (130,50).
                    int j = (int)(x + (level*vectors[i][VELOCITY_X] + vectors[i][OFFSET_X]));
                    int k = (int)(y + (level*vectors[i][VELOCITY_Y] + vectors[i][OFFSET_Y]));
                    AffineTransform m = g.getTransform ();
                    // Rotates each tile about its own centre by 0.035 radians per unit of level,
                    // so at level 55 a tile has turned about 1.93 radians.
                    g.rotate (0.035*level, j + images[i].getWidth ()*.5, k + images[i].getHeight ()*.5);
                    Composite composite = g.getComposite ();
                    fade: {
                        // In a forward run a tile stays opaque until progress reaches its
                        // threshold; after that its alpha falls linearly to 0 at progress 1, so
                        // threshold 0.7 at progress 0.85 gives 0.15/0.3 = 0.5.
                        if (!reverse) {
                            if (!(progress >= vectors[i][FADE])) {
                                break fade;
                            }
                            g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, 1 > vectors[i][FADE] ? (float)((1 - progress)/(1 - vectors[i][FADE])) : 0F));
                            if (!z) {
                                break fade;
                            }
                        }
                        if (progress <= vectors[i][FADE]) {
                            g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, 0 < vectors[i][FADE] ? (float)((vectors[i][FADE] - progress)/vectors[i][FADE]) : 1F));
                        }
                    }
                    g.drawImage (images[i], j, k, null);
                    // Composite and transform are restored after each tile, so one tile's fade and
                    // rotation never carry over to the next.
                    g.setComposite (composite);
                    g.setTransform (m);
if (z) {
                    break;
}
                }
            }

            public Rectangle getBounds () {
                boolean z = NodeRealizer.LOOP_GUARD;
                // Uses the same placement as draw, shifted by 10 along both axes, and grows the
                // rectangle so that each tile's current image fits inside it.
                Rectangle rect = new Rectangle ();
                double x = bounds.getCenterX ();
                double y = bounds.getCenterY ();
                double level = (reverse ? 1 - progress : progress)*55.0;
                for (int i = 0; i < images.length; ++i) {
                    int left = (int)(x + (level*vectors[i][VELOCITY_X] + vectors[i][OFFSET_X])) + 10;
                    int top = (int)(y + (level*vectors[i][VELOCITY_Y] + vectors[i][OFFSET_Y])) + 10;
                    if (left < rect.x) {
                        rect.x = left;
                    }
                    if (top < rect.y) {
                        rect.y = top;
                    }
                    int right = left + images[i].getWidth ();
                    if (right > rect.x + rect.width) {
                        rect.width += right - rect.x - rect.width;
                    }
                    int bottom = top + images[i].getHeight ();
                    if (bottom > rect.y + rect.height) {
                        rect.height += bottom - rect.y - rect.height;
                    }
if (z) {
                    break;
}
                }
                return rect;
            }

            /* section: helpers */

            static Particles create (ImageDrawable image, Rectangle bounds, int sizeHint, boolean reverse) {
                boolean z = NodeRealizer.LOOP_GUARD;
                // Tiles are cut from the ImageDrawable's bounds size, which matches the size of
                // its image.
                int width = image.getWidth3 ();
                int height = image.getHeight3 ();
                int count = sizeHint;
                // halve the tile count until every tile is at least one pixel wide and high
                do {
                    int numerator;
                    int divisor;
                    // Example of the halving: a 3x50 image with a hint of 16 goes 16, 8, 4, 2,
                    // stopping at 2 because 3/2 and 50/2 are both non-zero; a 60x40 image with
                    // hint 15 keeps 15.
                    if (0 != width/count) {
                        numerator = 0;
                        divisor = height/count;
                        if (!z) {
                            if (numerator != divisor) {
                                break;
                            }
                            numerator = count;
                            divisor = 2;
                        }
                    }
                    else {
                        numerator = count;
                        divisor = 2;
                    }
                    count = numerator/divisor;
                } while (!z);
                // The width is split into count columns, and the first remainderWidth columns are
                // one pixel wider: width 62 with 15 columns gives two columns of 5 and thirteen of
                // 4.
                int remainderWidth = width%count;
                int baseWidth = width/count;
                int remainderHeight = height%count;
                int baseHeight = height/count;
                // Half the bounds size; subtracting it turns tile corners into offsets from the
                // centre.
                double cx = bounds.getWidth ()*.5;
                double cy = bounds.getHeight ()*.5;
                // count*count tiles stored row by row, so the tile at row r and column c has index
                // r*count + c.
                BufferedImage[] images = new BufferedImage[count*count];
                double[][] vectors = new double[images.length][5];
                BufferedImage source = image.image;
                int py = 0;
                int row = 0;
                rows: while (row < count) {
                    // Rows use the same remainder rule as the columns, so the tile heights add up
                    // exactly to the image height.
                    int cellHeight = row < remainderHeight ? baseHeight + 1 : baseHeight;
                    int px = 0;
                    int column = 0;
                    while (true) {
                        int base;
                        int step;
                        if (column < count) {
                            base = column;
                            step = remainderWidth;
                            if (!z) {
                                int cellWidth = base < step ? baseWidth + 1 : baseWidth;
                                int i = row*count + column;
                                // A subimage shares its pixel data with the rendered source image,
                                // so the tiles need no separate copy of the pixels.
                                images[i] = source.getSubimage (px, py, cellWidth, cellHeight);
                                // Offset of the tile's top-left corner from the centre of the
                                // bounds; draw adds it back to the centre.
                                vectors[i][OFFSET_X] = px - cx;
                                vectors[i][OFFSET_Y] = py - cy;
                                int c = 0;
                                int sign;
                                while (true) {
                                    if (c < 2) {
                                        // The velocity on each axis is a random fraction, in
                                        // [0,1), of the offset on that axis, so tiles move away
                                        // from the centre and tiles further out move faster.
                                        vectors[i][c + 2] = RANDOM.nextDouble ()*vectors[i][c];
                                        double offset = vectors[i][c];
                                        sign = 0.0 > offset ? 1 : 0.0 == offset ? 0 : -1;
                                        if (z) {
                                            break;
                                        }
                                        // A tile whose offset is exactly 0 on an axis would
                                        // otherwise never move on it, so it gets a velocity of 1
                                        // or -1 at random.
                                        if (sign == 0) {
                                            vectors[i][c + 2] = RANDOM.nextBoolean () ? 1 : -1;
                                        }
                                        c++;
                                        if (!z) {
                                            continue;
                                        }
                                    }
                                    // Thresholds are drawn from [0, 0.5).
                                    vectors[i][FADE] = RANDOM.nextDouble ()*.5;
                                    sign = reverse ? 1 : 0;
                                    break;
                                }
                                // Forward runs flip the threshold into (0.5, 1], so tiles only
                                // start fading in the second half of the run.
                                if (sign == 0) {
                                    vectors[i][FADE] = 1 - vectors[i][FADE];
                                }
                                px += cellWidth;
                                column++;
                                if (!z) {
                                    continue;
                                }
                                base = py;
                                step = cellHeight;
                            }
                        }
                        else {
                            base = py;
                            step = cellHeight;
                        }
                        // After the last column of a row, the vertical position moves down by that
                        // row's height before the next row starts.
                        py = base + step;
                        row++;
                        if (z) {
                            break;
                        }
                        continue rows;
                    }
                    break;
                }
                return new Particles (bounds, images, vectors, reverse);
            }

            static double hypot (double x, double y) {
                return Math.sqrt (x * x + y * y);
            }
        }
    }

    /**
     * animates the size of a node towards a given size
     */
    static final class TranslateAnimation extends TranslateAnimationBase {
        /* section: constructors */

        public TranslateAnimation (NodeRealizer target, PointSource destination, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (target, destination, hook, duration, callback);
        }

        /* section: Animation */

        public void calcFrame (double factor) {
            // Linear blend from the start size to the destination, read as width and height: from
            // 40x20 towards (80,60), factor 0.25 gives 50x30.
            double fraction = 1 - factor;
            target.setSize (fraction*startWidth + factor*destination.getX (), fraction*startHeight + factor*destination.getY ());
        }
    }

    /**
     * maps a drawable with alpha, rotation, shear and scale
     */
    static final class TransformDrawable implements Renderable {
        /* section: constants */

        static final int INDEX_ALPHA = 0;
        static final int INDEX_ROTATE = 1;
        static final int INDEX_SHEAR_X = 2;
        static final int INDEX_SHEAR_Y = 3;
        static final int INDEX_SCALE_X = 4;
        static final int INDEX_SCALE_Y = 5;

        /* section: variables */

        private final Renderable inner;
        /**
         * Holds alpha, rotation, shear x and y, and scale x and y at the INDEX_ constants;
         * applyTransform writes all six entries.
         */
        private final double[] matrix;
        private final Rectangle bounds;

        /* section: constructors */

        public TransformDrawable (Renderable inner) {
            this.inner = inner;
            // Starts at alpha 1, rotation 0, shear 1 and 1, and scale 0 and 0; the zero scale
            // makes drawTransformed paint nothing until applyTransform writes real values.
            this.matrix = new double[] { 1, 0, 1, 1, 0, 0 };
            this.bounds = new Rectangle (inner.getBounds ());
        }

        /* section: Renderable */

        public Rectangle getBounds () {
            // The transform is built about the inner centre, so points are scaled first, then
            // sheared, then rotated; scale 2 around centre (50,50) sends (60,50) to (70,50).
            Rectangle local = inner.getBounds ();
            double x = local.getCenterX ();
            double y = local.getCenterY ();
            AffineTransform transform = new AffineTransform ();
            transform.translate (x, y);
            transform.rotate (matrix[INDEX_ROTATE]);
            transform.shear (matrix[INDEX_SHEAR_X], matrix[INDEX_SHEAR_Y]);
            transform.scale (matrix[INDEX_SCALE_X], matrix[INDEX_SCALE_Y]);
            transform.translate (-x, -y);
            Geometry.transformBounds (local.getX (), local.getY (), local.width, local.height, transform, bounds);
            return bounds;
        }

        public void draw (Graphics2D g) {
            drawTransformed (g, false);
        }

        public void drawOver (Graphics2D g) {
            drawTransformed (g, true);
        }

        private void drawTransformed (Graphics2D g, boolean showHandles) {
            // A zero scale on either axis collapses the drawable, so nothing is drawn and the
            // graphics state is left untouched.
            if (0 == matrix[INDEX_SCALE_X] || 0 == matrix[INDEX_SCALE_Y]) {
                return;
            }
            AffineTransform transform = g.getTransform ();
            Composite composite = g.getComposite ();
            // AlphaComposite.getInstance rejects values outside 0 to 1, so the alpha source must
            // stay within that range.
            g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, (float)matrix[INDEX_ALPHA]));
            Rectangle local = inner.getBounds ();
            double x = local.getCenterX ();
            double y = local.getCenterY ();
            // This local shadows the field; this.matrix is the value array and matrix is the
            // transform built from it.
            AffineTransform matrix = new AffineTransform ();
            matrix.translate (x, y);
            matrix.rotate (this.matrix[INDEX_ROTATE]);
            matrix.shear (this.matrix[INDEX_SHEAR_X], this.matrix[INDEX_SHEAR_Y]);
            matrix.scale (this.matrix[INDEX_SCALE_X], this.matrix[INDEX_SCALE_Y]);
            matrix.translate (-x, -y);
            // Concatenates onto the current transform, so the effect is applied in view
            // coordinates on top of any zoom already set.
            g.transform (matrix);
            if (showHandles) {
                inner.drawOver (g);
if (NodeRealizer.LOOP_GUARD) {
                inner.draw (g);
}
            }
            else {
                inner.draw (g);
            }
            // Composite and transform are restored so that later painting is not faded or
            // distorted.
            g.setComposite (composite);
            g.setTransform (transform);
        }
    }

    /**
     * animates the location of a node
     */
    static final class PositionAnimation extends AbstractAnimation {
        /* section: variables */

        private final NodeRealizer target;
        private final PointSource destination;
        private final DirtyRegionTracker callback;
        private double startX;
        private double startY;

        /* section: constructors */

        PositionAnimation (NodeRealizer target, PointSource destination, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.target = target;
            this.destination = destination;
            this.callback = callback;
        }

        /* section: Animation */

        public void initAnimation () {
            // The start location is read before the hook runs, so a hook that moves the node does
            // not change the start.
            startX = target.getX ();
            startY = target.getY ();
            if (callback != null) {
                callback.addLayer (target);
                commitNodes (target, callback);
            }
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            double fraction = 1 - factor;
            // Linear blend of the location: from (0,0) towards (100,40), factor 0.5 gives (50,20).
            target.setLocation (fraction*startX + factor*destination.getX (), fraction*startY + factor*destination.getY ());
        }

        public void disposeAnimation () {
            if (callback != null) {
                rollbackNodes (target, callback);
                callback.removeLayer (target);
            }
            super.disposeAnimation ();
        }

        void onEnd () {
            // Runs only without a hook, and puts the node back at the location read at start.
            target.setLocation (startX, startY);
        }
    }

    /**
     * draws a group of edges
     */
    static final class GroupDrawable extends GraphView implements Renderable {
        /* section: constructors */

        GroupDrawable () {
            super ();
            // New nodes and edges in this view get the group realizers, which paint no shadow and
            // no labels.
            this.setDefaultNodeRealizer (new GroupChild ());
            this.setDefaultEdgeRealizer (new GroupLink ());
        }

        /* section: Renderable */

        public void draw (Graphics2D g) {
            boolean z = NodeRealizer.LOOP_GUARD;
            // Only edges are painted; the helper nodes stay invisible.
            EdgeCursor edges = getEdges ();
            while (edges.ok ()) {
                this.getEdgeRealizer (edges.edge ()).paint (g);
                edges.next ();
if (z) {
                break;
}
            }
        }

        public void drawOver (Graphics2D g) {
            boolean z = NodeRealizer.LOOP_GUARD;
            EdgeCursor edges = getEdges ();
            while (edges.ok ()) {
                // The overlay pass paints only the edges' selection.
                this.getEdgeRealizer (edges.edge ()).paintSelection (g);
                edges.next ();
if (z) {
                break;
}
            }
        }

        public Rectangle getBounds () {
            // The bounds cover the whole helper graph.
            return getGraphBounds ();
        }

        /* section: helpers */

        Node nodeAt (Point2D location) {
            // Creates a new node at the location instead of looking up an existing one.
            return createNodeAt (location.getX (), location.getY ());
        }

        static final class GroupChild extends NodeRealizer {
            /* section: constructors */

            GroupChild () {
            }

            GroupChild (NodeRealizer element) {
                super (element);
            }

            /* section: NodeRealizer */

            public NodeRealizer copy (NodeRealizer element) {
                // Copies stay GroupChild, so a copied node keeps the shadow-free painting.
                return new GroupChild (element);
            }

            public boolean isSelectedAt (double x, double y, double width, double height, Point2D intersection) {
                // A hit inside the node reports the node's own x and y as the intersection point
                // instead of a point on its border.
                if (containsPoint (x, y)) {
                    intersection.setLocation (this.getX (), this.getY ());
                    return true;
                }
                else {
                    return super.isSelectedAt (x, y, width, height, intersection);
                }
            }

            /**
             * Empty, so helper nodes cast no shadow.
             */
            protected void paintShadow (Graphics2D g) {
            }
        }

        static final class GroupLink extends SimpleEdge {
            /* section: constructors */

            GroupLink () {
            }

            GroupLink (AbstractEdge element) {
                super (element);
            }

            /* section: AbstractEdge */

            public AbstractEdge createCopy (AbstractEdge element) {
                // Copies stay GroupLink, so copied edges also skip their labels.
                return new GroupLink (element);
            }

            /**
             * Empty, so helper edges draw no labels.
             */
            protected void paintLabels (Graphics2D g) {
            }
        }
    }

    /**
     * fades a drawable while blurring a rendered copy of it
     */
    static final class BlurFadeAnimation extends DrawableAnimationBase {
        /* section: variables */

        private final boolean reverse;
        /**
         * Unblurred rendering of the drawable, made once in initAnimation and used as the input of
         * every frame's filter.
         */
        private BufferedImage rendered;

        /* section: constructors */

        BlurFadeAnimation (Renderable drawable, GraphView queue, Scalar alpha, Progressive fade, boolean reverse, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            // Rotation 0, shear 0 and scale 1 are fixed, so only the alpha changes through the
            // transform; the blur is applied separately.
            super (drawable, queue, alpha, FixedLevel.ZERO, FixedValue.ZERO, FixedValue.ONE, fade, hook, duration, callback, view);
            this.reverse = reverse;
        }

        /* section: Animation */

        public void initAnimation () {
            Rectangle bounds = new Rectangle (drawable.getBounds ());
            // The 20-pixel margin is wider than the 7-pixel half width of the largest kernel,
            // whose edge pixels ConvolveOp fills with zeros by default.
            bounds.grow (20, 20);
            // The sharp copy and the shown image share the grown bounds, so both images have the
            // same size.
            rendered = renderToImage (drawable, bounds, view);
            // The shown image starts blank and is overwritten on every frame by calcFrame.
            ImageDrawable image = createImageDrawable (drawable, bounds);
            transformed = new TransformDrawable (image);
            applyTransform (transformed);
            queue.addFigure (transformed);
            if (callback != null) {
                callback.addDrawable (transformed);
            }
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            super.calcFrame (factor);
            // Maps the factor to a level from 0 to 9 with Math.rint, which rounds halves to even,
            // so factor 0.5 gives 4.5 and then level 4.
            int index = (int)Math.rint (factor*(BlurKernels.horizontalKernels.length - 1));
            // Reversed runs start at the strongest blur and end sharp.
            if (reverse) {
                index = BlurKernels.horizontalKernels.length - 1 - index;
            }
            // The row kernel writes into a new temporary image, which the column kernel then
            // filters into the shown image; the cast holds because initAnimation always wraps an
            // ImageDrawable.
            BlurKernels.horizontalKernels[index][1].filter (BlurKernels.horizontalKernels[index][0].filter (rendered, null), ((ImageDrawable)transformed.inner).image);
        }

        public void disposeAnimation () {
            super.disposeAnimation ();
            // The base disposal removes the figure first; the sharp copy is dropped after that.
            rendered = null;
        }
    }

    /**
     * draws a cached image of a draw source, centered on the source
     */
    static class ImageDrawable implements Renderable {
        /* section: variables */

        private final Renderable source;
        /**
         * Fixed pixel content; only its position follows the source.
         */
        private final BufferedImage image;
        private final Rectangle bounds;
        /**
         * Half the image size, subtracted from the source's centre to find the image's top-left
         * corner.
         */
        private final PointSource center;
        /**
         * Reads the source's centre each time it is asked, so the image follows the source when it
         * moves.
         */
        private PointSource position;

        /* section: constructors */

        ImageDrawable (Renderable source, BufferedImage image, Rectangle bounds) {
            this.source = source;
            this.image = image;
            this.bounds = new Rectangle (bounds.x, bounds.y, bounds.width, bounds.height);
            this.center = Points.of (bounds.getWidth ()*.5, bounds.getHeight ()*.5);
            this.position = new CenterPoint (source);
        }

        /* section: helpers */

        int getWidth3 () {
            // Width and height of the image area, which Particles.create uses for tiling.
            return bounds.width;
        }

        int getHeight3 () {
            return bounds.height;
        }

        /* section: Renderable */

        public void draw (Graphics2D g) {
            // Recomputes the position first, so the image is drawn at the source's current centre.
            getBounds ();
            g.drawImage (image, bounds.x, bounds.y, null);
        }

        public void drawOver (Graphics2D g) {
            // Handles come from the live source rather than from the cached image.
            source.drawOver (g);
        }

        public Rectangle getBounds () {
            // With the source centred at (130,70) and a 60x40 image, the corner becomes (100,50);
            // width and height never change.
            bounds.x = (int)(position.getX () - center.getX ());
            bounds.y = (int)(position.getY () - center.getY ());
            return bounds;
        }
    }

    /**
     * simultaneously animates the zoom level and position of a graph component
     */
    static class ZoomAnimation implements Animation {
        private static final double LOG2 = Math.log (2);

        /* section: variables */
        
        private final double endScale;
        private double startScale;
        private Point2D startPoint;
        private final PointSource destination;
        private final GraphComponent target;
        /**
         * Returned as the preferred duration; there is no hook, so start and end need no extra
         * handling.
         */
        private final long delay;
        private final DirtyRegionTracker callback;
        private double endLog;
        private double endExponent;
        private double startLog;
        private double startExponent;
        /**
         * Value of scaleAt at 0; calcFrame subtracts it so the scroll fraction starts at 0.
         */
        private double startWeight;
        private double weightSpan;
        /**
         * When the zoom barely changes, weightSpan would be near zero, so calcFrame falls back to
         * a plain linear scroll.
         */
        private boolean sameScale;

        /* section: constructors */

        public ZoomAnimation (GraphComponent target, double scale, PointSource destination, long duration,
                DirtyRegionTracker callback) {
            this.endScale = scale;
            this.destination = destination;
            this.target = target;
            this.delay = duration;
            this.callback = callback;
            endLog = Math.log (scale);
            endExponent = endLog/LOG2;
        }

        /* section: Animation */

        public long preferredDuration () {
            return delay;
        }

        public void initAnimation () {
            // Start zoom and view origin are read only at start; disposal restores neither.
            startScale = target.getZoom ();
            startPoint = target.getViewOrigin ();
            startLog = Math.log (startScale);
            startExponent = startLog/LOG2;
            // scaleAt(1) minus scaleAt(0) is the full span, so the scroll fraction reaches exactly
            // 1 at the end.
            startWeight = scaleAt (0.);
            weightSpan = scaleAt (1.) - startWeight;
            // Scales closer than 1e-8 are treated as equal.
            sameScale = Math.abs (startScale - endScale) < 1.e-8;
        }

        public void calcFrame (double level) {
            double fraction = 1 - level;
            // Same base-2 exponent blend as ScaleAnimation, so the zoom changes by equal ratios
            // per step.
            target.setZoom (Math.pow (2, fraction*startExponent + level*endExponent));
            scroll: {
                // With equal scales the scroll is a plain linear blend of the start origin and the
                // destination.
                if (sameScale) {
                    target.scrollTo (fraction*startPoint.getX () + level*destination.getX (), fraction*startPoint.getY () + level*destination.getY ());
                    if (!NodeRealizer.LOOP_GUARD) {
                        break scroll;
                    }
                }
                // The fraction follows the change of the inverse zoom: zooming from 1 to 4, the
                // inverse goes 1, 0.5, 0.25 at levels 0, 0.5, 1, so halfway the fraction is
                // (0.5-1)/(0.25-1), about 0.67.
                double factor = (scaleAt (level) - startWeight)/weightSpan;
                double rest = 1 - factor;
                target.scrollTo (rest*startPoint.getX () + factor*destination.getX (), rest*startPoint.getY () + factor*destination.getY ());
            }
            if (callback != null) {
                callback.resetDirtyBounds ();
            }
        }

        /**
         * Leaves zoom and position as the last frame set them.
         */
        public void disposeAnimation () {
        }

        /* section: helpers */

        private double scaleAt (double input) {
            // Equals 2 raised to the negated exponent of the zoom at this level, i.e. one over the
            // zoom, divided by the difference of the logs; that divisor cancels in calcFrame's
            // ratio.
            return Math.pow (2, (startExponent - endExponent)*input - startExponent)/(startLog - endLog);
        }
    }

    /**
     * animates the size of a node towards a multiple of its start size
     */
    static final class RelativeTranslateAnimation extends TranslateAnimationBase {
        /* section: constructors */

        public RelativeTranslateAnimation (NodeRealizer target, PointSource destination, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (target, destination, hook, duration, callback);
        }

        /* section: Animation */

        public void calcFrame (double factor) {
            double fraction = 1 - factor;
            // The destination multiplies the start size: from 40x20 with destination (2, 0.5),
            // factor 1 gives 80x10.
            target.setSize (fraction*startWidth + factor*(destination.getX ()*startWidth), fraction*startHeight + factor*(destination.getY ()*startHeight));
        }
    }

    /**
     * animates the color of an edge
     */
    static final class ColorAnimation extends AbstractAnimation {
        /* section: variables */
        
        private final AbstractEdge target;
        private final Color endColor;
        private Color startColor;
        /**
         * Null when both the start and the end color are null, and then calcFrame leaves the edge
         * unchanged.
         */
        private ColorRange colorRange;
        private final DirtyRegionTracker callback2;

        /* section: constructors */

        ColorAnimation (AbstractEdge target, Color endColor, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.target = target;
            this.endColor = endColor;
            this.callback2 = callback;
        }

        /* section: Animation */

        public void initAnimation () {
            // The start color is read when the animation starts, not when it is constructed.
            startColor = target.getFillColor ();
            colorRange = ColorRange.create (startColor, endColor);
            if (callback2 != null) {
                callback2.addOverlay (target);
            }
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            // Skipped when ColorRange.create found no colors at all.
            if (colorRange != null) {
                target.setFillColor (colorRange.interpolate (factor));
            }
        }

        public void disposeAnimation () {
            if (callback2 != null) {
                callback2.removeOverlay (target);
            }
            colorRange = null;
            // The end color is set before the base disposal, so without a hook onEnd replaces it
            // with the start color again, while with a hook the end color stays.
            target.setFillColor (endColor);
            super.disposeAnimation ();
        }

        void onEnd () {
            // Runs only without a hook.
            target.setFillColor (startColor);
        }
    }

    /**
     * fades an edge in by animating the alpha of its color
     */
    static final class EdgeFadeAnimation extends AbstractAnimation {
        /* section: variables */

        private final AbstractEdge edge;
        private final Scalar alpha;
        private final Progressive progress;
        private final DirtyRegionTracker callback;
        /**
         * Base color whose RGB is kept while only its alpha is animated; read at construction and
         * again at start.
         */
        private Color color;
        private boolean wasVisible;

        /* section: constructors */

        public EdgeFadeAnimation (AbstractEdge edge, Scalar alpha, Progressive progress, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.edge = edge;
            this.alpha = alpha;
            this.progress = progress;
            this.callback = callback;
            // Captured early, so onEnd has values even if it runs without initAnimation.
            this.color = edge.getFillColor ();
            this.wasVisible = edge.isVisible ();
        }

        /* section: Animation */

        public void initAnimation () {
            // Refreshed before the base initAnimation, so onStart builds its transparent color
            // from the color at start.
            color = edge.getFillColor ();
            wasVisible = edge.isVisible ();
            if (callback != null) {
                callback.addOverlay (edge);
            }
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            // Progress is pushed first, because the alpha value is derived from it.
            progress.setProgress (factor);
            // Alpha times 255 is truncated, so 0.5 gives 127; java.awt.Color rejects components
            // outside 0 to 255, so alpha must stay within 0 to 1.
            edge.setFillColor (new Color (color.getRed (), color.getGreen (), color.getBlue (), (int)(alpha.getValue ()*255.0)));
        }

        public void disposeAnimation () {
            if (callback != null) {
                callback.removeOverlay (edge);
            }
            super.disposeAnimation ();
        }

        void onStart () {
            // Without a hook the edge starts fully transparent and is made visible, so the fade
            // can start from nothing.
            edge.setFillColor (new Color (color.getRed (), color.getGreen (), color.getBlue (), 0));
            edge.setVisible (true);
        }

        void onEnd () {
            // Without a hook the original color and visibility are put back at the end.
            edge.setFillColor (color);
            edge.setVisible (wasVisible);
        }
    }

    /**
     * animates a transformed drawable directly
     */
    static class DrawableAnimation extends DrawableAnimationBase {
        /* section: constructors */

        DrawableAnimation (Renderable drawable, GraphView queue, ValueSet values, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            // The ValueSet serves both as the source of the four values and as the fade, so one
            // setProgress call drives all of them.
            this (drawable, queue, values.alpha, values.rotation, values.shear, values.scale, values, hook, duration, callback, view);
        }

        DrawableAnimation (Renderable drawable, GraphView queue, Scalar alpha, Scalar rotation, PointSource shear, PointSource scale,
                Progressive fade, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            super (drawable, queue, alpha, rotation, shear, scale, fade, hook, duration, callback, view);
        }

        /* section: Animation */

        public void initAnimation () {
            // Wraps the live drawable without caching, so changes to it show during the animation.
            transformed = new TransformDrawable (drawable);
            applyTransform (transformed);
            queue.addFigure (transformed);
            if (callback != null) {
                callback.addDrawable (transformed);
            }
            super.initAnimation ();
        }
    }

    /**
     * animates the colors, and optionally the geometry, of a node from its
     * current state to the state of another node
     */
    static final class ColorPairAnimation extends AbstractAnimation {
        /* section: variables */
        
        private final NodeRealizer startTarget;
        private final NodeRealizer endTarget;
        private final NodeRealizer target;
        private final boolean animateGeometry;
        private ColorRange[] colorRanges;
        private final DirtyRegionTracker callback5;

        /* section: constructors */

        public ColorPairAnimation (NodeRealizer source, NodeRealizer destination, boolean animateGeometry, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.callback5 = callback;
            // A copy keeps the start state, because target is the same realizer as source and is
            // changed on every frame.
            this.startTarget = source.copy ();
            this.endTarget = destination;
            // The live realizer being animated.
            this.target = source;
            this.animateGeometry = animateGeometry;
            this.colorRanges = null;
        }

        /* section: Animation */

        public void initAnimation () {
            Color startBorderColor = startTarget.getStrokeColor ();
            Color startFillColor = startTarget.getFillColor ();
            Color endBorderColor = endTarget.getStrokeColor ();
            Color endFillColor = endTarget.getFillColor ();
            // A fill color counts only when the border color is non-null.
            Color startFill = null == startBorderColor ? null : startFillColor;
            Color endFill = null == endBorderColor ? null : endFillColor;
            // If only one side has a fill, the other side uses its border color instead: start
            // border red with no fill, end fill green, gives a fill that goes from red to green.
            if (null != startFill || null != endFill) {
                if (null == startFill) {
                    startFill = startBorderColor;
                }
                if (null == endFill) {
                    endFill = endBorderColor;
                }
            }
            // Border, fill and text ranges at indices 0, 1 and 2; an entry is null when both of
            // its colors are null.
            this.colorRanges = new ColorRange[] {
                ColorRange.create (startBorderColor, endBorderColor),
                ColorRange.create (startFill, endFill),
                ColorRange.create (startTarget.getTextColor (), endTarget.getTextColor ()),
            };
            if (callback5 != null) {
                callback5.addLayer (target);
                // Attached edges are repainted only when the geometry moves.
                if (animateGeometry) {
                    commitNodes (target, callback5);
                }
            }
            super.initAnimation ();
        }

        public void calcFrame (double level) {
            if (animateGeometry) {
                // Position and size are blended one by one between the start copy and the end
                // realizer.
                target.setX ((1 - level)*startTarget.getX () + level*endTarget.getX ());
                target.setY ((1 - level)*startTarget.getY () + level*endTarget.getY ());
                target.setWidth ((1 - level)*startTarget.getWidth () + level*endTarget.getWidth ());
                target.setHeight ((1 - level)*startTarget.getHeight () + level*endTarget.getHeight ());
            }
            if (null != this.colorRanges[0]) {
                target.setStrokeColor (this.colorRanges[0].interpolate (level));
            }
            if (null != this.colorRanges[1]) {
                target.setFillColor (this.colorRanges[1].interpolate (level));
            }
            if (null != this.colorRanges[2]) {
                target.setTextColor (this.colorRanges[2].interpolate (level));
            }
        }

        public void disposeAnimation () {
            if (callback5 != null) {
                if (animateGeometry) {
                    rollbackNodes (target, callback5);
                }
                callback5.removeLayer (target);
            }
            this.colorRanges = null;
            // Colors are set to the end state before the base disposal, so without a hook onEnd
            // then puts back the start state.
            target.setStrokeColor (endTarget.getStrokeColor ());
            target.setFillColor (endTarget.getFillColor ());
            target.setTextColor (endTarget.getTextColor ());
            super.disposeAnimation ();
        }

        void onEnd () {
            // Without a hook the geometry is restored only if it was animated; the colors are
            // always restored.
            if (animateGeometry) {
                target.setX (startTarget.getX ());
                target.setY (startTarget.getY ());
                target.setWidth (startTarget.getWidth ());
                target.setHeight (startTarget.getHeight ());
            }
            target.setStrokeColor (startTarget.getStrokeColor ());
            target.setFillColor (startTarget.getFillColor ());
            target.setTextColor (startTarget.getTextColor ());
        }
    }

    /**
     * animates alpha, rotation, shear and scale of a drawable shown in a queue
     */
    private static abstract class DrawableAnimationBase extends AbstractAnimation {
        /* section: variables */

        final Renderable drawable;
        final GraphView queue;
        final Scalar alpha;
        final Scalar rotation;
        final PointSource shear;
        final PointSource scale;
        final Progressive fade;
        final DirtyRegionTracker callback;
        /**
         * Created by each subclass's initAnimation before it calls super.initAnimation; calcFrame
         * and disposeAnimation need it to be set.
         */
        TransformDrawable transformed;
        boolean started;
        GraphComponent view;

        /* section: constructors */

        DrawableAnimationBase (Renderable drawable, GraphView queue, Scalar alpha, Scalar rotation, 
                PointSource shear, final PointSource baseScale, Progressive fade, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            super (hook, duration);
            this.drawable = drawable;
            this.queue = queue;
            this.alpha = alpha;
            this.rotation = rotation;
            this.shear = shear;
            // Reads the given scale on every call, so a changing scale source shows through on
            // each frame.
            this.scale = new PointSource () {
	            public double getX () { return baseScale.getX ()/1; }
	            public double getY () { return baseScale.getY ()/1; }
            };
            this.fade = fade;
            this.callback = callback;
            this.started = true;
            this.view = view;
        }

        /* section: Animation */

        public void calcFrame (double factor) {
            // Progress is pushed before the values are read, because alpha, rotation, shear and
            // scale derive from it.
            this.fade.setProgress (factor);
            this.applyTransform (transformed);
        }

        public void disposeAnimation () {
            if (callback != null) {
                callback.removeDrawable (transformed);
            }
            queue.removeFigure (transformed);
            transformed = null;
            super.disposeAnimation ();
        }

        /* section: helpers */

        void applyTransform (TransformDrawable drawable) {
            // Copies the current values into the drawable's array; TransformDrawable reads them on
            // its next paint.
            drawable.matrix[TransformDrawable.INDEX_ALPHA] = alpha.getValue ();
            drawable.matrix[TransformDrawable.INDEX_ROTATE] = rotation.getValue ();
            drawable.matrix[TransformDrawable.INDEX_SHEAR_X] = shear.getX ();
            drawable.matrix[TransformDrawable.INDEX_SHEAR_Y] = shear.getY ();
            drawable.matrix[TransformDrawable.INDEX_SCALE_X] = scale.getX ();
            drawable.matrix[TransformDrawable.INDEX_SCALE_Y] = scale.getY ();
        }
    }

    /**
     * animates the center of a view towards a point
     */
    static final class MoveAnimation extends AbstractAnimation {
        
        /* section: variables */

        private final GraphComponent view;
        private final PointSource endPoint;
        private final DirtyRegionTracker callback;
        private PointSource startPoint;

        /* section: constructors */

        public MoveAnimation (PointSource endPoint, GraphComponent view, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            super (hook, duration);
            this.view = view;
            this.endPoint = endPoint;
            this.callback = callback;
        }

        /* section: Animation */

        public void initAnimation () {
            // The view origin at start is the point the scroll blends from.
            startPoint = Points.copyOf (view.getViewOrigin ());
            super.initAnimation ();
        }

        public void calcFrame (double factor) {
            double fraction = 1 - factor;
            // Linear blend of the origin: from (0,0) to (200,100), factor 0.25 scrolls to (50,25).
            view.scrollTo (fraction*startPoint.getX () + factor*endPoint.getX (), fraction*startPoint.getY () + factor*endPoint.getY ());
            if (callback != null) {
                callback.resetDirtyBounds ();
            }
        }

        public void disposeAnimation () {
            // The base disposal runs first because onEnd still needs startPoint; it is cleared
            // only afterwards.
            super.disposeAnimation ();
            startPoint = null;
        }

        void onEnd () {
            // Runs only without a hook, and scrolls back to the start origin.
            view.scrollTo (startPoint.getX (), startPoint.getY ());
        }
    }

    /**
     * moves the bends of an edge's path from one helper edge to another,
     * so that the path appears to be drawn along the original edge
     */
    static final class PathAnimation extends PathAnimationBase {
        /* section: constants */

        private static final int SEGMENT_COUNT = 2;

        /* section: variables */

        private final AbstractEdge edgeA;
        private final AbstractEdge partnerA;
        private final AbstractEdge edgeB;
        private final DirtyRegionTracker callback;
        private final GroupDrawable view;
        private final boolean forward;
        private final int indexA;
        private final int indexB;
        /**
         * Three helper nodes: the two path ends at indexA and indexB, and at index 2 the node that
         * travels along the path.
         */
        private final NodeRealizer[] nodes;
        private AbstractEdge[] edges;
        private GraphView graphView;
        private int count;
        private boolean wasVisible;

        /* section: constructors */

        PathAnimation (AbstractEdge edgeA, AbstractEdge partnerA, AbstractEdge tail, boolean forward, AnimationHook hook, long duration, DirtyRegionTracker callback) {
            // The path is read later through getPath, the base class moves the node held by
            // TargetHolder, and directions go to NO_OP_AXIS; reversed is the inverse of forward.
            super (null, !forward, new TargetHolder (null), Effects.NO_OP_AXIS, hook, duration);
            boolean z = NodeRealizer.LOOP_GUARD;
            this.edgeA = edgeA;
            // The partner of the given edge, not the edge itself, supplies the style of the helper
            // edge behind the moving node.
            this.partnerA = partnerA.getPartner ();
            // The tail's partner supplies the style of the helper edge ahead of the moving node.
            this.edgeB = tail.getPartner ();
            this.callback = callback;
            this.view = new GroupDrawable ();
            this.forward = forward;
            // Forward runs start at node 0 and end at node 1; otherwise the roles swap.
            this.indexA = this.forward ? 0 : 1;
            this.indexB = this.forward ? 1 : 0;
            this.nodes = new NodeRealizer[3];
            int i = 0;
            while (i < nodes.length) {
                nodes[i] = this.view.getNodeRealizer (this.view.createNode ());
                // Helper nodes are sized UNIT by UNIT.
                nodes[i].setSize (UNIT, UNIT);
                i++;
if (z) {
                return;
}
if (z) {
                break;
}
            }
            ((TargetHolder)this.position).setTarget (nodes[2]);
            // One helper edge runs from the start node to the moving node, the other from the
            // moving node to the end node.
            this.edges = new AbstractEdge[2];
            this.edges[indexA] = this.view.getEdgeRealizer (this.view.createDefaultEdge (nodes[indexA].getOwner (), nodes[2].getOwner ()));
            this.edges[indexB] = this.view.getEdgeRealizer (this.view.createDefaultEdge (nodes[2].getOwner (), nodes[indexB].getOwner ()));
        }

        /* section: PathAnimationBase */

        protected GeneralPath getPath () {
            // Without end styles the edge's path is used directly.
            if ((edgeA.getSourceStyle () == Diagram.NONE) && (edgeA.getTargetStyle () == Diagram.NONE)) {
                return pathCache = edgeA.getPath ();
            }
            else {
                Diagram sourceStyle = edgeA.getSourceStyle ();
                Diagram targetStyle = edgeA.getTargetStyle ();
                // Both end styles are cleared only while the path is read, then restored;
                // pathCache keeps the result for the base class.
                edgeA.setSourceStyle (Diagram.NONE);
                edgeA.setTargetStyle (Diagram.NONE);
                GeneralPath path = edgeA.getPath ();
                pathCache = path;
                edgeA.setSourceStyle (sourceStyle);
                edgeA.setTargetStyle (targetStyle);
                return path;
            }
        }

        /* section: Animation */

        public void initAnimation () {
            boolean z = NodeRealizer.LOOP_GUARD;
            // An empty path returns before the hook or the base setup runs, so points stays null
            // and the later frame and disposal calls skip the path work.
            if (getPath ().getCurrentPoint () == null) {
                return;
            }
            wasVisible = edgeA.isVisible ();
            // The original edge is hidden while the helper edges trace it, and its visibility is
            // restored on disposal.
            if (wasVisible) {
                edgeA.setVisible (false);
            }
            // Backward runs swap source and target styles on both style edges; these swaps stay in
            // place after the animation.
            if (!forward) {
                Diagram sourceStyleA = partnerA.getSourceStyle ();
                partnerA.setSourceStyle (partnerA.getTargetStyle ());
                partnerA.setTargetStyle (sourceStyleA);
                Diagram sourceStyleB = edgeB.getSourceStyle ();
                edgeB.setSourceStyle (edgeB.getTargetStyle ());
                edgeB.setTargetStyle (sourceStyleB);
            }
            // Colors, styles, visibility and opacity are copied before the base setup places the
            // moving node.
            copyState (partnerA, edges[indexA]);
            copyState (edgeB, edges[indexB]);
            // The base initAnimation measures the path and moves node 2 to its first point.
            super.initAnimation ();
            // End nodes sit on the first and last points of the flattened path, which are already
            // in travel order.
            nodes[indexA].setLocation (points[0].getX (), points[0].getY ());
            nodes[indexB].setLocation (points[points.length - 1].getX (), points[points.length - 1].getY ());
            // The moving node starts on the start node, so the edge behind it starts with zero
            // length.
            nodes[2].setLocation (nodes[indexA].getX (), nodes[indexA].getY ());
            int j = 1;
            int end = points.length - 1;
            while (true) {
                // Each interior point becomes a bend of the edge ahead, so at the start the helper
                // edges together trace the whole path.
                if (j < end) {
                    edges[indexB].appendBend (points[j].getX (), points[j].getY ());
                    j++;
if (z) {
                    break;
}
if (!z) {
                    continue;
}
                }
                // Count of bends already moved to the edge behind; calcFrame compares it with
                // segmentIndex.
                count = 0;
                graphView = edgeA.getView ();
                // The helper graph is shown in the original edge's view.
                graphView.addFigure (view);
                break;
            }
            if (callback != null) {
                callback.addDrawable (view);
            }
        }

        public void calcFrame (double level) {
            boolean z = NodeRealizer.LOOP_GUARD;
            if (points == null) {
                return;
            }
            super.calcFrame (level);
            // Before the end, one bend is moved per segment passed: on a path with two interior
            // bends, reaching segment 1 moves the first bend behind the moving node.
            if (level < 1) {
                // move as many bends as segments have been passed
                do {
                    if (count >= segmentIndex) {
                        return;
                    }
                    // The front bend of the edge ahead is appended after the last bend of the edge
                    // behind, preserving the order of the path.
                    GroupBend bend = edges[indexB].removeBend (edges[indexB].getBend (0));
                    edges[indexA].addBend (bend, edges[indexA].getLastBend (), 0);
                    count++;
                } while (!z);
            }
            // At level 1 or beyond, every bend still ahead is moved behind, so the edge behind
            // holds the whole path.
            while (edges[indexB].getBendCount () > 0) {
                GroupBend bend = edges[indexB].removeBend (edges[indexB].getBend (0));
                edges[indexA].addBend (bend, edges[indexA].getLastBend (), 0);
if (z) {
                break;
}
            }
        }

        public void disposeAnimation () {
            boolean z = NodeRealizer.LOOP_GUARD;
            // With no path nothing was shown, so only the base disposal and the hook run.
            if (points == null) {
                super.disposeAnimation ();
                return;
            }
            // Visibility is restored, the helper graph is taken out of the view and the helper
            // bends are cleared before the hook runs.
            edgeA.setVisible (wasVisible);
            if (callback != null) {
                callback.removeDrawable (view);
            }
            graphView.removeFigure (view);
            graphView = null;
            int i = 0;
            while (i < edges.length) {
                // Cleared bends let the same helper edges be reused if the animation starts again.
                edges[i].clearBends ();
                i++;
if (z) {
                return;
}
if (z) {
                break;
}
            }
            super.disposeAnimation ();
        }

        /* section: helpers */

        private static void copyState (AbstractEdge edgeToCopy, AbstractEdge targetEdge) {
            // Copies the six properties the helper edges must share with the edges they stand in
            // for.
            targetEdge.setFillColor (edgeToCopy.getFillColor ());
            targetEdge.setStrokeColor (edgeToCopy.getStrokeColor ());
            targetEdge.setSourceStyle (edgeToCopy.getSourceStyle ());
            targetEdge.setTargetStyle (edgeToCopy.getTargetStyle ());
            targetEdge.setVisible (edgeToCopy.isVisible ());
            targetEdge.setOpacity (edgeToCopy.getOpacity ());
        }
    }

    /**
     * hides an edge during an animation and afterwards copies the state of another edge onto it
     */
    static final class EdgeStateHook implements AnimationHook {
        private final AbstractEdge edge;
        private final AbstractEdge template;

        public EdgeStateHook (AbstractEdge edge, AbstractEdge template) {
            this.edge = edge;
            this.template = template;
        }

        public void onPrepare () {
            // The edge is hidden while the animation shows something in its place.
            edge.setVisible (false);
        }

        public void onFinish () {
            // Copies visibility, colors and end styles from the template; opacity is not copied.
            edge.setVisible (template.isVisible ());
            edge.setFillColor (template.getFillColor ());
            edge.setStrokeColor (template.getStrokeColor ());
            edge.setSourceStyle (template.getSourceStyle ());
            edge.setTargetStyle (template.getTargetStyle ());
        }
    }

    /**
     * toggles the state of a realizer
     */
    static final class StateToggle implements AnimationHook {
        /* section: variables */

        private final NodeRealizer target;
        private final boolean state;
        private boolean saved;

        /* section: constructors */

        StateToggle (NodeRealizer target) {
            this (target, false);
        }

        StateToggle (NodeRealizer target, boolean state) {
            this.target = target;
            this.state = state;
        }

        /* section: AnimationHook */

        public void onPrepare () {
            // The current lock flag is saved so that onFinish can restore it.
            saved = target.isLocked ();
            target.setLocked (state);
        }

        public void onFinish () {
            // The lock flag is restored before the owner node is passed to unregister on its
            // graph.
            target.setLocked (saved);
            target.getOwner ().getGraph ().unregister (target.getOwner ());
        }
    }

    /**
     * hides an edge during an animation and afterwards restores its visibility
     * and updates it in its view
     */
    static final class EdgeHideHook implements AnimationHook {
        private final AbstractEdge edge;
        private final GraphView view;
        private boolean wasVisible;

        EdgeHideHook (AbstractEdge edge) {
            this.edge = edge;
            // The view is captured at construction, so onFinish updates the view the edge belonged
            // to then.
            this.view = edge.getView ();
        }

        public void onPrepare () {
            wasVisible = edge.isVisible ();
            edge.setVisible (false);
        }

        public void onFinish () {
            edge.setVisible (wasVisible);
            // The edge is updated in its view after its visibility is restored.
            view.updateEdge (edge.getEdge ());
        }
    }

    /**
     * base class for animations with an optional hook; without a hook the
     * animation calls {@link #onStart} and {@link #onEnd} instead
     */
    private static abstract class AbstractAnimation implements Animation {
        /* section: variables */

        AnimationHook hook;
        long duration;

        /* section: constructors */

        AbstractAnimation (AnimationHook hook, long duration) {
            this.hook = hook;
            this.duration = duration;
        }

        /* section: Animation */

        public long preferredDuration () {
            return this.duration;
        }

        public void initAnimation () {
            // A hook replaces onStart: subclasses whose onStart prepares the look get that only
            // when no hook is given.
            if (hook != null) {
                hook.onPrepare ();
if (!NodeRealizer.LOOP_GUARD) {
                return;
}
            }
            onStart ();
        }

        public void disposeAnimation () {
            // A hook replaces onEnd, so animations whose onEnd restores the start state keep their
            // end state when a hook is present.
            if (hook != null) {
                hook.onFinish ();
if (!NodeRealizer.LOOP_GUARD) {
                return;
}
            }
            onEnd ();
        }

        /* section: helpers */

        void onStart () {
        }

        /**
         * Empty by default; subclasses override it to undo their changes when no hook is given.
         */
        void onEnd () {
        }
    }

    /**
     * interpolates between two colors
     */
    private static final class ColorRange {
        /* section: constants */

        static final int RED = 0;
        static final int GREEN = 1;
        static final int BLUE = 2;
        static final int ALPHA = 3;

        /* section: variables */
        
        final int[] startRgba;
        final int[] endRgba;

        /* section: constructors */

        public ColorRange (Color startColor, Color endColor) {
            // Channels are stored in RED, GREEN, BLUE, ALPHA order, matching the index constants.
            this.startRgba = new int[] { startColor.getRed (), startColor.getGreen (), startColor.getBlue (), startColor.getAlpha () };
            this.endRgba = new int[] { endColor.getRed (), endColor.getGreen (), endColor.getBlue (), endColor.getAlpha () };
        }

        /* section: interpolation */

        public Color interpolate (double factor) {
            // Each channel is blended linearly and truncated: from 0 to 255 at factor 0.5 gives
            // 127; factors outside 0 to 1 can yield channels that java.awt.Color rejects.
            return new Color ((int)((1 - factor)*startRgba[RED] + factor*endRgba[RED]), (int)((1 - factor)*startRgba[GREEN] + factor*endRgba[GREEN]),
                (int)((1 - factor)*startRgba[BLUE] + factor*endRgba[BLUE]), (int)((1 - factor)*startRgba[ALPHA] + factor*endRgba[ALPHA]));
        }

        /* section: helpers */

        /**
         * a missing color is replaced by a transparent version of the other one
         */
        static ColorRange create (Color from, Color to) {
            // Two colors give a plain range.
            if (null != from) {
                if (null != to) {
                    return new ColorRange (from, to);
                }
                else {
                    // A missing end fades the start color out to fully transparent.
                    Color transparentTo = transparentOf (from);
                    return new ColorRange (from, transparentTo);
                }
            }
            else if (null != to) {
                Color transparentFrom = transparentOf (to);
                return new ColorRange (transparentFrom, to);
            }
            else {
                // With neither color there is nothing to animate, and callers skip null ranges.
                return null;
            }
        }

        private static Color transparentOf (Color opaqueColor) {
            // Keeps the RGB and sets alpha to 0, so a fade changes only the opacity.
            return new Color (opaqueColor.getRed (), opaqueColor.getGreen (), opaqueColor.getBlue (), 0);
        }
    }

    /**
     * Value sources that can be read as a point and also take progress; ValueSet uses it for shear
     * and scale.
     */
    interface ProgressivePoint extends PointSource, Progressive {
    }

    /**
     * animates a drawable from a cached image
     */
    static class ImageAnimation extends DrawableAnimationBase {
        /* section: constructors */

        ImageAnimation (Renderable drawable, GraphView queue, ValueSet values, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            this (drawable, queue, values.alpha, values.rotation, values.shear, values.scale, values, hook, duration, callback, view);
        }

        ImageAnimation (Renderable drawable, GraphView queue, Scalar alpha, Scalar rotation, 
                PointSource shear, PointSource scale, Progressive fade, AnimationHook hook, long duration, DirtyRegionTracker callback, GraphComponent view) {
            super (drawable, queue, alpha, rotation, shear, scale, fade, hook, duration, callback, view);
        }

        /* section: Animation */

        public void initAnimation () {
            // A 10-pixel margin on every side keeps the rendered content off the edge of the
            // image.
            Rectangle bounds = new Rectangle (drawable.getBounds ());
            bounds.grow (10, 10);
            // Renders once, so the animation transforms a snapshot; ImageDrawable still positions
            // it at the drawable's current centre.
            ImageDrawable image = createRenderedDrawable (drawable, bounds, view);
            this.transformed = new TransformDrawable (image);
            applyTransform (transformed);
            queue.addFigure (transformed);
            if (callback != null) {
                callback.addDrawable (transformed);
            }
            super.initAnimation ();
        }
    }

    /**
     * provides the center point of a drawable
     */
    static final class CenterPoint implements PointSource {
        /* section: variables */

        private final Drawable drawable;

        /* section: constructors */

        CenterPoint (Drawable drawable) {
            this.drawable = drawable;
        }

        /* section: PointSource */

        public double getX () {
            // Each coordinate reads the bounds again, so the point follows the drawable as it
            // moves.
            return drawable.getBounds ().getCenterX ();
        }

        public double getY () {
            return drawable.getBounds ().getCenterY ();
        }
    }

    /**
     * moves the center of a view along one axis at a time
     */
    static final class PointYMover implements AxisTarget {
        /* section: variables */

        private final GraphComponent view;

        /* section: constructors */

        PointYMover (GraphComponent view) {
            this.view = view;
        }

        /* section: AxisTarget */

        public void setX (double value) {
            // Each setter keeps the other coordinate of the current view origin, so a
            // PathAnimationBase position update moves the view one axis per call.
            view.scrollTo (value, view.getViewOrigin ().getY ());
        }

        public void setY (double value) {
            view.scrollTo (view.getViewOrigin ().getX (), value);
        }
    }

    /**
     * passes progress on to alpha, rotation, shear and scale values
     */
    static final class ValueSet implements Progressive {
        /* section: variables */

        private final ProgressiveScalar alpha;
        private final ProgressiveScalar rotation;
        private final ProgressivePoint shear;
        private final ProgressivePoint scale;

        /* section: constructors */

        public ValueSet (boolean increasing) {
            // Default values: alpha follows or runs against the progress, rotation is 0, shear is
            // 0 and scale is 1.
            this (new ToggleLevel (increasing), FixedLevel.ZERO, FixedValue.ZERO, FixedValue.ONE);
        }

        public ValueSet (ProgressiveScalar alpha, ProgressiveScalar rotation, ProgressivePoint shear, ProgressivePoint scale) {
            this.alpha = alpha;
            this.rotation = rotation;
            this.shear = shear;
            this.scale = scale;
        }

        /* section: Progressive */
        
        public void setProgress (double progress) {
            // Passes the same progress to all four sources, so one call drives every value
            // applyTransform reads.
            alpha.setProgress (progress);
            rotation.setProgress (progress);
            shear.setProgress (progress);
            scale.setProgress (progress);
        }
    }

    /**
     * sets a flag on a realizer during an animation
     */
    static final class FlagSwitch implements AnimationHook {
        /* section: variables */

        private final NodeRealizer target;
        private final boolean startState;
        private final boolean endState;

        /* section: constructors */

        FlagSwitch (NodeRealizer target, boolean result) {
            this (target, false, result);
        }

        FlagSwitch (NodeRealizer target, boolean startState, boolean result) {
            this.target = target;
            this.startState = startState;
            this.endState = result;
        }

        /* section: AnimationHook */

        public void onPrepare () {
            // Sets fixed values without saving the old flag, so onFinish always leaves endState.
            target.setLocked (startState);
        }

        public void onFinish () {
            target.setLocked (endState);
        }
    }

    /**
     * hides an edge during an animation and afterwards sets the given visibility
     */
    static final class EdgeVisibilityHook implements AnimationHook {
        private final AbstractEdge edge;
        private final boolean visible;

        EdgeVisibilityHook (AbstractEdge edge, boolean visible) {
            this.edge = edge;
            this.visible = visible;
        }

        public void onPrepare () {
            // The edge is hidden for the whole run.
            edge.setVisible (false);
        }

        public void onFinish () {
            // The final visibility is the given one, not the one the edge had before.
            edge.setVisible (visible);
        }
    }

    /**
     * Passing this hook keeps AbstractAnimation from calling onStart and onEnd, so an animation's
     * end state remains after disposal.
     */
    static class NoOpHook implements AnimationHook {
        public void onPrepare () {
        }

        public void onFinish () {
        }
    }

    /**
     * maintains a constant value for both coordinates
     */
    static final class FixedValue implements MutablePoint, ProgressivePoint {
        /* section: constants */

        public static final FixedValue ZERO = new FixedValue (0);
        public static final FixedValue ONE = new FixedValue (1);

        /* section: variables */
        
        private final double value;

        /* section: constructors */

        public FixedValue (double level) {
            // One constant returned for both coordinates; setters and progress are ignored, so the
            // shared ZERO and ONE instances never change.
            this.value = level;
        }

        /* section: ProgressivePoint */

        public void setProgress (double progress) {
        }

        /**
         * Writes are ignored, so the constant stays fixed.
         */
        public void setX (double value) {
        }

        public void setY (double value) {
        }

        public double getX () {
            return this.value;
        }

        public double getY () {
            return this.value;
        }
    }

    /**
     * maintains a constant level
     */
    static final class FixedLevel implements ProgressiveScalar {
        /**
         * Shared constants; setProgress does nothing, so these instances never change.
         */
        public static final FixedLevel ZERO = new FixedLevel (0);
        public static final FixedLevel ONE = new FixedLevel (1);

        private final double value;

        public FixedLevel (double level) {
            this.value = level;
        }

        public void setProgress (double progress) {
        }

        public double getValue () {
            return value;
        }
    }

    /**
     * toggles the enabled state of a component
     */
    static final class LockToggle implements AnimationHook {
        /* section: variables */

        private final TextComponent component;
        private final boolean enabled;

        /* section: constructors */

        LockToggle (TextComponent component, boolean enabled) {
            this.component = component;
            this.enabled = enabled;
        }

        /* section: AnimationHook */

        public void onPrepare () {
            // The component is disabled for the run and set to the given state afterwards.
            component.setEnabled (false);
        }

        public void onFinish () {
            component.setEnabled (enabled);
        }
    }

    /**
     * interpolates linearly between two values, the same for both coordinates
     */
    final static class LinearValue implements ProgressivePoint {
        /* section: variables */

        private final double start;
        private final double end;
        private double progress = 0;

        /* section: constructors */

        public LinearValue (double start, double end) {
            this.start = start;
            this.end = end;
        }

        /* section: ProgressivePoint */

        public void setProgress (double progress) {
            this.progress = progress;
        }

        public double getX () {
            // Linear blend: from 1 to 3 at progress 0.25 gives 1.5, the same for both coordinates.
            return (1 - progress)*start + progress*end;
        }

        public double getY () {
            return (1 - progress)*start + progress*end;
        }
    }

    /**
     * a level that grows linearly with the progress up to a factor
     */
    static final class ScaledLevel implements ProgressiveScalar {
        private final double factor;
        private double progress;

        public ScaledLevel (double factor) {
            this.factor = factor;
        }

        public double getValue () {
            // Grows with the progress: factor 2π at progress 0.5 gives π.
            return progress*factor;
        }

        public void setProgress (double progress) {
            this.progress = progress;
        }
    }

    /**
     * a level that follows the progress, or runs against it
     */
    static final class ToggleLevel implements ProgressiveScalar {
        /* section: variables */

        private final boolean increasing;
        private double value;

        /* section: constructors */

        public ToggleLevel (boolean increasing) {
            this.increasing = increasing;
            // The initial value matches what setProgress(0) would give.
            this.value = increasing ? 0 : 1;
        }

        /* section: ProgressiveScalar */

        public double getValue () {
            return this.value;
        }

        public void setProgress (double progress) {
            // Increasing levels return the progress, otherwise one minus it, so 0.3 gives 0.3 or
            // 0.7.
            this.value = this.increasing ? progress : 1. - progress;
        }
    }

    /**
     * called before and after an animation
     */
    interface AnimationHook {
        /**
         * AbstractAnimation calls onPrepare from initAnimation and onFinish from disposeAnimation.
         */
        void onPrepare ();
        void onFinish ();
    }

    /**
     * moves a node along both axes
     */
    static final class TargetHolder implements AxisTarget {
        /* section: variables */
        
        private NodeRealizer target;

        /* section: constructors */

        public TargetHolder (NodeRealizer target) {
            // Can be null at construction, but a target must be set before setX or setY is called.
            this.target = target;
        }

        /* section: AxisTarget */

        public void setX (double value) {
            // Each axis goes straight to the node, so the base path animation moves the held node.
            target.setX (value);
        }

        public void setY (double value) {
            target.setY (value);
        }

        /* section: methods */

        public NodeRealizer getTarget () {
            return target;
        }

        public void setTarget (NodeRealizer target) {
            this.target = target;
        }
    }

    /**
     * briefly shifts the color of a node and enlarges it
     */
    static final class ShimmerAnimation implements Animation {
        /* section: variables */

        private final NodeRealizer target;
        private final long duration;
        private final DirtyRegionTracker callback;
        private Color startColor;
        private double startWidth;
        private double startHeight;
        private int db;
        private int dg;
        private int dr;

        /* section: constructors */

        ShimmerAnimation (NodeRealizer target, long duration, DirtyRegionTracker callback) {
            this.target = target;
            this.duration = duration;
            this.callback = callback;
        }

        /* section: Animation */

        public void initAnimation () {
            boolean z = NodeRealizer.LOOP_GUARD;
            // Size and stroke color are read here and restored on disposal; the stroke color must
            // not be null.
            startWidth = target.getWidth ();
            startHeight = target.getHeight ();
            startColor = target.getStrokeColor ();
            int r = startColor.getRed ();
            int g = startColor.getGreen ();
            int b = startColor.getBlue ();
            // Each channel above 128 moves down by up to 100 and the others move up, so every
            // channel shifts towards the middle of its range.
            if (r > 128) {
                dr = -100;
if (z) {
                dr = 100;
}
            }
            else {
                dr = 100;
            }
            if (g > 128) {
                dg = -100;
if (z) {
                dg = 100;
}
            }
            else {
                dg = 100;
            }
            if (b > 128) {
                db = -100;
if (z) {
                db = 100;
}
            }
            else {
                db = 100;
            }
            // Only the node is registered as a layer; its edges are not registered as overlays.
            if (callback != null) {
                callback.addLayer (target);
            }
        }

        public void calcFrame (double level) {
            // The level is folded so that the effect rises to its peak at 0.5 and falls back: 0.8
            // acts like 0.2.
            if (.5 <= level) {
                level = 1 - level;
            }
            // At the peak each channel moves by half its delta, so a red of 200 drops to 150; the
            // three-channel constructor gives an opaque color.
            Color color = new Color (clampChannel (startColor.getRed () + (int)(level*dr)), clampChannel (startColor.getGreen () + (int)(level*dg)), clampChannel (startColor.getBlue () + (int)(level*db)));
            target.setStrokeColor (color);
            // The node grows by up to 5 in width and height at the peak.
            target.setSize (startWidth + level*10, startHeight + level*10);
        }

        public void disposeAnimation () {
            if (callback != null) {
                callback.removeLayer (target);
            }
            // The start color and size are always restored, since this animation has no hook.
            target.setStrokeColor (startColor);
            target.setSize (startWidth, startHeight);
        }

        public long preferredDuration () {
            return duration;
        }

        /* section: helpers */

        private int clampChannel (int input) {
            // Keeps each channel within 0 to 255, the range java.awt.Color accepts.
            if (input < 0) {
                return 0;
            }
            if (input > 255) {
                return 255;
            }
            return input;
        }
    }
}
