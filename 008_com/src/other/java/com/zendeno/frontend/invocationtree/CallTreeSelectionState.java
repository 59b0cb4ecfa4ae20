/*
 * Lets a tree model show one node as the sole child of a fresh root for a while. It remembers the
 * old root, the node's parent and its index there, so restoreRoot() can put everything back.
 * select() restores any earlier selection itself before taking a new one. getPath() reports the
 * selected node's path until reset() or restoreRoot() clears it.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeSelectionState extends CallTreeModel {
    private TreeNode savedRoot;
    private ProfileTreeNode parentNode;
    private int childIndex;
    private TreePath path;

    public CallTreeSelectionState(AbstractTreeView view) {
        super(view);
    }

    // Shows the given node as the only child of a new root; restoreRoot() puts it back.
    public void select(ProfileTreeNode node) {
        // Without this restore, a second select() would save the temporary root as savedRoot and
        // lose the real one.
        if (savedRoot != null) {
            restoreRoot();
        }
        savedRoot = root;
        path = new TreePath(node.getPath());
        parentNode = (ProfileTreeNode) node.getParent();
        // The index is taken before the new root gets the node as its source, so restoreRoot() can
        // put the node back in the same slot.
        childIndex = parentNode.getIndex(node);
        ProfileTreeNode newRoot = new ProfileTreeNode(null, this);
        newRoot.setSource(node);
        setRoot(newRoot);
    }

    public TreePath getPath() {
        return path;
    }

    public void reset() {
        savedRoot = null;
        path = null;
        parentNode = null;
    }

    public void restoreRoot() {
        if (savedRoot != null) {
            // The temporary root's first child goes back under its old parent at its old index,
            // for example index 2 again, before the saved root replaces the temporary one.
            parentNode.insert((ProfileTreeNode) ((ProfileTreeNode) root).getFirstChild(), childIndex);
            setRoot(savedRoot);
            reset();
        }
    }

}
