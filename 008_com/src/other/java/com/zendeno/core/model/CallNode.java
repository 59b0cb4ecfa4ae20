/*
 * Builds a call tree from a profiler data stream and walks it depth first. readTree reads child
 * records recursively and merges a record into an existing child when both id and depth match. It
 * then registers this node under each int key that follows. visit drives a NodeVisitor that can
 * prune subtrees or stop early, and toString uses it to print the tree with indentation.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.util.NoOpVisitor;
import com.zendeno.core.util.NodeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallNode {
    private CallNode parent;
    private List<CallNode> children = new ArrayList<CallNode>();
    private Long id;
    private int depth;

    public CallNode() {
    }

    private CallNode(CallNode parent, Long id, int depth) {
        this.parent = parent;
        this.id = id;
        this.depth = depth;
    }

    public Long getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }

    public CallNode getParent() {
        return parent;
    }

    public List<CallNode> getChildren() {
        return children;
    }

    /**
     * Stream layout per node: a true flag before each child (packed id, short depth, then that
     * child's whole subtree), a false flag ending the list, then an int count and that many int
     * keys, each put into refs pointing at this node.
     */
    public void readTree(ProfilerDataInput in, IntObjectHashMap<CallNode> refs) throws IOException {
        while (in.readBoolean()) {
            long id = in.readPackedLong();
            short childDepth = in.readShort();

            // Negative depths are clamped, so a depth of -1 is stored and matched as depth 0.
            if (childDepth < 0) {
                childDepth = 0;
            }

            CallNode child = childFor(id, childDepth);
            child.readTree(in, refs);
        }

        int count = in.readInt();

        for (int i = 0; i != count; ++i) {
            refs.put(in.readInt(), this);
        }
    }
    
    public void visit(NodeVisitor<CallNode> visitor) {
        // Checked before preVisit, so once the visitor reports done every remaining node is
        // skipped; a false preVisit skips both the children and postVisit.
        if (visitor.isDone()) {
            return;
        }

        if (visitor.preVisit(this)) {
            for (CallNode child : children) {
                child.visit(visitor);
            }

            visitor.postVisit(this);
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        visit(new NoOpVisitor<CallNode>() {
            private int indent = 0;
            
            @Override
            public boolean preVisit(CallNode node) {
                for (int i = 0; i != indent; ++i) {
                    buffer.append(" ");
                }

                buffer.append(node.getId()).append(" (ln: ").append(node.getDepth()).append(")");
                buffer.append("\n");

                // Each level indents three more spaces, and postVisit takes them back so siblings
                // line up.
                indent += 3;
                return true;
            }

            @Override
            public void postVisit(CallNode node) {
                indent -= 3;
            }
        });

        return buffer.toString();
    }

    /**
     * Linear search; a record with a known id but a different depth becomes a separate child.
     */
    private CallNode childFor(long id, int depth) {
        for (CallNode node : children) {
            if (node.getId() == id && node.getDepth() == depth) {
                return node;
            }
        }

        CallNode node = new CallNode(this, id, depth);
        children.add(node);
        return node;
    }
}
