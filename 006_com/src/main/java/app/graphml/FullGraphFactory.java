/*
 * Builds the handler tree for a full graph document: the root routes "graph" to a GraphContext,
 * which routes "node", "edge" and "interedge" to their own handlers. Each child handler is given
 * the container's node or edge map, so all of them work on the same lookup tables.
 */
package app.graphml;

import app.layout3.Graph;

public class FullGraphFactory
implements ParserFactory
{
	public ElementHandler createGroup(Graph result, ElementHandler parent)
	{
		// The parent is cast to FilteredTree, so the GraphContext handed in by
		// createGraphContainer must be one.
		FilteredTree pend = (FilteredTree) parent;
		return new EdgeReader(result, pend.nodeMap, pend.edgeMap);		
	}

	public ElementHandler createDocument(Graph result)
	{
		ElementParser root = new ElementParser();
		root.addChild("graph", (ElementParser)createGraphContainer(result, root)); //$NON-NLS-1$
		return root;
	}

	public ElementHandler createGraphContainer(Graph result, ElementHandler parent)
	{
		GraphContext parser;
		parser = new GraphContext(result);
		parser.addChild("node", (ElementParser)createNode(result, parser)); //$NON-NLS-1$
		parser.addChild("edge", (ElementParser)createGroup(result, parser)); //$NON-NLS-1$
		parser.addChild("interedge", (ElementParser)createInterEdge(result, parser)); //$NON-NLS-1$
		return parser;
	}

	public ElementHandler createInterEdge(Graph result, GraphContext parser)
	{
		return new EdgeParser(result, parser.edgeMap, parser);
	}

	public ElementHandler createNode(Graph result, ElementHandler parent)
	{
		GraphContext pend = (GraphContext) parent;
		return new TreeView(result, pend.nodeMap, pend, this);
	}

}
