/*
 * Builds a tree of call nodes whose values are method name strings or EventRecord objects, and
 * gives each node an int id taken from a shared IdSequence. Nodes are added through getOrAddChild,
 * which reuses a child with an equal value. write and read move a subtree through a binary stream,
 * and read fills an id-to-node map as it goes. toPath turns a node into a display string through a
 * NameFormatter. visit and appendTo walk the children depth-first.
 */
package com.zendeno.core.comm.javascript;

import com.zendeno.core.util.primitive.map.IntKeyMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeNode {
    private final CallTreeNode parent;
    private final Object value;
    private final int id;
    private List<CallTreeNode> children;

    /**
     * Not written by write or read; it is set only through setLabel from within the package.
     */
    private transient String label;

    /**
     * Filled by toPath on the first call and never cleared, so later calls return it and ignore
     * the formatter they are given.
     */
    private String path;

    /**
     * Creates a root with a null value. With a fresh IdSequence the root gets id 1 and its first
     * child gets id 2.
     */
    public CallTreeNode(IdSequence idSequence) {
        this.parent = null;
        this.value = null;
        this.id = idSequence.next();
    }

    private CallTreeNode(Object value, CallTreeNode parent, int id) {
        this.value = value;
        this.parent = parent;
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Finds a child with an equal value by a linear scan, or else appends a new child with the
     * next id. value must be non-null, because equals is called on it. Repeated calls with equal
     * values return the same node and use up no further ids.
     */
    public CallTreeNode getOrAddChild(Object value, IdSequence idSequence) {
        if (this.children == null) {
            this.children = new ArrayList<>(1);
        }
        for (CallTreeNode child : this.children) {
            if (value.equals(child.value)) {
                return child;
            }
        }
        CallTreeNode child = new CallTreeNode(value, this, idSequence.next());
        this.children.add(child);
        return child;
    }

    public CallTreeNode getParent() {
        return parent;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    /**
     * Walks up from this node, this node included, to the first EventRecord value and formats that
     * event. With no event on the way, it builds a path from the values instead. Either result is
     * cached in path.
     */
    public String toPath(NameFormatter formatter) {
        if (this.path == null) {
            CallTreeNode e = this;
            // the nearest enclosing event, if any, determines the path
            while (e != null && !(e.getValue() instanceof EventRecord)) {
                e = e.getParent();
            }
            if (e != null) {
                this.path = formatter.formatEvent((EventRecord) e.getValue());
            } else {
                this.path = buildPath(formatter);
            }
        }
        return this.path;
    }

    /**
     * Appends values from this node up toward the root, passing 0 for this node, 1 for its parent
     * and so on. It stops at a node with a null value, such as the root, or as soon as
     * formatter.append returns false.
     */
    private String buildPath(NameFormatter formatter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        CallTreeNode e = this;
        int line = 0;
        while (first && e != null && e.getValue() != null) {
            first = formatter.append(builder, String.valueOf(e.getValue()), line, true, false);
            e = e.getParent();
            line++;
        }
        return builder.toString();
    }

    /**
     * Writes only the subtree below this node, in pre-order. First comes the child count. Then,
     * for each child, its id, a kind byte, the String or EventRecord payload and that child's own
     * subtree. This node's own id and value are not written.
     */
    public void write(DataOutput out) throws IOException {
        if (children == null) {
            out.writeInt(0);
        } else {
            out.writeInt(children.size());
            for (CallTreeNode child : children) {
                out.writeInt(child.id);
                if (child.value instanceof String) {
                    out.writeByte(NodeKind.METHOD.getId());
                    out.writeUTF((String) child.value);
                } else if (child.value instanceof EventRecord) {
                    out.writeByte(NodeKind.EVENT.getId());
                    ((EventRecord) child.value).write(out);
                } else {
                    // Any other value, null included, is written as ROOT with no payload, so read
                    // restores it as null.
                    out.writeByte(NodeKind.ROOT.getId());
                }
                child.write(out);
            }
        }
    }

    /**
     * Mirrors write, so it must be called on a node at the matching place in the stream. Each
     * child is put into map under its written id before its subtree is read. In the end map holds
     * every descendant but not this node.
     */
    public void read(DataInput in, int eventVersion, IntKeyMap<CallTreeNode> map) throws IOException {
        int len = in.readInt();
        if (len > 0) {
            this.children = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                int id = in.readInt();
                NodeKind kind = NodeKind.fromCode(in.readByte());
                Object value = null;
                // ROOT has no case here, so value stays null and nothing more is read for this
                // child.
                switch (kind) {
                    case EVENT:
                        value = new EventRecord(in, eventVersion);
                        break;
                    case METHOD:
                        value = in.readUTF();
                        break;
                }
                CallTreeNode child = new CallTreeNode(value, this, id);
                map.put(id, child);
                children.add(child);
                child.read(in, eventVersion, map);
            }
        }
    }

    public void appendTo(Appendable out) {
        try {
            appendTo(out, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints one line per node as value(id), indented two more spaces per level. A root from the
     * public constructor prints as null(1) when its sequence starts at 1.
     */
    private void appendTo(Appendable out, String indent) throws IOException {
        out.append(indent).append(String.valueOf(value)).append("(").append(String.valueOf(id)).append(")\n");
        if (children != null) {
            String subIndent = indent + "  ";
            for (CallTreeNode child : children) {
                child.appendTo(out, subIndent);
            }
        }
    }

    @Override
    public String toString() {
        return "JavaScriptCallTree{" +
                "name='" + value + '\'' +
                ", id=" + id +
                '}';
    }

    public interface CallTreeVisitor {
        boolean accept(CallTreeNode node);

        void leave(CallTreeNode node);
    }

    public static class IdSequence {
        private int counter = 1;

        public int next() {
            return counter++;
        }
    }

    /**
     * Visits descendants depth-first but not this node itself. When accept returns false, that
     * child's subtree and its leave call are skipped.
     */
    public void visit(CallTreeVisitor visitor) {
        if (children != null) {
            for (CallTreeNode child : children) {
                if (visitor.accept(child)) {
                    child.visit(visitor);
                    visitor.leave(child);
                }
            }
        }
    }

    /**
     * Drops the whole subtree. Ids already taken from the IdSequence are not given back.
     */
    public void clearChildren() {
        children = null;
    }
}
