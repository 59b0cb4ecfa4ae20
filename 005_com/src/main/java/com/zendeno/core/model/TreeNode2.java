/*
 * Generic tree node with an ordered child list and a link back to its parent, grown through
 * getOrAddChild and walked depth-first by a visitor, which toString also uses to render the tree
 * as text.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeDumpVisitor;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode2<T> {

    private final T value;
    private TreeNode2<T> parent;
    private List<TreeNode2<T>> children = new LinkedList<>();

    public TreeNode2(T value) {
        this.value = value;
    }

    private TreeNode2(TreeNode2<T> parent, T value) {
        this(value);
        this.parent = parent;
    }

    public T getValue() {
        return value;
    }

    public TreeNode2 getParent() {
        return parent;
    }

    public Iterator<TreeNode2<T>> childIterator() {
        return children.iterator();
    }

    public int childCount() {
        return children.size();
    }

    /**
     * preVisit decides whether children are walked, and postVisit runs only when it returned true.
     * isDone is checked on entry to each node, so once the visitor is done the remaining siblings
     * are still iterated but each returns at once.
     */
    public void accept(NodeVisitor<? super TreeNode2<T>> visitor) {
        if (visitor.isDone()) {
            return;
        }
        if (visitor.preVisit(this)) {
            Iterator<TreeNode2<T>> it = childIterator();
            while (it.hasNext()) {
                TreeNode2<T> child = it.next();
                child.accept(visitor);
            }
            visitor.postVisit(this);
        }
    }

    @Override
    public String toString() {
        TreeDumpVisitor builder = new TreeDumpVisitor();
        accept(builder);
        return builder.getText();
    }

    /**
     * Linear search comparing each child's value with equals, so cost grows with the child count;
     * when none matches, a new child is appended last with this node as its parent.
     */
    public TreeNode2<T> getOrAddChild(T value) {
        for (TreeNode2<T> child : children) {
            if (child.getValue().equals(value)) {
                return child;
            }
        }
        TreeNode2<T> child = new TreeNode2<>(this, value);
        children.add(child);
        return child;
    }
}
