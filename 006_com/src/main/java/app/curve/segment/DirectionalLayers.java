/*
 * Holds twelve CanvasLayer objects over one NodeBounds, three for each direction 0 to 3, plus an
 * edge list that is created lazily. Every direction argument is first reduced with & 3, so 5 maps
 * to 1 and -1 maps to 3. Slot direction*3 is returned by getNode, slot +1 by getNodeAt, and slot
 * +2, the one built with true, by getPort.
 */
package app.curve.segment;

import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.ListCell;

class DirectionalLayers implements LayerGraphView {

	private NodeBounds layout;
	private Canvas[] layers;
	private EdgeList edges;

	public DirectionalLayers(NodeBounds layout) {
		this.layout = layout;
		// Slots are grouped by direction: 0–2 for direction 0, 3–5 for 1, 6–8 for 2, 9–11 for 3.
		layers = new Canvas[12];
		layers[0] = new CanvasLayer(layout, 0, false);
		layers[1] = new CanvasLayer(layout, 0, false);
		layers[2] = new CanvasLayer(layout, 0, true);
		layers[3] = new CanvasLayer(layout, 1, false);
		layers[4] = new CanvasLayer(layout, 1, false);
		layers[5] = new CanvasLayer(layout, 1, true);

		layers[6] = new CanvasLayer(layout, 2, false);
		layers[7] = new CanvasLayer(layout, 2, false);
		layers[8] = new CanvasLayer(layout, 2, true);

		layers[9] = new CanvasLayer(layout, 3, false);
		layers[10] = new CanvasLayer(layout, 3, false);
		layers[11] = new CanvasLayer(layout, 3, true);

	}

	public Canvas getNode(int direction) {
		direction &= 3;
		direction += 4;
		direction %= 4;
		return layers[direction * 3];
	}

	public Canvas getPort(int direction) {
		direction &= 3;
		direction += 4;
		direction %= 4;
		return layers[2 + direction * 3];
	}

	public Canvas getNodeAt(int direction) {
		direction &= 3;
		direction += 4;
		direction %= 4;
		return layers[1 + direction * 3];
	}

	public double getWidth(int direction) {
		direction &= 3;
		direction += 4;
		direction %= 4;
		// Odd directions (1, 3) return the layout width, even ones (0, 2) the height.
		return (direction & 1) == 1 ? layout.width() : layout.height();
	}

	/*
	 * Sums the depths of the three layers of the given direction.
	 */
	public int getLayerIndex(int direction) {
		// For direction 2 this sums the depths of slots 6, 7 and 8.
		direction &= 3;
		direction += 4;
		direction %= 4;
		direction *= 3;
		int ret = layers[direction++].getDepth();
		ret += layers[direction++].getDepth();
		ret += layers[direction++].getDepth();
		return ret;
	}

	public double getOffset(int direction) {
		/*
		 * Largest left value among the three layers of the direction.
		 */
		direction &= 3;
		direction *= 3;
		double ret = Math.max(layers[direction].getLeft(), Math.max(layers[direction + 1].getLeft(), layers[direction + 2].getLeft()));
		return ret;
	}

	public EdgeList getGraph() {
		return edges;
	}

	/**
	 * Null until the first addEdge call creates the list.
	 */
	public ListCell getNodes() {
		return edges == null ? null : edges.firstCell();
	}

	/**
	 * Always throws; callers must use getWidth instead.
	 */
	public double getHeight(int direction) {
		throw new UnsupportedOperationException();
	}

	public void addEdge(Edge e) {
		if(edges == null) {
			edges = new EdgeList();
		}
		edges.add(e);
	}

}
