/*
 * Orders nodes by walking the group tree depth first with a stack. Leaves are appended to the
 * output list. For each group, the base sequencer runs on the graph after the Graph2 helper enters
 * that group, and the group's children are pushed onto the stack.
 */
package layout.graph.route;

import app.layout.graph.group.tree.Arc;
import app.layout.graph.group.tree.Ordering;
import layout.hierarchic.NodeSequencer;
import app.linked.ChainList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.NodeList;
import graph.transform.GraphRemover;

/**
 * Sequences the nodes group by group along the group tree.
 */
public class SequenceLayout extends NodeSequencer {
    
    private Graph graph;
    private Ordering ordering;
    
    public SequenceLayout(Graph graph,
            Ordering ordering) {
        this.graph = graph;
        this.ordering = ordering;
    }

    public void layout(NodeList nodes) {
	Graph2 helper = new Graph2(graph, ordering);
	helper.begin();
	helper.setup();
	ChainList list = new ChainList();
	NodeList result = new NodeList();
	GraphRemover remover = new GraphRemover(graph);
	helper.open();
	list.push(ordering.root());
	while (!list.isEmpty()) {
	    Arc root = (Arc) list.pop();
	    if (root.isLeaf()) {
		nodes.append(root.node());
		continue;
	    }
	    helper.enter(root);
	    remover.removeAll();
	    result.clear();
	    setGraph(graph);
	    super.layout(result);
	    NodeCursor nc = result.nodes();
	    // Children are pushed from last to first, so they are popped, and their leaves appended,
	    // in the order the base sequencer produced.
	    nc.toLast();
	    while (nc.ok()) {
		Node3 node = nc.node();
		list.push(ordering.vertexOf(node));
		nc.prev();
	    }
	    // Whatever removeAll took out is restored before leaving the group, so later groups see
	    // the full graph again.
	    remover.restoreAll();
	    helper.leave(root);
	}
	helper.close();
	helper.end();
	helper.dispose();
    }

}
