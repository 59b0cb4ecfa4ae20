/*
 * Holds one node of a tree read depth-first from a stream, with a parent link, a list of children
 * and optional content. All nodes of a tree share one template, which is cloned to make each
 * node's content before that content reads its data. visit walks the tree with a TreeVisitor, and
 * toString renders it through a DumpVisitor.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.tree.DumpVisitor;
import com.zendeno.core.tree.TreeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of hierarchical data read from a stream. Its content is cloned from a template.
 *
 */
public class TreeNode2 implements Streamable {

    private Streamable content;
    private TreeNode2 parent;

    private List<TreeNode2> children;
    private NodeTemplate template;

    public TreeNode2(NodeTemplate template) {
        this.children = new LinkedList<TreeNode2>();
        this.template = template;
    }

    public TreeNode2(NodeTemplate template, TreeNode2 parent) {
        this(template);
        this.parent = parent;
    }

    public void addChild(TreeNode2 child) {
        children.add(child);
    }

    public void read(DataReader in) throws IOException {
        // Each child is announced by a byte of 1 and read in full, its own children included,
        // before the next byte is checked; any other byte ends the list, and a second byte of 1
        // then says the node has content.
        while (in.readByte() == 1) {
            TreeNode2 child = new TreeNode2(template, this);
            child.read(in);
            addChild(child);
        }
        if (in.readByte() == 1) {
            try {
                content = (Streamable) template.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            content.read(in);
        }
    }

    public void write(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Streamable getContent() {
        return content;
    }

    public TreeNode2 getParent() {
        return parent;
    }

    public Iterator<TreeNode2> getChildren() {
        return children.iterator();
    }

    public int getChildCount() {
        return children.size();
    }

    public void visit(TreeVisitor visitor) {
        if (visitor.isDone()) {
            return;
        }
        // If preVisit returns false, the node's children and its postVisit are skipped; a finished
        // visitor stops the walk at the next node.
        if (visitor.preVisit(content)) {
            for(Iterator<TreeNode2> i = getChildren(); i.hasNext(); ) {
                i.next().visit(visitor);
            }
            visitor.postVisit(content);
        }
    }


    public String toString() {
        DumpVisitor v = new DumpVisitor();
        visit(v);
        return v.getText();
    }

}
