/*
 * Builds layout nodes for a statement node and its edge targets, then sets stroke flags for the
 * statement's branches. buildFlow takes the statement's layout node as parent, attaches a child
 * node and a joint for its edges, and hands off to emitBranches, which picks flags from the mode
 * and the node's direction value, finishes the stroke and closes the parent. The shared GUARD
 * value steers control: when zero, all edges are handled and each mode case stops after its own
 * flags; when nonzero, buildFlow returns after the first edge and mode cases fall through.
 */
package app.layout2;

import app.layout.LayoutGraph;
import app.layout.BooleanData;
import app.linked.Node3;
import app.linked.Edge;
import app.linked.EdgeCursor;

public class FlowBuilder extends LayoutBase {

    public FlowBuilder() {
        super(CandidateHolder.DEFAULT);
    }

    protected byte defaultMode(Node3 node) {
        // This value lies outside modes 0 to 3, so emitBranches given it only closes the parent.
        return (byte)0xfe;
    }

    protected LayoutNode buildFlow(Node3 statement, byte mode) {
        int g = GUARD;
        LayoutNode parent = nodeFor(statement);
        // A node without edges gets no children and goes straight to branch emission.
        if (statement.degree() == 0) {
            emitBranches(statement, mode, parent);
            return parent;
        }
        EdgeCursor edges = statement.edges();
        while (edges.hasNext()) {
            Edge edge = edges.current();
            LayoutNode child = createChildNode(edge.target());
            parent.addChild(child);
            Joint joint = jointFor(edge, child);
            joint.setOffset(0);
            child.close();
            joint.finish();
            edges.next();
            // With a nonzero GUARD the method returns after the first edge, and emitBranches never
            // runs.
            if (g != 0) {
                return parent;
            }
            if (g != 0) break;
        }
        emitBranches(statement, mode, parent);
        return parent;
    }

    private void emitBranches(Node3 statement, byte mode, LayoutNode parent) {
        int g = GUARD;
        // Without node data nothing is emitted and the parent is left open.
        if (statement.data() == null) {
            return;
        }
        BooleanData direction = dataFor(statement);
        StrokeBuilder chain = strokeFor(statement, parent);
        // Each mode sets the stroke flags for the node's direction, then finishes the stroke.
        switch (mode) {
            // Example with GUARD zero and direction 2: corner 0 and tail 0 are set, the inner
            // switch breaks, then finishTail(1) runs and the parent closes.
            case 0:
                switch (direction.getValue()) {
                    default:
                        if (g == 0) break;
                    case 4:
                        chain.setHead(0, true);
                        if (g == 0) break;
                    case 2:
                        chain.setCorner(0, true);
                        chain.setTail(0, true);
                        if (g == 0) break;
                    case 8:
                        chain.setTail(0, true);
                }
                chain.finishTail(1);
                // A nonzero GUARD skips this return, so control falls into mode 1 and its flags
                // are added too.
                if (g == 0) {
                    parent.close();
                    return;
                }
            case 1:
                switch (direction.getValue()) {
                    case 1:
                        chain.setSide(1, true);
                        if (g == 0) break;
                    default:
                        if (g == 0) break;
                    case 2:
                        chain.setCorner(0, true);
                        if (g == 0) break;
                    case 8:
                        chain.setTail(0, true);
                        chain.setSide(1, true);
                }
                chain.finishSide(1);
                if (g == 0) {
                    parent.close();
                    return;
                }
            case 2:
                switch (direction.getValue()) {
                    case 1:
                        chain.setSide(0, true);
                        chain.setTail(1, true);
                        if (g == 0) break;
                    case 4:
                        chain.setHead(0, true);
                        if (g == 0) break;
                    default:
                        if (g == 0) break;
                    case 8:
                        chain.setTail(1, true);
                }
                chain.finishHead(1);
                if (g == 0) {
                    parent.close();
                    return;
                }
            case 3:
                // This mode has no default, so direction 8 or any other unlisted value sets no
                // flags before finishCorner(1).
                switch (direction.getValue()) {
                    case 1:
                        chain.setSide(0, true);
                        if (g == 0) break;
                    case 4:
                        chain.setHead(0, true);
                        chain.setSide(1, true);
                        if (g == 0) break;
                    case 2:
                        chain.setCorner(0, true);
                }
                chain.finishCorner(1);
                parent.close();
                return;
            default:
                parent.close();
        }
    }

    /**
     * pattern and layout are not used; hint becomes the visitor's starting statement.
     */
    public AssistantTask createVisitor(GroupingFeature pattern, LayoutGraph layout, Node3 hint) {
        return new FlowVisitor(this, hint);
    }
}
