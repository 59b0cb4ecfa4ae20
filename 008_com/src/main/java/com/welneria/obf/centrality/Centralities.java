/*
 * Static entry points around two engines: the measure methods create a fresh CentralityRunner per
 * call, and the run and computeFromArrays methods create a fresh ItemContext. runWithLimit copies
 * node and edge map values into int arrays indexed by id and runs the engine. It then copies only
 * the node values back into the map and returns the engine's int result.
 */
package com.welneria.obf.centrality;

import com.welneria.obf.graph.core.DataProvider;
import com.welneria.obf.graph.core.Edge;
import com.welneria.obf.graph.core.EdgeCursor;
import com.welneria.obf.graph.core.EdgeMap;
import com.welneria.obf.graph.core.Graph;
import com.welneria.obf.graph.core.Node2;
import com.welneria.obf.graph.core.NodeCursor;
import com.welneria.obf.graph.core.NodeMap;

public class Centralities {
	public static int measure(Graph graph, NodeMap nodeMap, DataProvider firstProvider, DataProvider secondProvider) {
		// The hook arguments are passed as null, null and false.
		return measureWithHooks(graph, nodeMap, firstProvider, secondProvider, null, null, false);
	}

	public static int measureWithLimit(Graph graph, NodeMap nodeMap, DataProvider firstProvider, DataProvider secondProvider, long limit) {
		return measureWithHooksLimit(graph, nodeMap, firstProvider, secondProvider, null, null, false, limit);
	}

	public static int measureWithHooks(Graph graph, NodeMap nodeMap, DataProvider firstProvider, DataProvider secondProvider, EdgeMap edgeMap, Node2 node, boolean flag) {
		CentralityRunner centralityRunner = new CentralityRunner();
		return centralityRunner.runWithHooks(graph, nodeMap, firstProvider, secondProvider, edgeMap, node, flag);
	}

	public static int measureWithHooksLimit(Graph graph, NodeMap nodeMap, DataProvider firstProvider, DataProvider secondProvider, EdgeMap edgeMap, Node2 node, boolean flag, long limit) {
		CentralityRunner centralityRunner = new CentralityRunner();
		return centralityRunner.runWithHooksLimit(graph, nodeMap, firstProvider, secondProvider, edgeMap, node, flag, limit);
	}

	public static int run(Graph graph, NodeMap nodeMap, EdgeMap edgeMap) {
		// Long.MAX_VALUE serves as the limit for the unbounded forms, here and in
		// computeFromArrays.
		return runWithLimit(graph, nodeMap, edgeMap, Long.MAX_VALUE);
	}

	public static int runWithLimit(Graph graph, NodeMap nodeMap, EdgeMap edgeMap, long limit) {
		ItemContext itemContext = new ItemContext();
		// Both arrays are indexed by id, so node and edge ids must lie below the respective
		// counts.
		int nodeValues[] = new int[graph.getNodeCount()];
		// The loop ends through the break once the cursor passes the last node.
		NodeCursor nodeCursor = graph.nodeCursor();do {
			if(!nodeCursor.valid()) {
				break;
			}
			Node2 node = nodeCursor.node();
			nodeValues[node.id()] = nodeMap.value(node);
			nodeCursor.next();
		} while (true);
		int edgeValues[] = new int[graph.edgeCount()];
		EdgeCursor edgeCursor = graph.edgeCursor();
		while (edgeCursor.valid()) {
			Edge edge = edgeCursor.edge();
			edgeValues[edge.id()] = edgeMap.getInt(edge);
			edgeCursor.next();
		}
		// The engine works on nodeValues in place; edgeValues is never written back to edgeMap.
		int i = itemContext.computeFromArraysWithLimit(graph, nodeValues, edgeValues, limit);
		// write the computed node values back into the map
		for(NodeCursor resultCursor = graph.nodeCursor(); resultCursor.valid(); resultCursor.next()) {
			Node2 node = resultCursor.node();
			nodeMap.set(node, nodeValues[node.id()]);
		}
		return i;
	}

	public static int computeFromArrays(Graph graph, int nodeValues[], int edgeValues[]) {
		return computeFromArraysWithLimit(graph, nodeValues, edgeValues, Long.MAX_VALUE);
	}

	public static int computeFromArraysWithLimit(Graph graph, int nodeValues[], int edgeValues[], long limit) {
		ItemContext itemContext = new ItemContext();
		return itemContext.computeFromArraysWithLimit(graph, nodeValues, edgeValues, limit);
	}
}
