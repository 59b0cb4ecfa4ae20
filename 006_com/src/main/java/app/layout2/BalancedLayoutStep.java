/*
 * Splits a root's children between two temporary nodes so that each half can be laid out with its
 * own strategy, and later undoes the split. apply copies the root's size and location onto two new
 * nodes, gives them the owner's left and right strategies, moves the edges of the first half of
 * the children onto one and the rest onto the other, and links both under the root. finish must
 * run after apply: it moves each temporary node's out-edges back to the root and removes that
 * node.
 */
package app.layout2;

import app.graph.DepthSink;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;

class BalancedLayoutStep implements LayoutStep {

    private LayoutGraph context;
    private Node3 root;
    
    /**
     * Created in apply and removed in finish, so both are null until apply has run.
     */
    private Node3 leftTree;
    private Node3 rightTree;

    private final BalancedTreeLayout owner;

    BalancedLayoutStep(BalancedTreeLayout owner, LayoutGraph context,
            Node3 n) {
        this.owner = owner;
        this.context = context;
        this.root = n;
    }

    public void apply(DepthSink nodeDepths, DepthSink chainDepths,
            DepthSink selfLoopDepths) {
        
        // Read once on entry; when it is nonzero each loop below stops after moving at most one
        // edge, and once a loop breaks the root is not linked to the temporary nodes.
        int counter_ = TreeLayoutBase.counter;
        
        NodeBounds bounds = context.boundsOf(root);

        //create two new nodes with the bounds of the root.
        leftTree = context.createNode();
        NodeBounds next = context.layoutOf(leftTree);
        next.setSize(bounds.getWidth(), bounds.getHeight());
        next.setLocation(bounds.getX(), bounds.getY());
        //assign the strategy of the new node.
        nodeDepths.set(leftTree,
                BalancedTreeLayout.leftStrategyOf(owner));

        //now the subtree on the right side.
        rightTree = context.createNode();
        next = context.layoutOf(rightTree);
        next.setSize(bounds.getWidth(), bounds.getHeight());
        next.setLocation(bounds.getX(), bounds.getY());
        //assign the strategy of the new node.
        nodeDepths.set(rightTree,
                BalancedTreeLayout.rightStrategyOf(owner));

        //add the children to it.
        ElementList childs1 = owner.collectLeftHalf(root);
        // With five children the left half is the first two out-edge targets and the right half
        // the other three, collected from the last out-edge backwards.
        ElementList childs2 = owner.collectRightHalf(root);
        boolean interrupted = false;
        NodeCursor c = childs1.cursor();
        while (c.ok()) {
            Node3 child = c.node();
            // changeEdge keeps the child as target and replaces the source, so the child now hangs
            // under the temporary node.
            Edge e = root.edgeTo(child);
            context.changeEdge(e, leftTree, e.target());

            c.next();
            if(counter_ != 0) {
                interrupted = true;
                break;
            }
        }

        if (!interrupted) {
            c = childs2.cursor();
        }
        interrupted = false;
        while (c.ok()) {
            Node3 child = c.node();
            Edge e = root.edgeTo(child);
            context.changeEdge(e, rightTree, e.target());

            c.next();
            if(counter_ != 0) {
                interrupted = true;
                break;
            }
        }

        if (!interrupted) {
            //important! Assign the two nodes as children of the root.
            //they will be removed after.
            context.createEdge(root, leftTree);
            context.createEdge(root, rightTree);
        }

        // Only with Graph.checksEnabled is the counter advanced and written back to the shared
        // static, where later steps and layouts read it.
        if (Graph.checksEnabled) {
            counter_++;
            TreeLayoutBase.counter = counter_;
        }
    }

    //remove and reassign children.
    public void finish() {
        int counter_ = TreeLayoutBase.counter;
        Edge aux, placeholder;
        boolean interrupted = false;
        //remove the children from here, and add to the root.
        placeholder = leftTree.firstOutEdge();
        while (placeholder != null) {
            // The next edge is read before the current one is moved to the root, so the walk stays
            // on the temporary node's own edge list.
            aux = placeholder.nextOutEdge();
            context.changeEdge(placeholder, root, placeholder.target());
            placeholder = aux;
            if(counter_ != 0) {
                interrupted = true;
                break;
            }
        }
        if (!interrupted) {
            context.removeNode(leftTree);
        }

        //the right subtree
        placeholder = rightTree.firstOutEdge();
        while (placeholder != null) {
            aux = placeholder.nextOutEdge();
            context.changeEdge(placeholder, root, placeholder.target());
            placeholder = aux;
            if(counter_ != 0) {
                return;
            }
        }
        context.removeNode(rightTree);

    }
}
