/*
 * Removes from each edge the bends lying on the straight line between their neighbours, runs the
 * wrapped core layouter, then puts the removed bends back at the same fractions along the laid-out
 * segments. When a data provider is registered under SELECTED_EDGES_KEY, only edges it marks true
 * are handled. Each straight run becomes a BendRun, kept in a list between the two passes.
 */
package app.bus.router;

import app.geom.Angles;
import app.geom.Point2;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Layouter;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ListCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollinearBendHider extends AbstractLayouter {

	public static final Object SELECTED_EDGES_KEY = "CollinearBendHider#SELECTED_EDGES";


	public CollinearBendHider(Layouter l) {
		super(l);
	}

	// Interface


	/**
	 * @see AbstractLayouter#accepts(LayoutGraph)
	 *
	 */
	public boolean accepts(LayoutGraph graph) {
		return true;
	}


	/**
	 * @see AbstractLayouter#doLayout(LayoutGraph)
	 *
	 */
	public void doLayout(LayoutGraph graph) {
		boolean red = FixedGroupingState.halted;

		List r = new ArrayList();

		Point2 p1;
		Point2 p2;
		Point2 p3;

		boolean retry;

		DataProvider selection = graph.getDataProvider(SELECTED_EDGES_KEY);

		edges:
		{
			for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
				Edge e = ec.edge();

				if (red) {
					break edges;
				}

				if ((selection != null) && !selection.getBoolean(e)) {
					continue;
				}

				// Expects at least two points per edge: p1 starts the run, p2 is its current end,
				// and pc3 is the next point tested.
				ChainList bends = graph.getPoints(e);

				ListCell pc1 = bends.firstNode();
				p1 = (Point2) pc1.getValue();

				ListCell pc2 = pc1.next();
				p2 = (Point2) pc2.getValue();

				int ibc = 1;

				final int bacs = bends.size();

				BendRun br = new BendRun(e, ibc);

				ListCell pc3 = pc2.next();

				scan:
				{
					while (pc3 != null) {
						p3 = (Point2) pc3.getValue();

						retry = Angles.isCollinear(p1, p3, p2);

						if (red) {
							break scan;
						}

						if (retry) {
							// the middle point lies on the line: remember its offset and remove it
							br.offsets.add(new Double(p1.distance(p2)));
							bends.unlinkNode(pc3.prev());
							p2 = p3;
						} else {
							// A real bend ends the run: it is normalized against p1-p2, and a new
							// run starts at p2, at position ibc + 1.
							flushRun(p1, p2, br, r);

							br = new BendRun(e, ibc + 1);

							p1 = p2;
							p2 = p3;
						}

						pc3 = pc3.next();
						++ibc;
					}

					retry = br.isEmpty();
				}

				// A run still holding offsets after the scan is normalized against the final
				// p1-p2.
				if (!retry) {
					flushRun(p1, p2, br, r);
				}

				// Points are written back only when a bend was removed.
				if (bends.size() < bacs) {
					graph.setPoints(e, bends);
				}
			}

			getCoreLayouter().doLayout(graph);
		}

		// put the hidden bends back onto the laid out edge segments
		for (Iterator iter = r.iterator(); iter.hasNext(); ) {
			BendRun bend = (BendRun) iter.next();

			ChainList bends = graph.getPoints(bend.edge);

			p1 = (Point2) bends.peekFirst();

			ListCell pc = bends.firstNode();

			// Walks skipCount cells, so pc holds the run's end point and p1 the point before it;
			// runs whose position lies past the list end are skipped.
			int pb = bend.skipCount;

			while ((pc != null) && (pb > 0)) {
				if (red) {
					break;
				}

				if (pb == 1) {
					p1 = (Point2) pc.getValue();
				}

				pc = pc.next();
				--pb;
			}
			if (pc == null) {
				continue;
			}

			p2 = (Point2) pc.getValue();

			for (Iterator it = bend.offsets.iterator(); it.hasNext(); ) {
				double bd = ((Double) it.next()).doubleValue();

				// Example: offset 0.25 between (0,0) and (8,4) inserts (2,1) before the end point.
				bends.addBefore(new Point2(p1.x + bd * (p2.x - p1.x),
								   p1.y + (bd * (p2.y - p1.y))),
						pc
				);

				if (red) {
					return;
				}
			}

			graph.setPoints(bend.edge, bends);

			if (red) {
				return;
			}
		}

	}


	private void flushRun(Point2 p1, Point2 p2, BendRun bend, List r) {
		if (bend.isEmpty()) {
			return;
		}

		bend.normalizeOffsets(p1, p2);

		r.add(bend);
	}


}
