/*
 * Collapses parallel edges between the same two nodes into one kept edge and removes the others
 * from the graph. mergeGroups records in an edge map which removed edges each kept edge stands for
 * and queues the removed ones. groupSize reads that map and applyGroups releases it, so sizes are
 * queried in between. partitionEdges then sorts the queued edges by type into two caller-supplied
 * lists.
 */
package app.graph.bcc;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import layout.hierarchic.AlgorithmContext;

public class BccEdgeMerger {

    private EdgeList pending;
    private EdgeMap groups;
    private Graph graph;
    private DataProvider typeOne;
    private DataProvider typeTwo;

    public BccEdgeMerger(Graph graph, DataProvider edge1, 
        DataProvider edge2) 
    {
        this.graph = graph;
        this.typeOne = edge1;
        this.typeTwo = edge2;
        
        this.pending = new EdgeList();
        this.groups = this.graph.createEdgeMap();
    }

    /**
     * Per node, marks maps each neighbour to the edge currently kept toward it; the marks are
     * cleared after the node, so the next node starts empty.
     */
    public void mergeGroups() {
        
        boolean aborted = Graph2.aborted;
        
        TypedStore marks = graph.createNodeMap();
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node3 n = nc.node();
            if ( aborted ) 
                return;

            EdgeCursor ec = n.edges();
            while ( ec.ok() == true ) {
                Edge edge = ec.edge();
                Node3 other = edge.opposite(n);
                Edge touch = (Edge) marks.getObject(other);

                if (touch != edge) {
                    if (touch == null) {
                        // first edge to this neighbour
                        marks.setObject(other, edge);
                    } else {
                        // further edge to the same neighbour: keep one, group and remove the other
                        if (groups.get(touch) == null) {
                            groups.set(touch, new EdgeList());
                        }
                        // The later edge replaces the kept one if it is type one and the kept one
                        // is not, or if its typeTwo flag is set and the kept one's is not; the
                        // group list then moves to the new edge and the old entry is cleared.
                        if ( (isTypeOne(touch) == false && isTypeOne(edge) == true)
                            || (typeTwo.getBool(touch) == false
                            && typeTwo.getBool(edge) == true)) {
                            EdgeList list = (EdgeList) groups.get(touch);
                            marks.setObject(other, edge);
                            groups.set(edge, list);
                            groups.set(touch, null);
                            list.add(touch);
                            pending.push(touch);
                            graph.removeEdge(touch);
                        } else {
                            ((EdgeList) groups.get(touch)).add(edge);
                            pending.push(edge);
                            graph.removeEdge(edge);
                        }
                    }
                }
                
                ec.next();
            }

            // reset the marks of the neighbours
            ec = n.edges();
            while (ec.ok()) {
                marks.setObject(ec.edge().opposite(n), null);
                ec.next();
            }
            
            nc.next();
            if (aborted)
                break;
        }

        graph.disposeNodeMap(marks);
    }

    /**
     * Counts the edge plus the edges merged into it; a kept edge with two removed parallels gives
     * 3, and an edge with no group gives 1.
     */
    public int groupSize(Edge e) {
        int size = 1;
        if (groups.get(e) != null)
            size += ((EdgeList) groups.get(e)).size();
        return size;
    }


    /**
     * Releases the map that groupSize reads, so group sizes must be queried before this call.
     */
    public void applyGroups() {
        graph.disposeEdgeMap(groups);
    }

    /**
     * Queued edges of type one go to forward and all others to back, in the order the pending list
     * yields them.
     */
    public void partitionEdges(AlgorithmContext context, EdgeList back,
            EdgeList forward) {
        boolean aborted = Graph2.aborted;
        
        EdgeCursor ec = pending.cursor();
        while (ec.ok()) {
            
            Edge edge = ec.edge();
            if (isTypeOne(edge)) {
                forward.add(edge);
                
                if ( aborted ) {
                    back.add(edge);
                }
            } else {
                back.add(edge);
            }
            
            ec.next();
            if ( aborted ) 
                break;
        }
    }

    
    private boolean isTypeOne(Edge e) {
        return typeOne.getInt(e) == 1;
    }

}
