/*
 * Lets the tree show one node's subtree as the whole tree and later put that node back where it
 * was.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.threadtree.ThreadTimeView;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeModel extends CallTree {
    private TreeNode savedRoot;
    private CallTreeNode savedParent;
    private int savedIndex;
    private TreePath savedPath;
    private ThreadState savedState;

    public CallTreeModel(AbstractCallTreeView treeView) {
        super(treeView);
    }

    /**
     * Restores any shown subtree first, so only one is saved at a time. It saves the root, path,
     * thread status, parent and index, then attaches the node under a new root. The node must have
     * a parent.
     */
    public void showSubtree(CallTreeNode node) {
        if (savedRoot != null) restoreRoot();

        savedRoot = (TreeNode)this.root;
        savedPath = new TreePath(node.getPath());
        // The thread status the subtree was chosen under; a tree for another status cannot map it.
        savedState = ((ThreadTimeView) getView()).getThreadFilter().getThreadStatus();
        savedParent = (CallTreeNode)node.getParent();
        savedIndex = savedParent.getIndex(node);

        CallTreeNode parent = new CallTreeNode(null, this);
        parent.add(node);

        setRoot(parent);
    }

    public TreePath getSavedPath() {
        return savedPath;
    }

    public ThreadState getSavedState() {
        return savedState;
    }

    public void clearSaved() {
        savedRoot = null;
        savedPath = null;
        savedParent = null;
        savedState = null;
    }

    /**
     * Puts the root's first child back at the saved index under the saved parent, restores the old
     * root and clears the saved fields. It does nothing when nothing is saved.
     */
    public void restoreRoot() {
        if (savedRoot != null) {
            savedParent.insert((CallTreeNode)((CallTreeNode)root).getFirstChild(), savedIndex);
            setRoot(savedRoot);
            clearSaved();
        }
    }
}
