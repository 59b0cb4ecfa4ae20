/*
 * Declares callbacks that a layout pass can notify: one before the pass, given the graph, view and
 * element lookup, then node-level hooks that also receive a LayoutSink, and edge-level hooks.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.linked.Edge;
import app.linked.Node3;

interface LayoutListener
{
	public void onBeforeLayout(LayoutGraph table, SegmentView layout, ElementLookup board);

	public void onNodeEnter(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);

	public void onNodeExit(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);

	public void onNodeStart(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);

	public void onNodeFinish(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);


	public void onNodeMove(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);



	public void onNodeSkip(LayoutGraph table, SegmentView layout, ElementLookup board,
	    LayoutSink sink);

	/**
	 * Edge hooks take a single layer's LayerInfo, a Point3, and the node and edge concerned,
	 * instead of the whole SegmentView and lookup.
	 */
	public void onEdgeRemoved(LayoutGraph table, LayerInfo ranksInfo, Point3 ranges,
	    LayoutSink sink, Node3 node, Edge edge);

	public void onEdge(LayoutGraph table, LayerInfo ranksInfo, Point3 ranges,
	    LayoutSink sink, Node3 node, Edge edge);
}
