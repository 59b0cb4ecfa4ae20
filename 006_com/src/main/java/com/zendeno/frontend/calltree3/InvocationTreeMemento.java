/*
 * Tree time memento that also keeps the path to the node the user chose as root.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;

import javax.swing.tree.TreePath;

public class InvocationTreeMemento extends ThreadTreeTimeMemento {
    TreePath pathToUserRoot;

    public InvocationTreeMemento(InvocationTreeView treeView) {
        super(treeView);
    }

    public TreePath snapshot() {
        return pathToUserRoot;
    }

    /**
     * Sets the path at once and also registers a MementoRestoreTask that writes the same path back
     * when restore actions run.
     */
    public void rememberPath(TreePath path) {
        addRestoreAction(true, new MementoRestoreTask(this, path));
        this.pathToUserRoot = path;
    }

    public void setPathToUserRoot(TreePath pathToUserRoot) {
        this.pathToUserRoot = pathToUserRoot;
    }

    @Override
    public String toString() {
        return "InvocationTreeMemento{" + describe() + '}';
    }

    @Override
    protected String describe() {
        return super.describe() + ", pathToUserRoot=" + pathToUserRoot;
    }
}
