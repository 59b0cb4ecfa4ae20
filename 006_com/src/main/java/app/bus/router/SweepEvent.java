/*
 * Describes one event of a sweep over points along a single axis. Events sort by their coordinate
 * on that axis, and events at the same coordinate sort by kind, so starts come before points and
 * points before ends. Package code builds events through constructors that take an extra tag
 * argument, which is never stored. It reads them back through static accessors, since the getters
 * are private.
 */
package app.bus.router;

class SweepEvent implements Comparable
{
    /** <code>Item</code> is about to start the point set. */
    private static final int START = 0;

    /** <code>Item</code> is above, below or right next to this sweepline position. */
    private static final int POINT = 1;

    /** <code>Item</code> has just left the point set */
    private static final int END = 2;
    
    
    private final int kind;
    private final app.geom.Point2 point, otherPoint;
    private final boolean horizontal, fixed;
    
    /** Creates a <code>POINT</code> <code>SweepEvent</code>. */
    private SweepEvent(app.geom.Point2 point, boolean horizontal)
    {
        // A point event has no second point and is never fixed.
        this(point, null, POINT, horizontal, false);
    }
    
    /** Creates an event of the given kind. */
    private SweepEvent(app.geom.Point2 point, app.geom.Point2 otherPoint, int kind, boolean horizontal, boolean fixed)
    {
        this.otherPoint = otherPoint;
        this.kind = kind;
        this.point = point;
        this.horizontal = horizontal;
        this.fixed = fixed;
    }

    private int getKind()
    {
        return kind;
    }

    private double getPosition()
    {
        // The horizontal flag decides which coordinate of the point RouterUtil.coordinate returns
        // as the sweep position.
        return RouterUtil.coordinate(point, horizontal);
    }
    
    private app.geom.Point2 getPoint()
    {
        return point;
    }

    private boolean isHorizontal()
    {
        return horizontal;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * Comparing with an object that is not a SweepEvent throws ClassCastException from the cast.
     */
    public int compareTo(Object o)
    {
        SweepEvent event = (SweepEvent)o;
        int c = RouterUtil.compare(getPosition(), event.getPosition());

        // At equal positions the numeric kinds decide: START 0, POINT 1, END 2. For example, a
        // START and an END at the same position order START first.
        return c == 0
            ? graph.transform.NumberUtil.compare(getKind(), event.getKind())
            : c;
    }

    public String toString()
    {
        return new StringBuffer()
            .append("SweepEvent [")
            .append(kindName(kind))
            .append(", horizontal=").append(horizontal)
            .append(", fixed=").append(fixed)
            .append(", ").append(point)
            .append(']')
            .toString();
    }

    private static String kindName(int kind)
    {
        switch (kind) {
        case START : return "START";
        case POINT : return "POINT";
        case END : return "END";
        // Only the three declared kinds have names; any other value prints as NONE.
        default : return "NONE";
        }
    }

    /** Package-level access to the <code>POINT</code> constructor. */
    SweepEvent(app.geom.Point2 point, boolean horizontal, NodeFlagProvider tag)
    {
        this(point, horizontal);
    }

    /** Package-level access to the general constructor. */
    SweepEvent(app.geom.Point2 point, app.geom.Point2 otherPoint, int kind, boolean horizontal, boolean fixed, NodeFlagProvider tag)
    {
        this(point, otherPoint, kind, horizontal, fixed);
    }

    /**
     * These static accessors let package code read the private getters of an event.
     */
    static boolean horizontalOf(SweepEvent sweep)
    {
        return sweep.isHorizontal();
    }

    static app.geom.Point2 pointOf(SweepEvent sweep)
    {
        return sweep.getPoint();
    }
    
    static int kindOf(SweepEvent sweep)
    {
        return sweep.getKind();
    }
}
