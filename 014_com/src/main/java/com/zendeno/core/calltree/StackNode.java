/*
 * Tree of stack frames, each node keyed by a long and a line number, with a child found by a
 * linear scan on that pair. readFrom fills the tree from a stream of boolean-prefixed records and
 * registers every node by its id in a caller's lookup, and writeTo emits the same record layout.
 * resolvePath walks a list of keys down from a node, creating missing children, and toFilterItems
 * climbs back up to the root to list the frames.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node in a stack tree understood as a linked structure of parent
 * and children linked with references. The root of the tree is
 * an artificial node where parent is null and key is 0.
 */
public class StackNode {

    /**
     * Null only for the root; every other node gets its parent through the private constructor.
     */
    private StackNode parent;
    private List<StackNode> children = new ArrayList<StackNode>();
    /**
     * Set from the stream during a read; nodes made by resolvePath keep 0.
     */
    private long nodeId;
    private long key;
    private int lineNumber;

    public StackNode() {
    }

    /**
     * Used only by findOrCreateChild, so every non-root node is linked into its parent's child
     * list.
     */
    private StackNode(StackNode parent, long key, int lineNumber) {
        this.parent = parent;
        this.key = key;
        this.lineNumber = lineNumber;
    }

    public long getKey() {
        return key;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public StackNode getParent() {
        return parent;
    }

    /**
     * Returns the live list, so changes by a caller alter the tree.
     */
    public List<StackNode> getChildren() {
        return children;
    }

    /**
     * A leading false means an empty tree and nothing more is read; the root's own id is stored
     * without passing through idMapper, unlike child ids.
     */
    public void readFrom(AgentDataInput in, int version, ClassLookup<StackNode> nodesById, MethodIdMap idMapper) throws IOException {
        boolean more = in.readBoolean();
        if (more) {
            nodeId = in.readId();
            nodesById.put(nodeId, this);
            // key and line number of the root are skipped
            in.readId();
            in.readShort();
            readChildren(in, version, nodesById, idMapper);
        }
    }

    private void readChildren(AgentDataInput in, int version, ClassLookup<StackNode> nodesById, MethodIdMap idMapper) throws IOException {
        // Each child record is prefixed by true and a false ends this node's list; the recursion
        // reads a child's whole subtree before its next sibling.
        while (in.readBoolean()) {
            long childId = in.readId();
            // The mapper is optional and, when given, translates both the node id and the key.
            if (idMapper != null) {
                childId = idMapper.map(childId);
            }

            long key = in.readId();
            if (idMapper != null) {
                key = idMapper.map(key);
            }

            short lineNumber = in.readShort();
            // Negative line numbers are clamped, so -1 is stored as 0.
            if (lineNumber < 0) lineNumber = 0;

            // Records with the same key and line under one parent merge into a single node; the
            // later id overwrites nodeId, while both ids stay registered to that node.
            StackNode node = findOrCreateChild(key, lineNumber);
            node.nodeId = childId;
            nodesById.put(childId, node);

            node.readChildren(in, version, nodesById, idMapper);
        }
    }

    /**
     * Pre-order output: true, id, key, line, the children's records, then false, which is exactly
     * what readFrom and readChildren consume.
     */
    public void writeTo(AgentDataOutput out) throws IOException {
        out.writeBoolean(true);
        out.writeId(nodeId);
        out.writeId(key);
        out.writeShort(lineNumber);
        for (StackNode node : children) {
            node.writeTo(out);
        }
        out.writeBoolean(false);
    }

    /**
     * isDone is checked on entry to each node, so once it holds the remaining siblings are
     * skipped; postVisit runs only when preVisit returned true, so false prunes the subtree.
     */
    public void accept(NodeVisitor<StackNode> visitor) {
        if (visitor.isDone()) return;
        if (visitor.preVisit(this)) {
            for (StackNode child : children) {
                child.accept(visitor);
            }
            visitor.postVisit(this);
        }
    }

    @Override
    public String toString() {
        final StringBuffer out = new StringBuffer();

        // Depth grows by three per level, so the root line has no indent and its children get
        // three spaces.
        accept(new TreeVisitor() {
            private int depth = 0;

            public boolean appendNode(StackNode node) {
                for (int i = 0; i < depth; i++) {
                    out.append(" ");
                }
                out.append(node.getKey()).
                        append(" (ln: ").append(node.getLineNumber()).append(")");
                out.append("\n");
                depth += 3;
                return true;
            }

            public void leaveNode(StackNode node) {
                depth -= 3;
            }

            @Override
            public void postVisit(Object o) {
                leaveNode((StackNode)o);
            }

            @Override
            public boolean preVisit(Object o) {
                return appendNode((StackNode)o);
            }
        });

        return out.toString();
    }

    /**
     * A match needs both key and line equal; otherwise a new child is appended at the end of the
     * list.
     */
    private StackNode findOrCreateChild(long key, int lineNumber) {
        for (StackNode node : children) {
            if (node.key == key && node.lineNumber == lineNumber) {
                return node;
            }
        }
        StackNode response = new StackNode(this, key, lineNumber);
        children.add(response);
        return response;
    }

    /**
     * Resolves a stack path in this subtree, creating new nodes as necessary.
     * The path is walked from its last element to its first; a zero key at the
     * last position is skipped.
     *
     * @param path the stack keys
     * @return the node referenced by the path
     */
    public StackNode resolvePath(Collector path) {
        StackNode node = this;
        // An empty path gives -1, the loop never runs and this node is returned.
        int length = path.size() - 1;
        for (int i = length; i >= 0; i--) {
            long key = path.get(i);
            if (i == length && key == 0) continue;
            node = node.findOrCreateChild(key, 0);
        }

        return node;
    }

    public long getNodeId() {
        return nodeId;
    }

    public List<ObjectLocation> toFilterItems() {
        List<ObjectLocation> result = new ArrayList<ObjectLocation>();
        StackNode node = this;
        // Walks from this node up to the root, innermost frame first; zero keys, such as the
        // root's, add no item.
        while (node != null) {
            if (node.key != 0) {
                result.add(new ObjectLocation(node.key, (short)node.lineNumber));
            }
            node = node.parent;
        }
        return result;
    }
}
