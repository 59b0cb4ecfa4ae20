/*
 * Per-node record for ShortestPathFinder: a depth-first number, zero until the node is numbered,
 * and a low link.
 */
package graph.centrality;

class NodeLabel2 {
	int index;

	int lowLink;
}
