/*
 * Per-graph step: finishNode processes a graph; createChild also returns a follow-up handler.
 */
package app.layout3;

import app.linked.Graph;

interface Handler
{
	boolean isOtherGraph(Graph graph);
	void finishNode(Graph graph);
	Handler createChild(Graph graph);
}
