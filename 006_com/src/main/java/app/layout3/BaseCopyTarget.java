/*
 * Base for handlers bound to one source graph; isOtherGraph compares graphs by reference.
 */
package app.layout3;

import app.linked.Graph;

abstract class BaseCopyTarget implements Handler
{
	final Graph graph;

	BaseCopyTarget(Graph graph)
	{
		this.graph = graph;
	}

	public boolean isOtherGraph(Graph graph)
	{
		return graph != this.graph;
	}
}
