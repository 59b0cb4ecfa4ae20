package app.layout.orthogonal.support;

import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.NodeLabel;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.geom.Box2;
import app.geom.Point2;
import graph.transform.DataFactory;

public class LabelPlacer {

	private LabelState state = null;
	private TypedStore labelPositions = null;

	/**
	 Calculates the offsets of the individual labels of each node in the
	 graph. The label offset is used to adjust the node's size to be large
	 enough so that label and node border do not overlap

	 <ol>
	 <li>for all nodes v get position of all labels</li>
	 <li>compute total box of the node and all its corresponding labels.</li>
	 <li>compute the offset of the original node given by the node-box in the
	 enclosing bounding box for the node and labels.</li>
	 </ol>
	 */
	public void computeOffsets(LayoutGraph graph, int layer) {
		state = new LabelState(graph, layer);

		DataProvider labelsData = graph.getDataProvider(LayoutKeys.LABEL_DATA);
		labelPositions = DataFactory.create();

		if (labelsData == null) {
			return;
		}
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			Node3 vertex = nc.node();
			Box2 nodeBox = graph.getBoundingBox(vertex);

			NodeLabel[] labels = (NodeLabel[]) labelsData.getObject(nc.node());
			if (labels != null && labels.length > 0) { // has labels?
				for (int i = 0; i < labels.length; i++) {
					// Label bounds are relative to the node center, so each one is shifted by it
					// before the union.
					Point2 center = graph.getCenter(vertex);
					Box2 box = labels[i].getLayout().getBounds();
					box = translate(box, center);
					nodeBox = unionBounds(nodeBox, box);
				}
			}

			Box2 current = graph.getBoundingBox(vertex);
			if (!current.equals(nodeBox)) {
				// Each value is how far labels reach beyond that side: a node at y=10 whose labels
				// reach y=4 gets top 6.
				double top = current.getY() - nodeBox.getY();
				double bottom = nodeBox.getY()
						+ nodeBox.getHeight()
						- current.getY()
						- current.getHeight();
				double left = current.getX() - nodeBox.getX();
				double right = nodeBox.getX()
						+ nodeBox.getWidth()
						- current.getX()
						- current.getWidth();
				LabelOffset offset = state.offsetFor(vertex, top, bottom,
						left, right);
				labelPositions.setObject(vertex, offset);
			}
			nc.next();
		}
	}

	public ChainList getLabelBoxes(LayoutGraph graph, Node3 n) {
		ChainList boxes = new ChainList();
		DataProvider labelsData = graph.getDataProvider(LayoutKeys.LABEL_DATA);
		Box2 current = graph.getBoundingBox(n);
		LabelOffset offset = (labelPositions != null)
				? (LabelOffset) labelPositions.getObject(n)
				: null;

		if (labelsData == null || offset == null) {
			boxes.add(current);
			return boxes;
		}

		// do offset
		double top = offset.getTop();
		double bottom = offset.getBottom();
		double left = offset.getLeft();
		double right = offset.getRight();

		// Adds the stored offsets to the bounding box, positioning the node box inside the stored
		// total.
		Box2 box = new Box2(current.getX() + left, current.getY() + top,
				current.getWidth() - left - right, current.getHeight() - top - bottom);

		boxes.add(box);

		NodeLabel[] labels = (NodeLabel[]) labelsData.getObject(n);
		if (labels != null && labels.length > 0) { // has labels?
			for (int i = 0; i < labels.length; i++) {
				Box2 labelBox = labels[i].getLayout().getBounds();
				// Labels are re-centered on the adjusted box, not on the stored bounds.
				Point2 center = centerOf(box);
				labelBox = translate(labelBox, center);
				boxes.add(labelBox);
			}
		}
		return boxes;
	}

	private Point2 centerOf(Box2 b) {
		return new Point2(
				b.getX() + b.getWidth() * .5,
				b.getY() + b.getHeight() * .5
		);
	}

	private Box2 translate(Box2 b, Point2 p) {
		return new Box2(b.x + p.x, b.y + p.y,
				b.getWidth(), b.getHeight());
	}

	public void reset() {
		if (state != null) {
			state.release();
		}
		state = null;
	}

	private Box2 unionBounds(Box2 b, Box2 l) {
		double left = Math.min(b.getX(), l.getX());
		double right = Math.max(b.getX() + b.getWidth(),
				l.getX() + l.getWidth());
		double top = Math.min(b.getY(), l.getY());
		double bottom = Math.max(b.getY() + b.getHeight(),
				l.getY() + l.getHeight());

		double width = right - left;
		double height = bottom - top;
		return new Box2(left, top, width, height);
	}
}
