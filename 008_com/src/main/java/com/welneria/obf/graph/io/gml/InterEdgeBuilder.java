/*
 * Rebuilds an edge whose end nodes may sit inside nested graphs. When the element closes, the
 * colon-separated source and target paths are resolved through the parser's nested parsers. A
 * previously parsed representative edge is then reconnected to the two nodes found, and getValue
 * hands back that edge.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graph.model.Edge2;
import com.welneria.obf.graph.model.Node2;
import com.welneria.obf.graph.util.Logger;

import java.util.Map;

public class InterEdgeBuilder extends Element2
{
	private GraphView graph;
	private Map edgeMap;
	private Edge2 edge;
	private GraphBuilder parser;

	public InterEdgeBuilder(GraphView graph, Map edgeMap, GraphBuilder parser)
	{
		this.graph = graph;
		this.edgeMap = edgeMap;
		this.parser = parser;
	}

	/**
	 * Needs sourcePath, targetPath and a representative id. The id defaults to -1 and is looked up
	 * like any other id. If the view has no EdgeReconnector, or the representative edge is not
	 * found, the method returns without setting the edge.
	 */
	public void finish()
	{
		try
		{
			String sourcePath = (String) attributes.get("sourcePath");
			String targetPath = (String) attributes.get("targetPath");
			int representative = getIntOrDefault("representative",-1);

			if (sourcePath != null && targetPath != null)
			{
				EdgeReconnector reconnector = EdgeReconnector.forView(graph);
				if (reconnector == null)
					return;

				Node2 nodeF = resolveEndpoint(sourcePath, parser);
				Node2 nodeT = resolveEndpoint(targetPath, parser);
				// Edges are keyed by Integer id in the parser's edges map.
				Edge2 representativeEdge = (Edge2) parser.edges.get(new Integer(representative));

				if (representativeEdge == null)
				{
					Logger.log(this, 2, "Did not find representative edge " + representative);
					System.out.println("Did not find representative edge " + representative);
					return;
				}

				reconnector.reconnect(representativeEdge, nodeF, nodeT);
				edge = representativeEdge;
			}
			else
				System.out.println("Could not find source or target for " + sourcePath + " and " + targetPath);

		}
		catch (NumberFormatException nfe)
		{
			Logger.logException(nfe);
		}
	}

	/**
	 * Each colon-separated segment before the last picks a nested parser by node id, and the last
	 * segment picks the node. For example, "3:7:12" goes to the parser nested under node 3, then
	 * the one under 7, and returns node 12 there. A non-numeric segment throws
	 * NumberFormatException, which finish catches. A missing nested parser gives null.
	 */
	protected Node2 resolveEndpoint(String path, GraphBuilder parser)
	{
		int idx = path.indexOf(':');
		if (idx < 0)
		{
			Integer nodeId = new Integer(path);
			return (Node2) parser.nodes.get(nodeId);
		}
		else
		{
			String firstId = path.substring(0, idx);
			String restPath = path.substring(idx + 1);

			Integer nodeId = new Integer(firstId);
			GraphBuilder subParser = (GraphBuilder) parser.nestedParsers.get(nodeId);
			if (subParser == null)
			{
				Logger.log(this, 2, "Did not find parser for node " + nodeId + " in " + parser);
				return null;
			}
			return resolveEndpoint(restPath, subParser);
		}
	}

	/**
	 * Null until finish has reconnected a representative edge.
	 */
	public Object getValue()
	{
		return edge;
	}
}
