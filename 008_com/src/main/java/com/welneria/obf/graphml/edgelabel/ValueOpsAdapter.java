/*
 * Adapts an EdgeReconnector to the ValueOps interface used while writing GraphML, where the values
 * are nodes and a group node's value list is its children. Transform steps up to the parent,
 * combine finds the nearest common ancestor of two nodes, and source and target lookups map inter
 * edges to their real endpoints through the same delegate.
 */
package com.welneria.obf.graphml.edgelabel;

import java.util.Iterator;

import com.welneria.obf.graphlib.base.EdgeList;
import com.welneria.obf.graphlib.base.Edge;
import com.welneria.obf.graphlib.base.Graph;
import com.welneria.obf.graphlib.base.Node2;
import com.welneria.obf.graphlib.base.NodeList2;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graphlib.io.graphml.output.ValueOps;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;

public class ValueOpsAdapter implements ValueOps {
    private EdgeReconnector delegate;

    public ValueOpsAdapter(EdgeReconnector dlgt) {
        delegate = dlgt;
    }

    public boolean accepts(WriteContext ctx, Node2 value) {
        return delegate.isGroupNode(value);
    }

    public NodeList2 toValueList(WriteContext ctx, Node2 value) {
        return new NodeList2(delegate.getChildren(value));
    }

    public Node2 getDefaultValue(WriteContext ctx) {
        return null;
    }

    public Node2 transform(WriteContext ctx, Node2 value) {
        return delegate.getParentNode(value);
    }

    public Node2 combine(WriteContext ctx, Node2 accumulated, Node2 toAdd) {
        NodeList2 list = new NodeList2();
        list.add(accumulated);
        list.add(toAdd);
        return delegate.getNearestCommonAncestor(list);
    }

    /**
     * With more than two contexts on the stack, the second entry is cast to a node; all result
     * edges are returned only if that node has an inner graph in result, otherwise an empty list.
     * With two or fewer, the current graph's edges are used.
     */
    public EdgeList resolveResult(WriteContext ctx, Graph result) {
        EdgeReconnector reconnector = EdgeReconnector.forGraph(result);
        if (ctx.getContextStack().size() > 2) {
            // skip the first context and check the second one
            Iterator it = ctx.getContextStack().iterator();
            it.next();
            Node2 globalNode = (Node2) it.next();
            if (reconnector.hasInnerGraph(globalNode)) {
                EdgeList edgeList = new EdgeList(result.edges());
                return edgeList;
            } else {
                return new EdgeList();
            }

        } else {
            // at most two contexts: use the edges of the current graph
            return new EdgeList(ctx.getCurrentGraph().edges());
        }
    }

    /**
     * Falls back to the current graph for nodes without an inner graph, so leaf nodes still get a
     * graph to walk.
     */
    public Graph getSubgraph(WriteContext ctx, Node2 n) {
        if (delegate.hasInnerGraph(n)) {
            return delegate.getInnerGraph(n);
        } else {
            return ctx.getCurrentGraph();
        }
    }

    public Node2 getSourceValue(WriteContext ctx, Edge e) {
        if (delegate.isInterEdge(e)) {
            return delegate.getRealSource(e);
        }
        return e.source();
    }

    public Node2 getTargetValue(WriteContext ctx, Edge e) {
        if (delegate.isInterEdge(e)) {
            return delegate.getRealTarget(e);
        }
        return e.target();
    }
}
