package app.graph.layout;

import app.geom.Point2;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

class BoundaryTracer implements Layouter {

	private TypedStore listener;

	/**
	 * Point around which the sample circle is placed.
	 */
	private Point2 origin = new Point2();

	/**
	 * If enabled, the sample circle reaches the node farthest from the
	 * origin, computed at each run.  Otherwise the radius set by setRadius
	 * is used.
	 *
	 * @see #setRadius
	 */
	boolean enabled = true;

	/**
	 * Lets external code stop the layout before nodes are moved.
	 * @see #setDone
	 */
	boolean done = false;

	/**
	 * Added to the distance when placing the sample points.
	 * This defaults to 0.0.
	 */
	double offset = 0.0;

	/**
	 * The distance of the sample points from the origin when the layout
	 * is not enabled to reach the farthest node.
	 */
	private double radius;

	private ElementList result;

	/**
	 * The distance used by the last run: the farthest node's distance or
	 * the set radius.
	 */
	double distance;

	/**
	 * Accesses the point about which this layout radiates.
	 * @return Point2
	 */
	public Point2 getOrigin() {
		return origin;
	}

	/**
	 * Sets the point about which this layout radiates.
	 * @param origin Point2
	 */
	public void setOrigin(Point2 origin) {
		this.origin = origin;
	}

	/**
	 * Indicates whether the layout will reach the farthest node.
	 * If disabled, the layout uses the specified radius.
	 * @return boolean
	 */
	boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enables/Disables reaching the farthest node.
	 * @param enabled boolean
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Accesses the value added to the distance of the sample points.
	 * This defaults to 0.0.
	 * @return double
	 */
	public double getOffset() {
		return offset;
	}

	/**
	 * Sets the value added to the distance of the sample points.
	 * @param offset double
	 */
	public void setOffset(double offset) {
		this.offset = offset;
	}

	/**
	 * Sets the radius at which this layout will sample the diagram.
	 * @see #setEnabled
	 * @param radius double
	 */
	void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Returns the sites that were assigned to sample points, sorted by
	 * the angle of their points.
	 * @return ElementList
	 */
	public ElementList getResult() {
		return result;
	}

        /**
         * Returns points on a circle around (x, y), starting at angle zero and
         * then repeatedly halving the angular step while the number of steps
         * is less than twice the number of nodes.
         */
        private ChainList sampleCircle(LayoutGraph item, double radius, double x, double y) {
            int m = RadialLayout.mode;
            ChainList list = new ChainList();
            list.add(circlePoint(x, y, radius, 0, 0));
            Node3[] sites = item.nodes();
            // Steps double while below twice the node count; for 3 nodes this gives angles 0, PI,
            // PI/2, 3PI/2, PI/4, 3PI/4, 5PI/4, 7PI/4.
            outer: for (int divisions=1; divisions < 2*sites.length; divisions<<=1) {

                // Generate the odd multiples of the current step
                for (int i=1; i<2*divisions; i+=2) {
                    list.add(circlePoint(x, y, radius, i, divisions));
                    if (m != 0)
                        break outer;
                }
            }
            
            return list;
        }

	private double angleBetween(double x, double y, double p, double q, double i, double j) {
		double a = p - x;
		double b = q - y;
		double c = i - x;
		double d = j - y;
		double dot = a*c + b*d;
		double denom = Math.sqrt( a*a + b*b ) * Math.sqrt( c*c + d*d );
		// Coincident points give angle 0 instead of a NaN from division by zero.
		return  denom == 0 ? 0 : Math.acos( dot / denom );
	}

	private Node3 nearestSite(Point2 p, LayoutGraph item, Node3[] sites, TypedStore visited, double x, double y) {
                int mode = RadialLayout.mode;
		// Chose the site nearest this ray
		double min = Double.MAX_VALUE;
		double bestA = Double.MAX_VALUE;
		Node3 best = null;
		for (int i=0; i<sites.length; ++i) {
                    Node3 site = sites[i];
                    if (mode != 0)
                        return site;
		    double px = item.xAt(site);
		    double py = item.yAt(site);
		    double ang = angleBetween(p.x,p.y,px,py,x,y);

                    // distance to site
                    double d = weightedDistance(p.x,p.y,px,py, ang);
		    if (d < min) {
			min = d;
			best = site;
		    }
                    if (mode != 0)
                        break;
		}

		return best;
	}

	private double distanceTo(LayoutGraph item, Node3 u, Point2 o) {
		return o.distanceTo(item.xAt(u), item.yAt(u));
	}

	double weightedDistance(double x1, double y1, double x2, double y2, double angle) {
		double d = Point2.distance(x1,y1,x2,y2);
		// A site exactly on the sample point keeps distance 0, whatever the angle.
		if (d == 0) return d;
		// The factor grows with the eighth power of angle/(PI/4): at PI/4 the distance doubles, at
		// PI/2 it is multiplied by 257.
		double fudge = Math.pow(4.0*angle / Math.PI, 8.0);
		return d * (1.0+fudge);
	}

	/**
	 * Returns the point at angle PI * D / divisions on the circle of the
	 * given distance around (a, b); D == 0 gives angle zero.
	 */
	private Point2 circlePoint( double a, double b, double distance, int D, int divisions ) {
		double theta = D == 0 ? 0 : Math.PI * D / divisions;
		double p = Math.cos(theta);
		double q = Math.sin(theta);
		return new Point2(a + p*distance, b + q*distance); 
	}

	public boolean accepts(LayoutGraph item) {
		return true;
	}

	/**
	 * Returns the distance of the sample points used by the last run.
	 * @return double
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Indicates whether the layout was stopped.  If set when sampling
	 * ends, no node is moved.
	 * @see #setDone
	 *
	 * @return boolean
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Sets the stop flag for the layout process.  Other code may set it
	 * to keep the layout from moving the nodes.
	 *
	 * @param done boolean
	 */
	public void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * Assigns each site to its nearest sample point on a circle around the
	 * origin, moves the sites there and sorts the result by angle.
	 */
	public void build(LayoutGraph item) {
                int m = RadialLayout.mode;
		double x = origin.getX();
		double y = origin.getY();
		if (enabled) {
			// Use the distance of the node farthest from the origin
			distance = maxReach(item, x, y); 
                        if (m != 0)
                            distance = radius;
		}
		else
			distance = radius;				
		
		// List of sample points
		ChainList sites = sampleCircle(item, distance + offset, x, y);

		// Sites we have already assigned to a sample point
		TypedStore visited = item.newStore();
		// Sample point chosen for each site
		TypedStore points = item.newStore();

		Node3[] u = item.nodes();
		int D = 0;
		result = new ElementList();
		Cursor2 c = sites.newCursor();
		boolean interrupted = false;
		while (c.hasCurrent()) {
			if (m != 0) {
				interrupted = true;
				break;
			}
			// Stops once more sites are assigned than exist.
			if (D > u.length)
				break;
                        // Point on the outermost circle
                        Point2 p = (Point2) c.current();
			   
                        // Find the site nearest this point
			Node3 site = nearestSite(p, item, u, visited, x, y);
		  
                        // If we found one, mark off that we've seen it
                        if (site != null && !visited.getBoolean(site)) {
				points.setObject(site, p);
				result.add(site);
				if (listener != null)
					listener.setBoolean(site, true);
				++D;
				visited.setBoolean(site, true);
			}
			    
			// Advance to the next sample point
			c.advance();
		}

		// Move each site to its sample point
		if (interrupted ? D == 0 : !done) {
                        NodeCursor cursor = item.nodeCursor();
                        boolean sortResult = true;
                        while (cursor.hasCurrent()) {

                            Node3 site = cursor.current();
                            Point2 q = (Point2) points.getObject(site);
                            if (m != 0) {
                                sortResult = false;
                                break;
                            }
                            // Sites never assigned a sample point keep their positions.
                            if (q != null) {
                                    item.setPosition(site, q);
                            }

                            cursor.advance();
                        }

			// Sort the resultList by the angle of the sites
			if (sortResult)
				result.sort(new AngleSampleComparator(this, points));

			// Initialize radial layout
			RadialLayout radialLayout = new RadialLayout();
			radialLayout.setClockwise(false);
			radialLayout.setRadius(distance);
			// result.first() needs at least one assigned site.
			Node3 anchor = result.first();
			double startAngle = Math.atan2(item.centerY(anchor), item.centerX(anchor));
			radialLayout.setRotation(startAngle);
			radialLayout.setSpan(result.cursor(), startAngle);
		}

		// Clean up
		item.release(points);
		item.release(visited);
	}

	/**
	 * Returns half the largest distance between two sites.
	 */
	private double maxSpan( LayoutGraph item ) {
                int m = RadialLayout.mode;
		double max = 0.0;
		Node3[] sites = item.nodes();

		// The longest span has to happen between two sites
		outer: for (int i=0; i<sites.length; ++i) {
			Point2 p = item.positionOf(sites[i]);

			for (int j=i+1; j<sites.length; ++j) {
				max = Math.max(max, distanceTo(item, sites[j], p));
                                if (m != 0)
                                    break outer;
			}
                        if (m != 0)
                            break;
		}	

		// Half the largest pairwise site distance; fewer than two sites give 0.
		return max /2.0;
	}

	private double maxReach(LayoutGraph item, double x, double y) {
                int m = RadialLayout.mode;
		double max = 0;

		NodeCursor nodes = item.nodeCursor();
		while (nodes.hasCurrent()) {

			Point2 p = item.positionOf(nodes.current());
			max = Math.max(max, p.distanceTo(x,y));
                        if (m != 0)
                            break;
			
			nodes.advance();
		}
		
		return max;
	}

	public void setListener(TypedStore listener) {
		this.listener = listener;
	}

}
