/*
 * Handler base that carries a list of nodes from its source graph, starting empty, with one seed
 * node, or as the given list itself.
 */
package app.layout3;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;

abstract class BaseHandler extends BaseCopyTarget
{
	final ElementList items;

	BaseHandler(Graph source, Node3 node)
	{
		super(source);
		this.items = new ElementList(node);
	}

	BaseHandler(Graph source, ElementList nodes)
	{
		super(source);
		this.items = nodes;
	}

	BaseHandler(Graph graph)
	{
		super(graph);
		this.items = new ElementList();
	}

	void addItem(Node3 node)
	{
		this.items.add(node);
	}
}
