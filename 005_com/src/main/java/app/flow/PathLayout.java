/*
 * Places the nodes of a graph along a set of paths on the x axis. assignTracks groups nodes into
 * lines and orders them in a separate line graph built by orderPaths. It then sets one center x
 * per line, in the order given by Ordering.sort, keeping a running next free position for each
 * path in pos. Last, refinePositions shifts nodes that are not bend nodes toward the median x of
 * their neighbors. Each loop breaks as soon as the stop flag read on entry is set.
 */
package app.flow;

import java.util.Comparator;

/**
 * Layout step that arranges paths horizontally.
 * <br><br>
 * Chains of bend nodes, i.e. nodes with a single incoming and a single
 * outgoing edge, are kept on common lines. The lines are ordered along the
 * paths and placed one after another. Afterwards the remaining nodes are
 * moved towards the median of their neighbors.
 */
public class PathLayout extends PathLayoutBase {

    /**
     * The pathCells value of a node is used as its path index into pos, so it must lie in
     * 0..p.length-1. For example, a line holds one node of path 0 (width 20, pos 0) and one of
     * path 1 (width 10, pos 30). Then max is max(0+10, 30+5) = 35, both centers go to 35, pos[0]
     * becomes 45+lineDistance and pos[1] becomes 40+lineDistance.
     */
    protected void assignTracks(app.graph.NodeStack[] p, app.graph.NodePredicate pathCells) {
        boolean stop=Flags.stop;
        preparePaths(graph, p);
        
        // order lines
        app.graph.Graph gx = new app.graph.Graph();
        // Maps each node of the line graph gx to the NodeStack of graph nodes that form that line.
        app.graph.NodeMarks node2Line = gx.createNodeMap();
        orderPaths(graph, p, gx, node2Line);
        app.graph.NodeStack linesList = app.metrics.Ordering.sort(gx);
        // Next free x for each path, starting at 0 and advanced past every node placed on that
        // path.
        double[] pos = new double[p.length];
        
        // translate paths
        for(app.graph.NodeCursor lines = linesList.cursor(); lines.ok(); lines.next()) {
            app.graph.NodeStack l = (app.graph.NodeStack)node2Line.get(lines.node());
            double max = 0;
            
            // find max position of base node
            for(app.graph.NodeCursor ptc = l.cursor(); ptc.ok(); ptc.next()) {
                app.graph.Node2 ptn = ptc.node();
                // The shared x is the largest value any member needs, so no node of the line
                // overlaps an earlier node of its own path.
                max = Math.max(max, 
                       pos[pathCells.getInt(ptn)]+graph.getWidth(ptn)/2.0);
                if (stop) break;
            }
            
            // from the baseline, assign positions
            for(app.graph.NodeCursor ptc = l.cursor(); ptc.ok(); ptc.next()) {
                app.graph.Node2 ptn = ptc.node();
                graph.setCenter(ptn, max, graph.getCenterY(ptn));
                pos[pathCells.getInt(ptn)] = 
                    max+(graph.getWidth(ptn))/2.0+lineDistance;
                if (stop) break;
            }
        }
        refinePositions(p);
    }
    
    // translates the paths list into a lines list
    void orderPaths(app.graph.Graph g, app.graph.NodeStack[] p, app.graph.Graph tg, app.graph.NodeMarks lmap) {
        boolean stop = Flags.stop;
        // maps every node to the node of its line
        app.graph.NodeMarks cmap = g.createNodeMap();
        
            // create lines: chains of bend nodes share a line, every other node gets its own
            for(app.graph.NodeCursor pathCells = g.nodes();
                    pathCells.ok();
                    pathCells.next()) {
                app.graph.Node2 n = pathCells.node();
                // A bend chain is grown in both directions from the first bend node met. The
                // backward walk uses first in-edges and the forward walk uses first out-edges, and
                // each stops at the first node that is not a bend node. Later members of the chain
                // are then skipped by the cmap check.
                if (isBendNode(n)) {
                    // ignore if we've been here before
                    if (cmap.get(n) != null) continue;
                    
                    app.graph.NodeStack l = new app.graph.NodeStack();
                    l.add(n);
                    
                    app.graph.Node2 lineNode = tg.createNode();
                    cmap.set(n, lineNode);
                    
                    // create line from left and right
                    app.graph.Node2 fc;
                    
                    for(fc = n.firstInEdge().source(); 
                            !stop && isBendNode(fc); 
                            fc = fc.firstInEdge().source()) {
                        cmap.set(fc, lineNode);
                        l.addFirst(fc);
                    }
                    
                    for(fc = n.firstOutEdge().target(); 
                            !stop && isBendNode(fc); 
                            fc = fc.firstOutEdge().target()) {
                        cmap.set(fc, lineNode);
                        l.addLast(fc);
                    }
                    lmap.set(lineNode, l);
                } else {
                    app.graph.Node2 lineNode = tg.createNode();
                    app.graph.NodeStack l = new app.graph.NodeStack();
                    l.add(n);
                    lmap.set(lineNode, l);
                    cmap.set(n, lineNode);
                }
                    
                if (stop) break;
        }
            
            // position of each line within the current path
            int[] indices = new int[g.nodeCount()];
            
            for(int i = 0; i<p.length; i++) {
                app.graph.NodeStack l = p[i];
                int currentIndex = 0;
                app.graph.NodeCursor c = l.cursor();
            
                // split lines that would run against the order of this path
                for(c.toFirst(); c.ok(); c.next()) {
                    app.graph.Node2 uf = c.node();
                    app.graph.Node2 line = (app.graph.Node2)cmap.get(uf);
                    
                    int ufx = indices[line.index()];
                    if (ufx == 0) continue;
                    
                    // A line already numbered lower than a line seen earlier in this path would
                    // run backward here. For example, path A numbers L1=1 and L2=2, and path B
                    // meets L2 and then L1. The nodes of L1 from uf onward then move to a new
                    // line, so B's edge goes from L2 to the new line instead of back to L1.
                    if (ufx < currentIndex) {
                        // move the rest of the line to a new line
                        app.graph.Node2 lineNode = tg.createNode();
                        app.graph.NodeStack oldLine = (app.graph.NodeStack)lmap.get(line);
                        app.graph.NodeStack newLine = new app.graph.NodeStack();
                        lmap.set(lineNode, newLine);
                        
                        // Moves uf and the bend nodes after it by taking entries off the end of
                        // the old line, in step with the chain walk.
                        for(app.graph.Node2 ln = uf; isBendNode(ln); ln = ln.firstOutEdge().target()) {
                            cmap.set(ln, lineNode);
                            newLine.addLast(ln);
                            oldLine.popLast();
                            if (stop) break;
                        }
                    } else currentIndex = ufx;
                    if (stop) break;
                }

                // number the lines along the path and connect consecutive lines
                c.toFirst();
                app.graph.Node2 pred = (app.graph.Node2)cmap.get(c.node());
                int index = 1;
                // Numbering restarts at 1 for every path, and edges that already exist in tg are
                // not added again.
                indices[pred.index()] = index++;
                for(c.next(); c.ok(); c.next()) {
                    app.graph.Node2 line = (app.graph.Node2)cmap.get(c.node());
                    if (pred.getEdgeTo(line) == null)
                        tg.createEdge(pred, line);
                    indices[line.index()] = index++;
                    pred = line;
                    if (stop) break;
                }
                    
                if (stop) break;
            }
            
        g.disposeNodeMap(cmap);
    }
    
    /**
     * A bend node has exactly one incoming and one outgoing edge. Only such nodes are chained into
     * lines, and refinePositions leaves them where they are.
     */
    private boolean isBendNode(app.graph.Node2 n) {
        return n.inDegree() == 1 && n.outDegree() == 1;
    }
    
    // refines position of single nodes
    void refinePositions(app.graph.NodeStack[] p) {
        boolean stop = Flags.stop;
        // order neighbors        
        Comparator ladjc = new Comparator() {
            public int compare(Object arg0, Object arg1) {
                app.graph.Node2 n0 = ((app.graph.Edge)arg0).target();
                app.graph.Node2 n1 = ((app.graph.Edge)arg1).target();
                return 
                      PathLayout.compareNodes(PathLayout.this, n0, n1); 
            }
        };

        Comparator radjc = new Comparator() {
            public int compare(Object arg0, Object arg1) {
                app.graph.Node2 n0 = ((app.graph.Edge)arg0).source();
                app.graph.Node2 n1 = ((app.graph.Edge)arg1).source();
                return PathLayout.compareNodes(PathLayout.this, n0, n1); 
            }
        };
        
        for(app.graph.NodeCursor allc = graph.nodes(); allc.ok(); allc.next()) {
            app.graph.Node2 n = allc.node();
            // Sorts out-edges by target x and in-edges by source x, so neighbor cursors are walked
            // in x order before the median is taken.
            n.sortOutEdges(ladjc);
            n.sortInEdges(radjc);
            
            if (stop) break;
        }
        
        for(int mode = 0; mode < 3; mode++) {
            // refine positions towards the predecessors
            for(int i = 0; i < p.length-1; i++) {
                double max = Double.MAX_VALUE;
                app.graph.NodeCursor vc = p[i].cursor();
                
                for(vc.toLast(); vc.ok(); vc.prev()) {
                    app.graph.Node2 cp = vc.node();
                    
                    if (!isBendNode(cp)) {
                        double spos = 
                            averageOffset(cp, cp.predecessors()) - graph.getWidth(cp)/2.0;
                        
                        spos = Math.min(max - graph.getWidth(cp), spos);
                        spos = Math.max(graph.getX(cp), spos);
                        
                        graph.setLocation(cp, new app.geom.Point2(spos, graph.getY(cp)));
                    }
                
                    max = graph.getX(cp) - getNodeDistance();
                    if (stop) break;
                }
            }
        
            // refine positions towards the successors
            for(int i = p.length-1; i > 0; i--) {
                double max = Double.MAX_VALUE;
                app.graph.NodeCursor vc = p[i].cursor();
                
                for(vc.toLast(); vc.ok(); vc.prev()) {
                    app.graph.Node2 cp = vc.node();
                    
                    if (!isBendNode(cp)) {
                        double spos = 
                            averageOffset(cp, cp.successors()) - graph.getWidth(cp)/2.0;
                        
                        spos = Math.min(max - graph.getWidth(cp), spos);
                        spos = Math.max(graph.getX(cp), spos);
                        
                        graph.setLocation(cp, new app.geom.Point2(spos, graph.getY(cp)));
                    }
                
                    max = graph.getX(cp) - getNodeDistance();
                    if (stop) break;
                }
            }
        }
    }
    
    private int compareCoordinates(app.graph.Node2 a, app.graph.Node2 b) {
        return compareDoubles(graph.getX(a), graph.getX(b));
    }
    
    /**
     * Returns 0 when either value is NaN, since neither comparison then holds.
     */
    private static int compareDoubles(double a, double b) {
        if (a > b) return 1;
        if (a < b) return -1;
        return 0;
    }
    
    // returns the center x-coordinate of the median neighbor node,
    // or of the node itself if it has no neighbors
    double averageOffset(app.graph.Node2 n, app.graph.NodeCursor cn) {
        boolean stop = Flags.stop;
        if (!cn.ok()) return graph.getCenter(n).getX();
        int median = (cn.size()-1)/2;
        while (median > 0) {
            cn.next();
            median--;
            if (stop) break;
        } 
        
        return graph.getCenter(cn.node()).getX();
    }
    
    /**
     * Static bridge that lets the anonymous comparators reach the private compareCoordinates of
     * the given layout.
     */
    static int compareNodes(PathLayout layout,
            app.graph.Node2 n0, app.graph.Node2 n1) {
        return layout.compareCoordinates(n0, n1);
    }
}
