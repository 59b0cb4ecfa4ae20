/*
 * Groups the edges of a context's graph and returns the groups as an array of edge lists.
 * collectBccs flags every edge incident to the component nodes it scans, then gives each flagged
 * edge a list of its own and puts all unflagged edges in one shared list. computeBccs takes a
 * block label per edge and merges the blocks that meet a cut point in at least two of three ways,
 * set by edge type and direction. It returns one list per remaining label and reads the map passed
 * to setEdgeTypes, so that call must come first.
 */
package app.graph.bcc;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.GraphPartitions;
import graph.centrality.SubgraphSplitter;
import graph.transform.Console2;
import layout.hierarchic.Algorithm;
import layout.hierarchic.AlgorithmContext;
import layout.hierarchic.Layouter;

/**
 * Procedure for the computation of bi-connected components.
 */
public class BccAlgorithm extends Algorithm {
    
    /**
     * Read only by computeBccs: type 1 classifies an edge at a cut point by its direction, and any
     * other value counts as forward.
     */
    private EdgeMap edgeTypes;
    
    public BccAlgorithm(Layouter layer) {
        super(layer);
    }

    /**
     * Example: with edges e0 and e2 flagged and e1 not, the result is {e0}, {e2}, {e1}, that is
     * singletons in graph edge order followed by the shared rest list.
     */
    protected EdgeList[] collectBccs(AlgorithmContext context) {
        boolean aborted = Graph2.aborted;
        
        Graph g = context.getGraph();
        
        ElementList[] blocks = SubgraphSplitter.components(g);
        
        // collect relevant edges
        boolean[] relevant = new boolean[g.edgeCount()];
        ChainList resultSet = null;
        for (int i = 0; i < blocks.length; ++i ) {
            ElementList block = blocks[i];
            
            ElementList nodes = block;
            nodes.pop();
            if ( aborted ) {
                resultSet = nodes;
                break;
            }
            
            NodeCursor nc = nodes.cursor();
            while ( nc.ok() ) {
                Node3 n = nc.node();
                EdgeCursor ec = n.edges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    
                    // Flags are indexed by edge index, so the array size is the graph's edge
                    // count.
                    relevant[e.index()] = true;
                    
                    ec.next();
                }
                nc.next();
            }
        }
        if ( resultSet == null )
            resultSet = new ChainList();
        
        EdgeList rest = new EdgeList();
        boolean addRest;
        EdgeCursor ec = g.edges();
        while ( true ) {
            if ( !ec.ok() ) {
                addRest = rest.size() > 0;
                break;
            }
            Edge e = ec.edge();
            boolean isRelevant = relevant[e.index()];
            if ( aborted ) {
                addRest = isRelevant;
                break;
            }
            if (isRelevant) {
                // own set
                EdgeList own = new EdgeList(); 
                own.add(e);
                resultSet.add(own);
            } else {
                rest.add(e);
            }
            
            ec.next();
        }
        // The rest list is only added when it is non-empty, so a graph whose edges are all flagged
        // gives singletons only.
        if ( addRest )
            resultSet.add(rest);
        
        Console2.log(this, 0, "Result-BCCs: " + resultSet.size());
        
        EdgeList[] list = (EdgeList[]) resultSet.toArray(new EdgeList[resultSet.size()]);
        return list;
    }
    
    /**
     * Compute the bccs of the graph of the given context.
     */
    protected EdgeList[] computeBccs(AlgorithmContext context) {
        boolean aborted = Graph2.aborted;
        
        Graph g = context.getGraph();
        TypedStore marks = g.createNodeMap();
        
        EdgeMap list = g.createEdgeMap();
        // countBlocks returns the block count and leaves a block label per edge in list and a
        // per-node flag in marks, which the loop below reads as the cut-point test; labels index
        // the arrays of length blocks.
        int blocks = GraphPartitions.countBlocks(g, list, marks);
        
        // cc only feeds the log line; the returned groups are rebuilt from the relabelled map.
        EdgeList[] cc = GraphPartitions.groupEdgesByLabel(g, list, blocks); 
        
        Console2.log(this, 0, "BCCs: " + cc.length);
        
        int labelCount = blocks;
        NodeCursor nc = g.nodes();
        while ( nc.ok() ) {
            Node3 cutPoint = nc.node();
            boolean isCutPoint = marks.getBoolean(cutPoint);
            if ( aborted ) {
                labelCount = isCutPoint ? 1 : 0;
                break;
            }
            if ( isCutPoint == true ) {
                Console2.log(this, 0, "AP: " + cutPoint);
                // Per block label, record how that block meets the cut point: type-1 edges leaving
                // it set incoming, type-1 edges entering it set outgoing, and other edges set
                // forward.
                boolean[] outgoing = new boolean[blocks];
                boolean[] incoming = new boolean[blocks];
                boolean[] forward = new boolean[blocks];
                EdgeCursor ec = cutPoint.edges();
                while ( ec.ok() ) {
                    Edge e = ec.edge();
                    int eb = list.getInt(e);
                    int type = edgeTypes.getInt(e);
                    if ( type == 1) {
                        if ( e.source() == cutPoint ) 
                            incoming[eb] = true;
                        else
                            outgoing[eb] = true;
                    } else {
                        forward[eb] = true;
                    }
                    
                    ec.next();
                }

                for (int i = 0; i < blocks; ++i) {
                    Console2.log(this, 0, "" + i + ". " + incoming[i] + " " + outgoing[i] + " " + forward[i]);
                }
                
                // the first block that touches the cut point in at least two ways
                int c = -1;
                for (int i = 0; i < blocks; ++i) {
                    if(    (outgoing[i] && incoming[i])
                        || (incoming[i] && forward[i])
                        || (outgoing[i] && forward[i])) 
                    {
                        // Example: block 0 seen as incoming and outgoing, block 1 only as forward
                        // and block 2 as outgoing and forward give c = 0; edges of blocks 0 and 2
                        // get label 0 and block 1 keeps its own.
                        c = i;
                        break;
                    }
                }
                
                // relabel the edges of all such blocks with that block
                if ( c >= 0 ) {
                    EdgeCursor ec2 = g.edges();
                    while ( ec2.ok()) {
                        // Labels are read from the map, so a block renamed at an earlier cut point
                        // is tested here under its new label.
                        int eb = list.getInt(ec2.edge());
                        if ( (outgoing[eb] && incoming[eb])
                            || (incoming[eb] && forward[eb])
                            || (outgoing[eb] && forward[eb])) 
                        {
                            list.setInt(ec2.edge(), c);
                        }
                        
                        ec2.next();
                    }
                }
            }
            
            nc.next();
        }
        
        // Labels must be below blocks, as the arrays above already require, and relabelling only
        // reuses existing labels; buckets for labels merged away stay null.
        EdgeList[] tmp = new EdgeList[labelCount];
        ChainList result;
        EdgeCursor ec = g.edges();
        while ( true ) {
            if ( !ec.ok() ) {
                result = new ChainList();
                break;
            }
            int label = list.getInt(ec.edge());
            if ( aborted ) {
                result = tmp[label];
                break;
            }
            if (tmp[label] == null) {
                tmp[label] = new EdgeList();
            }
            tmp[label].add(ec.edge());
            ec.next();
        }
        
        if ( aborted && blocks > 0 ) {
            EdgeList first = tmp[0];
            return (EdgeList[]) first.toArray(new EdgeList[result.size()]);
        }
        
        // Non-empty buckets are collected in label order; the example above yields two lists, for
        // labels 0 and 1.
        for (int i = 0; i < blocks; ++i) {
            EdgeList es = tmp[i];
            if ( es != null) {
                result.add(tmp[i]);
            }
        }
        
        g.disposeNodeMap(marks);
        g.disposeEdgeMap(list);
        
        Console2.log(this, 0, "Result-BCCs: " + result.size());
        
        EdgeList[] list2 = (EdgeList[]) result.toArray(new EdgeList[result.size()]);
        return list2;        
    }
    
    public void setup(EdgeMap edgeMap) {
        // nothing
    }

    /**
     * computeBccs dereferences this map for edges at cut points, so it must be set before that
     * call.
     */
    public void setEdgeTypes(EdgeMap edgeMap) {
        this.edgeTypes = edgeMap;
    }

    public Node3 getStartNode() {
        return null;
       
    }

    public Node3 getEndNode() {
        return null;
    }
}
