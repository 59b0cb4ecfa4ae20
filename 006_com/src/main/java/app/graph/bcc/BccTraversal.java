/*
 * Runs an iterative depth-first search from each node that no followed edge enters and returns the
 * nodes in post order. A node map holds one of three markers per node. One explicit stack serves
 * both as the list of start nodes and as the search stack.
 */
package app.graph.bcc;

import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

class BccTraversal {
    
    /**
     * Node states are compared by identity against the values stored in the node map.
     */
    private final static Object UNVISITED = null;
    private final static Object VISITING = new Object();
    private final static Object FINISHED = new Object();
    
    /**
     * Depth-first traversal starting at every node without (active) incoming edges.
     * Only edges accepted by {@code state} are followed, all edges if it is null.
     * Returns the visited nodes in post order.
     */
    public static ElementList traverse(Graph g, EdgeMap state) {
        boolean aborted = Graph2.aborted;
        
        ElementList startNodes = new ElementList();
        ElementList postOrder = new ElementList();
        
        TypedStore marks = g.createNodeMap();
        
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            Node3 n = nc.node();
            if ( aborted )
                return postOrder;
            
            // count the incoming edges that take part in the traversal
            int incoming = 0;
            if (state != null) {
                EdgeCursor ec = n.inEdges();
                while ( ec.ok() ) {
                    if ( state.getBool(ec.edge()) == true ) 
                        incoming++;
                    ec.next();
                }
            } else {
                incoming = n.inDegree();
            }
            
            // Nodes that lie only on cycles and are not reachable from any start node are never
            // visited and are absent from the result.
            if ( incoming == 0 ) {
                startNodes.push(n);
            
                // until all start nodes are checked
                while ( startNodes.isEmpty() == false ) {
                    // A VISITING node comes off the stack a second time only after every successor
                    // pushed above it has been handled, so finishing it here yields post order; a
                    // popped FINISHED node is a stale duplicate and is skipped.
                    Node3 startNode2 = (Node3) startNodes.pop();
                    
                    // dfs from this start node:
                    if ( VISITING == marks.getObject(startNode2) ) {
                        marks.setObject(startNode2, FINISHED);
                        postOrder.append(startNode2);
                    } else if ( marks.getObject(startNode2) == UNVISITED) {
                        marks.setObject(startNode2, VISITING);
                        // The node goes back on the stack beneath its successors so that it is
                        // seen again once they are done.
                        startNodes.push(startNode2);
                        EdgeCursor ec = startNode2.outEdges();
                        while (ec.ok()) {                      
                            Edge e = ec.edge();
                            if (state == null || state.getBool(e)) {
                                Node3 other = e.target();
                                // Only unvisited targets are pushed, so an edge back into a node
                                // still on the current path is not followed.
                                if ( UNVISITED == marks.getObject(other)) {
                                    startNodes.push(other);
                                }
                            }
                            ec.next();
                        }
                    }
                }
            }
            nc.next();
            if (aborted)
                break;
        }
        
        g.disposeNodeMap(marks);
        
        return postOrder;
    }
}
