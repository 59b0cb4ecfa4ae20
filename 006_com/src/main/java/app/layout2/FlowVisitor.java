/*
 * Walks the graph below one statement depth-first, passing each edge target with the owning
 * builder to the supplied NodeVisitor before descending into it; with a nonzero GUARD only the
 * first edge of each node is followed. The other visit arguments are ignored, and release does
 * nothing.
 */
package app.layout2;

import app.linked.Node3;
import app.linked.NodeVisitor;
import app.linked.Edge;

class FlowVisitor implements AssistantTask {

    private final Node3 statement;
    private final FlowBuilder owner;

    FlowVisitor(FlowBuilder owner, Node3 statement) {
        this.owner = owner;
        this.statement = statement;
    }

    @Override
    public void visit(NodeVisitor layoutNode, NodeVisitor arg, NodeVisitor data) {
        visitChain(statement, layoutNode);
    }

    private void visitChain(Node3 node, NodeVisitor layoutNode) {
        int g = LayoutBase.GUARD;
        Edge edge = node.firstEdge();
        while (edge != null) {
            layoutNode.visit(edge.target(), owner);
            visitChain(edge.target(), layoutNode);
            edge = edge.nextEdge();
            if (g != 0) break;
        }
    }

    @Override
    public void release() {
    }
}
