/*
 * Turns mouse-wheel events on a GraphCanvas into zoom steps on the enclosing GraphComponent,
 * optionally with a short visual indicator animation. mouseWheelMoved computes the new zoom with
 * computeZoom, clamps it to the min/max limits and optionally to the graph's fit, applies it,
 * scrolls the view and then calls expandBounds. When animateZoom is on, startAnimation runs a
 * ZoomAnimation on an AnimationRunner. The animation's ZoomFrame draws itself each frame through
 * drawWheelIndicator. The handler, its animation and the frame share lastEvent, the animation
 * reference and the animating flag.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.anim.Animation;
import com.welneria.obf.graph.anim.AnimationEvent;
import com.welneria.obf.graph.anim.AnimationListener;
import com.welneria.obf.graph.anim.AnimationRunner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class WheelZoomHandler implements MouseWheelListener {
    private boolean reverseZoom = false;
    private boolean zoomEnabled = true;
    /**
     * Double.MIN_VALUE is the smallest positive double, so by default the clamp only keeps the
     * zoom above zero.
     */
    private double minZoom = Double.MIN_VALUE;
    private double maxZoom = Double.MAX_VALUE;
    private boolean animateZoom = false;
    private boolean constrainToBounds = false;
    private Color indicatorColor;
    /**
     * Set on every wheel event; startAnimation reads it for the indicator centre, and
     * drawWheelIndicator reads it for the rotation direction.
     */
    protected MouseWheelEvent lastEvent;
    private ZoomAnimation animation;
    /**
     * Toggled only by the runner listener; while true, startAnimation does not restart the running
     * animation.
     */
    private boolean animating = false;
    private AnimationRunner animationRunner;

    public WheelZoomHandler() {
        setIndicatorColor(new Color(60, 60, 60));
    }

    public void setConstrainToBounds(boolean b) {
        constrainToBounds = b;
    }

    public boolean isConstrainToBounds() {
        return constrainToBounds;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        lastEvent = e;
        // Events from any other source are ignored.
        if (e.getSource() instanceof GraphCanvas) {
            GraphCanvas canvas = (GraphCanvas) e.getSource();
            GraphComponent view = (GraphComponent) canvas.getParent();
            // Graph coordinates under the pointer are taken before zooming, so the same graph
            // point can be moved back under the pointer afterwards.
            double oldX = canvas.toGraphX(e.getX()); // <- x graph coordinates of event position
            double oldY = canvas.toGraphY(e.getY()); // <- y graph coordinates of event position
            double oldZoom = canvas.getZoom();
            int wheelRotation = 0;
            // Other scroll types leave the rotation at 0, which makes the event a no-op.
            if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                wheelRotation = e.getWheelRotation();
            } else if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                wheelRotation = e.getUnitsToScroll();
            }
            if (wheelRotation != 0) {
                Point2D origin = canvas.getViewCenter();
                double newZoom = computeZoom(oldZoom, wheelRotation);
                // Example: zoom 1.0 with rotation 3 gives 0.8 from computeZoom, then is clamped
                // into [minZoom, maxZoom].
                newZoom = Math.max(Math.min(newZoom, getMaxZoom()), getMinZoom());
                if (isConstrainToBounds()){
                    Rectangle graphBounds = view.getModel().getGraphBounds();
                    Dimension canvasSize = view.getCanvasDimension();
                    double w = graphBounds.width*newZoom;
                    double h = graphBounds.height*newZoom;
                    double vw = Math.max(10 , canvasSize.width - 10);
                    double vh = Math.max(10 , canvasSize.height - 10);
                    // Applies only for a positive raw rotation when the scaled graph fits inside
                    // the canvas less 10 pixels. The zoom is then replaced by the fit zoom: a
                    // 400x200 graph on an 810x410 canvas gives vw=800 and vh=400, so newZoom =
                    // min(2, 2) = 2.
                    if (wheelRotation > 0 && vw > w && vh >h) {
                        newZoom = oldZoom;
                        newZoom = Math.min( vw / graphBounds.width, vh / graphBounds.height);
                    }
                }
                // If clamping left the zoom unchanged, nothing is scrolled, refreshed or animated.
                if (newZoom != oldZoom) {
                    view.setZoom(newZoom);
                    if (shouldAnchorToPointer(e)) {
                        view.scrollTo(origin.getX(), origin.getY());
                        if (Flags.PORT_RANGE_EXTEND ) {
                            // <- move the graph coordinates of the cursor position in the new zoom to current event position
                            view.scrollTo(
                                    origin.getX() + oldX - canvas.toGraphX(e.getX()),
                                    origin.getY() + oldY - canvas.toGraphY(e.getY()));
                        }
                    } else {
                        // <- move the graph coordinates of the cursor position in the new zoom to current event position
                        view.scrollTo(
                                origin.getX() + oldX - canvas.toGraphX(e.getX()),
                                origin.getY() + oldY - canvas.toGraphY(e.getY()));

                    }
                    // Runs after the scroll so the graph plus a 20-unit margin stays reachable at
                    // the new zoom.
                    expandBounds(view);
                    view.refresh();
                    if (isAnimateZoom()) {
                        startAnimation(wheelRotation, oldZoom, newZoom);
                    }
                }
            }
        }
    }

    /**
     * Uses a fixed factor of 1.25 per event, whatever the rotation's size; only its sign counts.
     * Example: from 2.0, a positive rotation gives 1.6 and a negative one gives 2.5. reverseZoom
     * swaps the two.
     */
    protected double computeZoom(double oldZoom, int wheelRotation) {
        if (wheelRotation == 0) {
            return oldZoom;
        }

        if (reverseZoom) {
            wheelRotation *= -1;
        }
        double scale = 1.25;
        return wheelRotation > 0 ? oldZoom / scale : oldZoom * scale;
    }

    protected void expandBounds(GraphComponent view) {
        Rectangle bounds = view.getModel().getGraphBounds();
        view.ensureVisible(
                bounds.x - 20,
                bounds.y - 20,
                bounds.width + 40,
                bounds.height + 40);
    }

    /**
     * Holding Ctrl, or disabling zoom, selects the branch that keeps the graph point under the
     * pointer.
     */
    protected boolean shouldAnchorToPointer(MouseWheelEvent e) {
        return isZoomEnabled() &&
                (e.getModifiers() & InputEvent.CTRL_MASK) == 0;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean b) {
        zoomEnabled = b;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
    }

    public boolean isReverseZoom() {
        return reverseZoom;
    }

    public void setReverseZoom(boolean reverseZoom) {
        this.reverseZoom = reverseZoom;
    }


    /**
     * The animation and runner are created lazily. onFinish clears animation, so each finished run
     * leads to a fresh animation and runner on the next call. zoomIn is derived from the raw
     * rotation passed in by mouseWheelMoved.
     */
    void startAnimation(double wheelRotation, double oldZoom, double newZoom) {
        if ((lastEvent != null) && lastEvent.getSource() instanceof GraphCanvas) {
            GraphComponent view = (GraphComponent) ((GraphCanvas) lastEvent.getSource()).getParent();
            if (animation == null) {
                animation = new ZoomAnimation(this, view, true);
                animationRunner = new AnimationRunner(false);
                animationRunner.addListener(new AnimationListener() {
                    public void onAnimationEvent(AnimationEvent e) {
                        // phase 3 starts the animation, phase 4 ends it
                        if (e.getPhase() == 3) {
                            animating = true;
                            if (!Flags.PORT_RANGE_EXTEND )return;
                        }
                        if (e.getPhase() == 4) {
                            animating = false;
                        }
                    }
                });
                animationRunner.setTarget(view);
            }
            if (!animating) {
                // The indicator is centred on the event's pixel position, not its graph position.
                animation.zoomIn = wheelRotation > 0;
                animation.centerX = lastEvent.getX();
                animation.centerY = lastEvent.getY();
                animationRunner.start(animation);
            }
        }
    }


    public void setAnimateZoom(boolean animateZoom) {
        this.animateZoom = animateZoom;
    }

    public boolean isAnimateZoom() {
        return animateZoom;
    }


    /**
     * Draws the visual feedback representing the wheel rotation
     * that caused the current zoom change.
     */
    protected void drawWheelIndicator(Graphics2D gfx,
                                      int centerX, int centerY,
                                      int width, int height,
                                      double zoom,
                                      MouseWheelEvent lastEvent) {

        // The zoom argument is the frame's eased time, in 0 to 1 for a normal run. Alpha therefore
        // falls from 255 to 51: time 0.5 gives 255*(1-0.4) = 153.
        Color color = new Color(
                getIndicatorColor().getRed(),
                getIndicatorColor().getGreen(),
                getIndicatorColor().getBlue(),
                (int) (255 * (1 - 0.8 * zoom)));

        gfx.setStroke(LineStyle.DEFAULT);
        gfx.setColor(color);
        int cornerSize = 15;
        // A negative rotation draws corner curves bent toward the frame corner. The second path
        // bends them the other way.
        if (this.lastEvent.getWheelRotation() < 0) {
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);
            path.moveTo(centerX, centerY + cornerSize);
            path.curveTo(centerX, centerY, centerX, centerY, centerX + cornerSize, centerY);
            gfx.draw(path);

            // draw mirrored corners
            AffineTransform mt = AffineTransform.getScaleInstance(-1, 1);
            mt.translate(-2 * centerX - width, 1);
            gfx.draw(mt.createTransformedShape(path));
            mt = AffineTransform.getScaleInstance(1, -1);
            mt.translate(1, -2 * centerY - height);
            gfx.draw(mt.createTransformedShape(path));
            mt = AffineTransform.getScaleInstance(-1, -1);
            mt.translate(-2 * centerX - width, -2 * centerY - height);
            gfx.draw(mt.createTransformedShape(path));

            // When Flags.PORT_RANGE_EXTEND is false, drawing stops after the first corner set.
            // Otherwise the second set is drawn as well.
            if (!Flags.PORT_RANGE_EXTEND)return;
        }
        GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 5);
        path.moveTo(centerX, centerY + cornerSize);
        path.curveTo(centerX + cornerSize, centerY + cornerSize, centerX + cornerSize, centerY + cornerSize, centerX + cornerSize, centerY);
        gfx.draw(path);

        // draw mirrored corners
        AffineTransform mt = AffineTransform.getScaleInstance(-1, 1);
        mt.translate(-2 * centerX - width, 1);
        gfx.draw(mt.createTransformedShape(path));
        mt = AffineTransform.getScaleInstance(1, -1);
        mt.translate(1, -2 * centerY - height);
        gfx.draw(mt.createTransformedShape(path));
        mt = AffineTransform.getScaleInstance(-1, -1);
        mt.translate(-2 * centerX - width, -2 * centerY - height);
        gfx.draw(mt.createTransformedShape(path));
    }

    public void setIndicatorColor(Color indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public Color getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * The class which implements the animation that should be displayed with
     * each zoom in/out.
     * <p/>
     * The actual visual feedback is created by repeatedly calling the <code>drawWheelIndicator</code>
     * of its enclosing class.
     *
     * @see com.welneria.obf.diagram.WheelZoomHandler#drawWheelIndicator(java.awt.Graphics2D,int,int,int,int,double,java.awt.event.MouseWheelEvent)
     */
    static class ZoomAnimation implements Animation {
        double centerX, centerY;
        GraphComponent view;
        AffineTransform transform;
        boolean zoomIn;
        double startScale;
        ZoomFrame frame;
        Drawable layer;
        private final WheelZoomHandler handler;

        ZoomAnimation(WheelZoomHandler handler, GraphComponent view, boolean zoomIn) {
            this.handler = handler;
            frame = new ZoomFrame(this);
            this.view = view;
            this.zoomIn = zoomIn;
        }

        /**
         * Eases with 1 - 1/(1+t)^4, so t=0.5 gives about 0.80 and t=1 gives 0.9375; the curve
         * never reaches 1. Zooming in shrinks the square from 100 to about 53 pixels, and zooming
         * out grows it from 50 to about 97, centred on the event position.
         */
        public void update(double timeInPercent) {
            double time;
            if (timeInPercent > 0) {
                time = 1 - 1 / ((1 + timeInPercent) * (1 + timeInPercent) * (1 + timeInPercent) * (1 + timeInPercent));
            } else {
                time = timeInPercent;
            }
            double offset = 50;
            double size = zoomIn ? offset + 50 * (1 - time) : offset + 50 * time;
            frame.setFrame(centerX - .5 * size, centerY - .5 * size, size, size);
            frame.scale = time;
        }

        /**
         * Removes the layer added in onStart and clears the handler's reference so that the next
         * startAnimation builds a new animation.
         */
        public void onFinish() {
            view.removeNode(layer);
            handler.animation = null;
        }

        public void onStart() {
            layer = new ZoomLayer(view, frame);
            view.addSelection(layer);
        }

        public long getDuration() {
            return 500;
        }

        /**
         * As a java.awt.Rectangle it keeps int bounds, so the double frame set by update is
         * widened to the enclosing integer rectangle.
         */
        static class ZoomFrame extends Rectangle implements Drawable {
            int index;
            public double scale;
            private final ZoomAnimation animation;

            ZoomFrame(ZoomAnimation animation) {
                this.animation = animation;
            }

            public void draw(Graphics2D gfx) {
                animation.handler.drawWheelIndicator(gfx, x, y, width, height, scale, animation.handler.lastEvent);
            }
        }
    }
}
