package app.graph.layout;

import app.geom.Point2;
import app.layout.Diagram;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.LayoutStrategy;
import graph.transform.NumberUtil;

/**
 * Sorts the nodes by the polar angle of their position relative to the center,
 * minus the owner's angle offset.
 */
class RadialSequencer implements LayoutStrategy {

    private Point2 center;
	private final CircularLayouter owner;

	RadialSequencer(CircularLayouter owner) {
		this.owner = owner;
        center = new Point2();
	}


    /**
     * Returns the center of the circular node placement.
     */
    public Point2 getCenter() {
	return center;
    }

    /**
     * Sets the center of the circular node placement. See
     * <CODE>isCentered</CODE>.
     */
    public void setCenter(Point2 cent) {
	center = cent;
    }

    public NodeCursor sequence(Graph gr) {
		int stopFlag = CircularLayouter.stopFlag;
		// Positions are read through Diagram, so any other Graph is rejected.
		if (!(gr instanceof Diagram)) {
	    throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
	}

	Diagram graph = (Diagram)gr;
	ElementList list = new ElementList(graph.nodeCursor());
	TypedStore dt = graph.typedStore();
    Node3 curr;

	// The centre is read once, so a setCenter made during the loop does not affect this pass.
	double cx = center.getX();
	double cy = center.getY();
	for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
	    curr = nc.node();
	    double x = graph.xOf(curr);
	    double y = graph.yOf(curr);

	    x -= cx;
	    y -= cy;
	    // Math.atan2 gives the angle of (x, y) from the centre. The owner's offset rotates where
	    // the order starts before normalizing.
	    double value = Nodes.normalizeAngle(Math.atan2(y, x) - owner.getAngleOffset());
	    // store normalized angles in the typed store
	    dt.setDouble(curr, value);
		// With stopFlag nonzero, the list is returned as built from the node cursor, before the
		// stored values are added.
		if (stopFlag != 0)
			return list.cursor();
	}

	list.add(NumberUtil.extractValues(dt));
	// The store is written back so the graph holds the angles computed here.
	graph.setTypedStore(dt);

	return list.cursor();
    }

}

/* vi:set ts=4 sts=4 sw=4 tw=80 noet!:
 */
