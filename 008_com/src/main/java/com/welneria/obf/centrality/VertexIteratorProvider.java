/*
 * Strategy interface supplying a node cursor for a given graph.
 */
package com.welneria.obf.centrality;

import com.welneria.obf.graph.core.Graph;
import com.welneria.obf.graph.core.NodeCursor;

public interface VertexIteratorProvider {
	NodeCursor getVertexIterator(Graph graph);
}
