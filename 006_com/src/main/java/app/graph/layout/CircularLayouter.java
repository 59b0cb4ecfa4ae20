package app.graph.layout;

import app.geom.Angles;
import app.geom.Point2;
import app.layout.BaseLayouter;
import app.layout.Diagram;
import app.layout.EdgeRouter;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.centrality.LayoutStrategy;

import java.awt.geom.Rectangle2D;

/**
 * Places every node on a circle centred at the origin, in the order returned by the active
 * sequencer; the previous centre of the nodes is not kept.
 */
public class CircularLayouter extends BaseLayouter {
    /**
     * The associated graph.
     */
    Diagram graph;
    /**
     * The sequencer that determines which nodes come where on the circle.
     */
    private LayoutStrategy customSequencer;
    /**
    * The radius of the circle where the nodes are placed when automatic
    * radius calculation is disabled.
    */
    double circleRadius;
    /**
     * The spacing between the nodes on the circle in pixels.
     */
    int spacing;
    /**
     * Enables or disables automatic radius calculation for the circle containing
     * all the nodes.
     */
    boolean autoRadius;
    /**
     * Stores the radius of the circle used by the last node placement.
     */
    private double radius;

    /**
    * Stores the lower bound for the automatically calculated radius.
    */
    private double minimumGap;


    /**
     * The maximum width or height among all nodes.
     */
    double maxNodeExtent;
    /**
     * The extent of each node (max len diam) plus spacing, in sequence order.
     */
    private double[] nodeSpans;
    /**
     * Total length (in pixels) all the nodes would take in the circle.
     */
    double totalSpan;
    /**
     * If this field is true, the default sequencer orders the nodes by their
     * polar angle around the center of their bounding box.
     */
    boolean centered = false;
    /**
     * Angle subtracted from the polar angle of each node when sequencing.
     */
    private double angleOffset = 0;

    /**
     * Indicates if a sequencer was set.
     */
    private boolean customSequencerSet = false;

    /**
     * The lazily created default sequencer of nodes.
     */
    private LayoutStrategy defaultSequencer;
    private double startAngle = 0;
	/**
	 * Shared by all instances. Each method copies it on entry, so a change made during a call only
	 * takes effect on the next call. A nonzero value cuts the loops short, and in doLayout it also
	 * runs the even placement after the automatic one.
	 */
	public static int stopFlag;

	/**
	 * 布局开始角度；0度为水平方向
	 */
	public double getStartAngle() {
		return startAngle;
	}

	/**
	 * Used as radians: it is added to radian increments and passed straight to Math.cos and
	 * Math.sin.
	 */
	public void setStartAngle(double startAngle) {
		this.startAngle = startAngle;
	}

   double getAngleOffset() {
		return angleOffset;
	}

    /**
     * Radians; subtracted from the Math.atan2 result in RadialSequencer before sorting.
     */
    void setAngleOffset(double angleOffset) {
		this.angleOffset = angleOffset;
	}

	/**
    * Specifies whether or not the node placement's view should be centered. This
    * option is only used if no sequencer is set via <CODE>setNodeSequencer()</CODE>.<BR>
    * Default is <CODE>false</CODE>.
    */
   public boolean isCentered() {
		return centered;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
		// Dropping the cached sequencer makes the next getSequencer build the kind that matches
		// the new flag. This has no effect once a custom sequencer is set.
		defaultSequencer = null; // reset
	}

	/**
     * Creates and initializes the circular layouter.
     */
    public CircularLayouter() {
        // initial values
        circleRadius = 200;
        spacing = 30;
        autoRadius = true;
        // Serves as the floor for maxNodeExtent, which doLayout passes on as the minimum radius.
        minimumGap = 5;
    }

    /**
     * Defines the space between the extents of different nodes.
     *
     * @param space the spacing (in pixels) to be used.
     */
    public void setSpacing(int space) {
        // Added to every node's extent in measureNodes, so n nodes add n * spacing to totalSpan.
        // No range check is made.
        spacing = space;
    }

    /**
     * Returns the spacing between the nodes.
     *
     * @return spacing between the node extents around the circle.
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * Defines the radius of the circle for node placement. Negative values are
     * replaced by 0. If automatic radius is enabled this value is only stored.
     * In order to disable the automatic radius calculation use the
     * <CODE>setAutoRadius()</CODE> method.
     *
     * @param value the circle radius for the node placement.
     */
    public void setCircleRadius(double value) {
        if (value < 0)
            value = 0;
        circleRadius = value;
    }

    /**
     * Returns the radius of the circle for node placement. If automatic radius
     * is enabled this value is of no effect. It only holds the value set via
     * <CODE>setCircleRadius()</CODE>.
     */
    public double getCircleRadius() {
        return circleRadius;
    }


    /**
     * Defines the lower bound for the automatically calculated radius.
     *
     * @param gap the minimum radius (in pixels) to be used.
     */
    public void setMinimumGap(double gap) {
        // Not clamped. doLayout raises maxNodeExtent to this value before using it as the minimum
        // radius.
        minimumGap = gap;
    }

    /**
     * Returns the lower bound for the automatically calculated radius.
     *
     * @return the minimum radius used with automatic radius calculation.
     */
    public double getMinimumGap() {
        return minimumGap;
    }


    /**
     * Enables or disables using automatic radius calculation for circular
     * nodes placement.
     * <p>
     * When parameter <CODE>auto</CODE> is set to <CODE>false</CODE> the 
     * circular placement 
     * shall use the radius set by method <CODE>setCircleRadius()</CODE>; otherwise the
     * radius of the circle of nodes will be automatically calculated 
     * based on the number and extent of the nodes and the node spacing as set 
     * by the method
     * <CODE>setSpacing()</CODE>.
     * 
     * @param auto automatic radius calculation enabled.
     */
    public void setAutoRadius(boolean auto) {
        autoRadius = auto;
    }

    /**
     * Returns whether or not automatic radius calculation is enabled for 
     * circular placement.
     */
    public boolean isAutoRadius() {
        return autoRadius;
    }

    /**
     * Defines a sequencer that finds a sequence of the positions of the nodes 
     * in the circle. If no sequencer is set the default behavior will be used
     * that depends on the positions of the nodes (see <CODE>isCentered()</CODE>).
     *
     * @param seq the sequencer to be used.
     */
    public void setNodeSequencer(LayoutStrategy seq) {
        customSequencer = seq;
        // After any call, even with null, getSequencer returns customSequencer and the default is
        // never used again.
        customSequencerSet = true;
    }

    /**
    * Returns the sequencer set via <CODE>setNodeSequencer</CODE> or, if none
    * has been set, the default sequencer.
    * @see #setNodeSequencer
    */
	public LayoutStrategy getSequencer() {
		if (customSequencerSet)
			return customSequencer;
		// Built on first use and cached until setCentered clears it.
		if (defaultSequencer == null) { // return default rotator
			if (centered) {
				defaultSequencer = new RadialSequencer(this);
				// With stopFlag nonzero, the radial sequencer is replaced by a GraphLayouter, and
				// that is what gets cached.
				if(stopFlag==0) {
					return defaultSequencer;
				}	
			}
			defaultSequencer = new GraphLayouter();
		}
		return defaultSequencer;
	}

    /**
    * Returns the radius of the circle that has been in use by the last run.
    */
    public double getRadius() {
        return radius;
    }

    /**
     * Checks if this layouter can layout the contents of the specified graph or
     * not. This implementation ignores the content of the graph and always
     * returns <CODE>true</CODE>. See comments to <CODE>doLayout</CODE> for
     * detailed usage information about this implementation.
     */
    @Override
    public boolean canLayout(Diagram graph) {
        return true;
    }

    //--------------------------------------------------------------------------
    //                                                               LAYOUT PHASE

    /**
     * Places all nodes of the given graph on a circle, in the order given
     * by the active sequencer.
     *
     * @param graph the graph whose content shall be laid out.
     */
    @Override
    public void doLayout(Diagram graph) {
        // Kept in a field so that nodeSize and placeNodesOnCircle can read node sizes and set
        // positions.
        this.graph = graph;
        EdgeRouter.resetEdgeBends(graph);

        LayoutStrategy seq = getSequencer();

        // position is center of whole graph
        if (!customSequencerSet && centered) {
            // The centre must be set before sequence() runs, because the sort angles are measured
            // from it. It is the centre of the current node bounds.
            RadialSequencer rs = (RadialSequencer) seq;
            Rectangle2D box = EdgeRouter.nodesBounds(graph, graph.nodeCursor());
            rs.setCenter(new Point2(box.getCenterX(), box.getCenterY()));
        }

        NodeCursor nc = seq.sequence(graph);

        if (isAutoRadius()) {
            // place nodes on circle with a radius derived from the node extents
            measureNodes(nc);
            if (maxNodeExtent < minimumGap)
                maxNodeExtent = minimumGap;
            // The radius is at least max(largest node extent, minimumGap). For extents 40, 60, 20
            // with spacing 30, totalSpan is 210 and 210 / 2π ≈ 33.4, so 60 is used.
            radius = placeNodesOnCircle(nc, maxNodeExtent);
            if (stopFlag==0)
                return;
        }
        // Reached when autoRadius is off, or when stopFlag is nonzero. In that case it overwrites
        // the automatic result.
        radius = circleRadius;
        placeNodesEvenly(nc, 0);
    }

    /**
     * Places the nodes on the circle in cursor order, giving each node an arc
     * proportional to its extent. Returns the radius used.
     */
    double placeNodesOnCircle(NodeCursor nc, double minimumRadius) {
        double angle; //  position where the current node is placed
        double x, y; // temporary node position on the circle
        // The local stopFlag shadows the static field and stays fixed for this call.
        int carg,stopFlag=CircularLayouter.stopFlag;
        int lim = nc.size();
        double incr = 360.0 / lim; // degrees
        incr = Angles.toRadians(incr);

        // nodeSpans must be filled in the same cursor order as the loop below, because index i
        // stands for the i-th node from toFirst.
        measureNodes(nc); // set maxNodeExtent
        double meanNodeLen = totalSpan / lim;
        // The circumference equals totalSpan, so the spans fit end to end. A totalSpan of 210
        // gives about 33.4. With no nodes, the loop is skipped and minimumRadius is returned.
        double rad = totalSpan / (2 * Math.PI); // calculate radius
        if (rad < minimumRadius)
            rad = minimumRadius;

        // start half of the first node's arc before the start angle so that
        // the first node is centered on it
        nc.toFirst();
        double preAngle=0;
        angle = startAngle;
        // Starts half of the first node's arc back, so that the first node lands exactly on
        // startAngle.
        if (nodeSpans.length>0)
        	angle = startAngle - (incr / meanNodeLen * nodeSpans[0]/2);
        
        for (int i = 0; i < lim; i++) {
            carg = i;
            // incr / meanNodeLen * span equals span / totalSpan of a full turn, so all arcs
            // together make one turn. Spans 70, 90, 50 get 1/3, 3/7 and 5/21 of the circle.
            double diff = incr / meanNodeLen * nodeSpans[carg];
            // Each node sits at the midpoint of its arc: half the arc before it and half after.
            angle = angle + (diff / 2);
            x = Math.cos(angle) * rad;
            y = Math.sin(angle) * rad;
             angle = angle + (diff / 2);

            preAngle = angle;
            if(stopFlag!=0)
            	return preAngle;
            graph.setPosition(nc.node(), x, y);
            nc.next();
		      if(stopFlag!=0)
		      	return rad;
        }
        return rad;
    }

    /**
     * Place the nodes on the circle. Place the nodes evenly on the
     * circle.
     */
    void placeNodesEvenly(NodeCursor nc, double UNUSED) {
        double x, y; // temporary node position on the circle
        double diff;
        int stopFlag=CircularLayouter.stopFlag;

        // Every node gets the same angle whatever its size; 4 nodes are a quarter turn apart,
        // starting at startAngle. Always uses circleRadius, never the automatic radius.
        diff = 360.0 / (nc.size()); // angle between ordered nodes
        diff = Angles.toRadians(diff);
        double angle = startAngle;

        nc.toFirst();
        while (nc.valid()) {
            x = Math.cos(angle) * circleRadius;
            y = Math.sin(angle) * circleRadius;
            angle += diff;
            // Covers calls made before doLayout has set graph; the graph is taken from the first
            // node's owner.
            if (graph == null)
            {
                graph = (Diagram) nc.node().owner();
            } // initalize graph
            graph.setPosition(nc.node(), x, y);
            nc.next();
            if(stopFlag!=0)
            	return;
        }
    }

    /**
     * Returns the maximum value either of width or height of
     * the specified node.
     */
    double nodeSize(Node3 node) {
        double w = graph.width(node);
        double h = graph.height(node);

        // The longer side is what reserves room along the circle, so a 40x10 node counts as 40.
        return w > h ? w : h;
    }

    /**
     * Calculates the maximum node extent (max len diam) and the sum
     * of all node extents plus spacing between these.
     */
    void measureNodes(NodeCursor nc) {
        int stopFlag=CircularLayouter.stopFlag;
        double t;
        int len = 0;
        // totalSpan, nodeSpans and maxNodeExtent are all rebuilt on each call, so repeated calls
        // do not add up.
        totalSpan = 0;
        len = nc.size();
        nodeSpans = new double[len];
        maxNodeExtent = 0;
        nc.toFirst();

        // store data and calculate totalLen
        for (int j = 0; j < nodeSpans.length; ++j) {
            t = nodeSize(nc.node()); // len diam
            // The spacing after the last node is the gap back to the first node around the circle.
            nodeSpans[j] = t + spacing;
            maxNodeExtent = Math.max(maxNodeExtent, t);
            totalSpan += nodeSpans[j];
            nc.next();
            if(stopFlag!=0)
            	return;
        }
    }

}

/* vim:sw=4:ts=4:sts=4:et!:
 */
