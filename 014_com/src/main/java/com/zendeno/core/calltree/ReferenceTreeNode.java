/*
 * Builds a read-only tree of AgentSerializable values from an agent stream and walks it with a
 * NodeVisitor. Every node shares one NodeValueTemplate, which read clones to create each value
 * before deserializing into it. Child nodes get their parent link when they are created. visit
 * drives a pre-order walk in which the preVisit result decides whether a subtree is entered, and
 * toString renders the tree through PrintVisitor.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.util.PrintVisitor;
import com.zendeno.core.util.NodeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReferenceTreeNode implements AgentSerializable {

    private ReferenceTreeNode parent;
    private AgentSerializable value;
    private List<ReferenceTreeNode> children = new LinkedList<>();
    /**
     * Prototype cloned for every value read from the stream. It is passed unchanged to each child,
     * so the whole tree shares it.
     */
    private NodeValueTemplate template;

    public ReferenceTreeNode(NodeValueTemplate template, ReferenceTreeNode parent) {
        this(template);
        this.parent = parent;
    }

    public ReferenceTreeNode(NodeValueTemplate template) {
        this.template = template;
    }

    public void addChild(ReferenceTreeNode child) {
        children.add(child);
    }

    @Override
    public void read(AgentDataInput ref, int protocolVersion) throws IOException {
        // Stream layout: each child is announced by a byte of 1, followed by that child's own
        // recursive encoding. The first byte other than 1 ends the child list. A second byte then
        // says whether this node carries a value (1) or none.
        while (ref.readByte() == 1) {
            ReferenceTreeNode referenceTreeNode = new ReferenceTreeNode(template, this);
            referenceTreeNode.read(ref, protocolVersion);
            addChild(referenceTreeNode);
        }

        if (ref.readByte() == 1) {
            try {
                // Each node gets its own clone rather than the template itself.
                value = (AgentSerializable) template.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            value.read(ref, protocolVersion);
        }
    }

    /**
     * Only deserialization is supported; writing a node always throws.
     */
    @Override
    public void write(AgentDataOutput ref, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public AgentSerializable getValue() {
        return value;
    }

    public ReferenceTreeNode getParent() {
        return parent;
    }

    public Iterator<ReferenceTreeNode> childIterator() {
        return children.iterator();
    }


    public int childCount() {
        return children.size();
    }

    /**
     * isDone is checked on entry to each node, so once the visitor reports done, the remaining
     * children return at once. postVisit runs only for nodes whose preVisit returned true, and
     * only after all their children.
     */
    public void visit(NodeVisitor<AgentSerializable> visitor) {
        if (visitor.isDone()) {
            return;
        }
        if (visitor.preVisit(value)) {
            Iterator<ReferenceTreeNode> iter = childIterator();
            while (iter.hasNext()) {
                ReferenceTreeNode child = iter.next();
                child.visit(visitor);
            }
            visitor.postVisit(value);
        }
    }

    @Override
    public String toString() {
        PrintVisitor printVisitor = new PrintVisitor();
        visit(printVisitor);
        return printVisitor.getResult();
    }

    /**
     * Scans the children in order and returns the first one whose value equals match. Otherwise it
     * appends a new child holding match itself, not a clone, so repeated calls with equal values
     * reuse one node.
     */
    public ReferenceTreeNode findOrAddChild(AgentSerializable match) {
        Iterator<ReferenceTreeNode> iter = children.iterator();
        while (iter.hasNext()) {
            ReferenceTreeNode child = iter.next();
            if (child.getValue().equals(match)) {
                return child;
            }
        }
        ReferenceTreeNode child = new ReferenceTreeNode(template, this);
        addChild(child);
        child.value = match;
        return child;
    }
}
