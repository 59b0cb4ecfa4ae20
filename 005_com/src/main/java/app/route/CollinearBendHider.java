/*
 * Simplifies edge paths by dropping interior points that lie on a straight line with their
 * neighbours, runs the wrapped layouter on the simplified paths, then puts the dropped points
 * back. While scanning each chosen edge, route groups consecutive dropped points into Run records
 * holding the edge, the cell position that ends the stretch and one value per dropped point;
 * addRun turns raw distances into fractions through Run.normalize. After the core call the runs
 * are replayed against the new paths, so each removed point reappears at the same relative place
 * on the segment now at that position.
 */
package app.route;

import app.geom.Geometry;
import app.geom.Point2;
import app.graph.BendList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.ListCursor;
import app.graph.NodePredicate;
import app.layout.ComponentLayouter;
import app.layout.DecodeContext;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stage that hides collinear bends before the core layouter runs and reinserts them afterwards.
 */ 
public class CollinearBendHider extends ComponentLayouter {

    /**
     * DecodeContext key for specifying selected edges.
     * If this key is used the value needs to map edges to Boolean values.
     * If this key is not present all edges are taken into account.
     */
    public static final Object SELECTED_EDGES_KEY = "CollinearBendHider#SELECTED_EDGES";

    /**
     * Creates an instance that wraps the given layouter.
     */
    public CollinearBendHider(Layouter layouter) {
        super(layouter);
    }

    /**
     * Accepts every context without inspecting it.
     */
    public boolean accepts(DecodeContext aContext) {
        return true;
    }

    public void route(DecodeContext aContext) {
		List runs = new ArrayList();
        NodePredicate predicate = aContext.getDataProvider(SELECTED_EDGES_KEY);
        
        for (EdgeCursor ec = aContext.edges(); ec.ok();) {
            Edge edge = ec.edge();

			if (predicate == null || predicate.getBool(edge)) {
                
				// Each path needs at least two points, since the first two cells are read without
				// checks; beforeLast and last are the two ends of the current straight stretch.
				BendList bendList = aContext.getPath(edge);
                ListCursor bc = bendList.firstCell();
                Point2 beforeLast = (Point2) bc.value();
                
                Point2 last = (Point2) bc.next().value(); 
                
                Run currentRun = null;
                
                int index = 1;
                int nOriginalBends = bendList.size();
                // The first run ends at cell position 1, the second point; from here index equals
                // the position of p in the path as it was before any removal.
                currentRun = new Run(edge, index++);
                
                for (ListCursor it = bc.next().next(); it != null; it = it.next(), index++) {
                    Point2 p = (Point2) it.value();
                    
					// When the three points are collinear, last is interior: its distance from
					// beforeLast is stored, its cell removed, and the stretch now ends at p.
					// Example: (0,0),(1,0),(3,0),(3,2) drops (1,0) and stores 1.0.
					if (Geometry.isCollinear(beforeLast, p, last)) {
                        currentRun.values.add(new Double(beforeLast.distanceTo(last)));
                        bendList.removeCell(it.prev());
                        last = p;
                    } else {
                        // The line turns at last, so the finished stretch is stored if it dropped
                        // anything; in the example (3,2) closes the run and its 1.0 becomes 1/3 of
                        // the length 3.
                        addRun(beforeLast, last, currentRun, runs);
                        currentRun = new Run(edge, index);
                        beforeLast = last;
                        last = p;
                    }
                    
                }

                if (!currentRun.hasNoValues()) {
                    addRun(beforeLast, last, currentRun, runs);
                }
                
                // Only paths that lost points are written back.
                if (bendList.size() < nOriginalBends) {
                    aContext.setPath(edge, bendList);
                }
                
            }
            ec.next();
        }
        
        getCoreLayouter().route(aContext);
        
        for (Iterator it = runs.iterator(); it.hasNext();) {
            Run run = (Run) it.next();
            BendList bendList = aContext.getPath(run.edge);
            
            Point2 firstBend = (Point2) bendList.first();
            ListCursor c = bendList.firstCell();
            int stepsRemaining = run.startIndex;
            
            // advance to the cell that ends the run; the cell before it starts the run
            while (c != null && stepsRemaining > 0) {
                // On the final step the current cell becomes the run's start; with startIndex 1
                // that is the first point, and c ends on the second.
                if (stepsRemaining == 1) {
                    firstBend = (Point2) c.value();
                }
                c = c.next();
                stepsRemaining--;
            }

            // If the new path is shorter than the run's position, the run is skipped and its
            // points are not restored.
            if (c != null) {
                Point2 lastBend = (Point2) c.value();
                
                for (Iterator valueIt = run.values.iterator(); valueIt.hasNext();) {
                    double t = ((Double) valueIt.next()).doubleValue();

                    // Linear interpolation: t = 1/3 between (0,0) and (3,0) brings back (1,0),
                    // wherever the new endpoints lie.
                    Point2 p = new Point2(firstBend.x + t * (lastBend.x - firstBend.x),
                            firstBend.y + t * (lastBend.y - firstBend.y));
                    // Each insert lands directly before c, after those already inserted, so points
                    // keep their recorded order.
                    bendList.insertBefore(p, c);
                }
                
                aContext.setPath(run.edge, bendList);
            }
            
        }
        
    }

	private void addRun(Point2 beforeLast, Point2 last, Run currentRun, List runs) {
        if (currentRun.hasNoValues()) {
            return;
        }
        currentRun.normalize(beforeLast, last);
        runs.add(currentRun);
    }

    /**
     * One straight stretch of one edge; values holds a Double per removed point, first as a
     * distance from the stretch start, then as a fraction after normalize.
     */
    private static class Run {
        Edge edge;
        int startIndex;
        List values = new ArrayList();
        

        public Run(Edge edge, int startIndex) {
            this.edge = edge;
            this.startIndex = startIndex;
        }

		public boolean hasNoValues() {
            return values.isEmpty();
        }

		/**
		 * Divides each distance by the p1 to p2 length; for a zero-length stretch the values stay
		 * raw distances.
		 */
		public void normalize(Point2 p1, Point2 p2) {
        	double d = p1.distanceTo(p2);
            if (d > 0) {
                List l2 = new ArrayList();
                for (Iterator it = values.iterator(); it.hasNext();) {
                    double t = ((Double) it.next()).doubleValue();
                    l2.add(new Double(t / d));
                }
                values = l2;
            }
            
        }
        
    }
}
