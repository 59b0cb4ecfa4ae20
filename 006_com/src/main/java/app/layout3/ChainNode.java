package app.layout3;

import graph.transform.SnapTreeNode;

final class ChainNode extends SweepCoordinate {

	/**
	 * The guideline that owns the node
	 */
	final GuideLine owner;
	
	/**
	 * parent node in this implicit tree structure
	 */
	final ChainNode parent;
	
	/**
	 * The start coordinate of the node
	 */
	final double start;
	
	/**
	 * The end coordinate of the node
	 */
	final double end;
	
	/**
	 * The associated tree node
	 */
	SnapTreeNode label;

	/**
	 * Constructs a ChainNode instance
	 * @param owner The guideline that owns the ChainNode
	 * @param key The coordinate passed to the SweepCoordinate
	 * @param start The starting coordinate of the node
	 * @param end The end coordinate of the node
	 * @param parent The parent node
	 */
	public ChainNode(GuideLine owner, double key, double start, double end, ChainNode parent) {
		// The sweep key is separate from start and end, and no payload is passed on.
		super(key, null);
		this.owner = owner;
		this.start = start;
		this.end = end;
		// label is not set here and stays null until assigned.
		this.parent = parent;
	}
	
}
