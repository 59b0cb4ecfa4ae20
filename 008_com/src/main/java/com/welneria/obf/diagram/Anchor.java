package com.welneria.obf.diagram;

/**
 * An anchor fixes where the end point of an edge lies on a node.
 * Anchors are ordered by their position.
 */
public abstract class Anchor implements Comparable
    {
    /**
     * Flag for a change of the x coordinate.
     */
    public static final byte FLAG_X    = 1;
    /**
     * Flag for a change of the y coordinate.
     */
    public static final byte FLAG_Y    = 2;
    /**
     * Flag for a change of both coordinates.
     */
    public static final byte FLAG_BOTH = 3;
    /**
     * Flag for no change.
     */
    public static final byte FLAG_NONE = 0;

    private Object userObject;

    private double position;

    /**
     * Initializes the position and uses the renderer of <code>Anchor.UNBOUNDED</code>.
     * @param position the position used to order anchors.
     */
    protected Anchor(final double position)
        {
        this(position, null);
        }

    /**
     * Initializes the position and the renderer.
     * @param position the position used to order anchors.
     * @param renderer the renderer; null for the one of <code>Anchor.UNBOUNDED</code>
     */
    protected Anchor(final double position,
        final Drawable renderer)
        {
        this(position, renderer, null);
        }

    /**
     * @param position the position used to order anchors.
     * @param renderer the renderer; null for the one of <code>Anchor.UNBOUNDED</code>
     * @param userData stored metadata
     */
    protected Anchor(final double position, final Drawable renderer,
            final Object userData)
        {
        this.position = position;
        // A null renderer takes the one from UNBOUNDED, which ignores both arguments.
        this.renderer = renderer != null ? renderer
                : UNBOUNDED.getRenderer(null, null);
        this.userObject = userData;
        }

    /**
     * Returns the user object stored in this <code>Anchor</code>.
     * @see #setUserObject(Object)
     */
    public Object getUserObject()
        {
        return userObject;
        }

    /**
     * Sets the user object stored in this <code>Anchor</code>.
     * @see #getUserObject()
     */
    protected void setUserObject(final Object userObject)
        {
        this.userObject = userObject;
        }

    /**
     * Returns the position used to order anchors.
     */
    public double getPosition()
        {
        return position;
        }

    /**
     * Changes the coordinates of <code>target</code> that this anchor governs.
     * @return the given flags combined with the flags of the changed coordinates.
     * @see #matches(com.welneria.obf.graph.geom.Point2, com.welneria.obf.graph.geom.Point2, byte)
     */
    public abstract byte apply(final com.welneria.obf.graph.geom.Point2 touch,
            java.awt.geom.Point2D.Double target, byte modificationFlags);

    /**
     * Tells whether <code>touch</code> satisfies this anchor.
     */
    public abstract boolean matches(
            final com.welneria.obf.graph.geom.Point2 start,
            final com.welneria.obf.graph.geom.Point2 touch,
            byte modifiedFlagsThus);

    /**
     * Orders anchors by their position.
     * @throws ClassCastException if the other Object is not an <code>Anchor</code>.
     */
    public int compareTo(Object o)
        {
        com.welneria.obf.diagram.Anchor anchor2 = (com.welneria.obf.diagram.Anchor)o;
        final double position1 = getPosition();
        final double position2 = anchor2.getPosition();
        // Comparison uses the position only; anchors with equal positions compare equal,
        // regardless of kind or data.
        return com.welneria.obf.graph.util.Sorter.compare(position1, 
                position2);
        }

    /**
     * Not final, and set in the constructor after position.
     */
    private Drawable renderer;

    /**
     * Returns the renderer of this anchor.
     * @see Drawable
     */
    public Drawable getRenderer(Connector2 connector, com.welneria.obf.graph.geom.Point2 point)
        {
        return this.renderer;
        }

    /**
     * Creates an anchor that sets the x coordinate (horizontal) or the
     * y coordinate to the given value.
     */
    public static Anchor createFixed(double position, Drawable renderer,
            boolean horizontal, double pixelValue)
        {
        return new FixedAnchor(position, renderer, horizontal, pixelValue, 
                null);
        }

    public static Anchor createFixedWithData(double position, Drawable renderer,
            boolean horizontal, double pixelValue, Object userData)
        {
        return new FixedAnchor(position, renderer, horizontal, pixelValue, 
                userData);
        }

    /**
     * Pins a single coordinate to a constant value; the other coordinate is kept.
     */
    static class FixedAnchor extends Anchor
        {
        private final boolean horizontal;
        private final double value;

        public FixedAnchor(double position, Drawable renderer,
                boolean horizontal, double pixelValue, Object userData)
            {
            super(position, renderer, userData);
            this.horizontal = horizontal;
            this.value = pixelValue;
            }

        public byte apply(final com.welneria.obf.graph.geom.Point2 touch,
                java.awt.geom.Point2D.Double result, byte result__delta)
            {
            if (horizontal)
                {
                result.setLocation(value, result.getY());
                result__delta |= FLAG_X;
                }
            else
                {
                result.setLocation(result.getX(), value);
                result__delta |= FLAG_Y;
                }
            return result__delta;
            }

        public boolean matches(
                final com.welneria.obf.graph.geom.Point2 nodeCenter,
                final com.welneria.obf.graph.geom.Point2 touch,
                byte sourceDelta)
            {
            if (horizontal)
                {
                // Exact double equality: a touch that differs by any rounding error does not
                // match.
                return touch.x == value;
                }
            else
                return touch.y == value;
            }
        }

    /**
     * Anchor that changes nothing and draws nothing.
     */
    public final static Anchor UNBOUNDED = new Anchor(0.0,
            new Drawable()
        {
        public void draw(java.awt.Graphics2D g)
            {}
        public java.awt.Rectangle getBounds()
            {
            return new java.awt.Rectangle(0,0,-1,-1);
            }
        })
        {
        public byte apply(final com.welneria.obf.graph.geom.Point2 touch,
                java.awt.geom.Point2D.Double result, byte result__delta)
            {
            // Returns the flags unchanged, leaving the target as it is.
            return result__delta;
            }

        public boolean matches(
                final com.welneria.obf.graph.geom.Point2 nodeCenter, 
                final com.welneria.obf.graph.geom.Point2 touch, byte sourceDelta)
            {
            // Never matches, so it is never picked for a touch point.
            return false;
            }
        };
    }
