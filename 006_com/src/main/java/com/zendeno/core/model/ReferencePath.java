/*
 * Builds a tree of Message values that forms a reference path; each node knows its parent and
 * keeps its children in insertion order. Nodes read from a DataReader make their value by cloning
 * a Copyable template that each child inherits, while findOrAddChild grows the tree by value
 * equality instead. accept walks the tree depth first for a Visitor, and toString renders it
 * through TreeTextWriter.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.util.TreeTextWriter;
import com.zendeno.core.util.Visitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReferencePath implements Message {

    private Message value;
    private ReferencePath parent;
    private List children = new LinkedList();
    /**
     * Shared prototype that every child receives and that read clones to make a node's value.
     */
    private Copyable template;


    public ReferencePath(Copyable value) {
        this.template = value;
    }

    public ReferencePath(Copyable template, ReferencePath parent) {
        this(template);
        this.parent = parent;
    }

    public void addChild(ReferencePath child) {
        children.add(child);
    }

    @Override
    public void read(com.zendeno.agent.serial.DataReader reader, int version) throws IOException {
        // children and the value are each preceded by a marker byte of 1
        while (reader.readByte() == 1) {
            ReferencePath child = new ReferencePath(template, this);
            child.read(reader, version);
            addChild(child);
        }
        if (reader.readByte() == 1) {
            try {
                value = (Message) template.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            value.read(reader, version);
        }
    }

    @Override
    public void write(com.zendeno.agent.serial.DataWriter writer, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Message getValue() {
        return value;
    }

    public ReferencePath getParent() {
        return parent;
    }

    public Iterator childIterator() {
        return children.iterator();
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns before this node if the visitor reports done. Children and postVisit run only when
     * preVisit returns true, so returning false skips the subtree. Each child call checks isDone
     * again, so a visitor can stop partway through a walk.
     */
    public void accept(Visitor visitor) {
        if (visitor.isDone()) return;
        if (visitor.preVisit(value)) {
            for (Iterator it = childIterator(); it.hasNext();) {
                ((ReferencePath) it.next()).accept(visitor);
            }
            visitor.postVisit(value);
        }
    }

    @Override
    public String toString() {
        TreeTextWriter writer = new TreeTextWriter();
        accept(writer);
        return writer.getText();
    }

    /**
     * Calls equals on each child's value, so every existing child must hold a non-null value. With
     * no match, it appends a new child that holds the given value directly, without cloning the
     * template.
     */
    public ReferencePath findOrAddChild(Message value) {
        for (ReferencePath child : (List<ReferencePath>) children) {
            if (child.getValue().equals(value)) return child;
        }

        ReferencePath child = new ReferencePath(template, this);
        addChild(child);
        child.value = value;
        return child;
    }
}
