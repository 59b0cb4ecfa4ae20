/*
 * Tree model that can show one chosen node as the only child of a temporary root and later put the
 * real root and the node's parent back.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.detail.tree.AbstractTreeView;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.view.detail.tree.NodeTreeModel;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeModel extends NodeTreeModel
{
    private TreeNode savedRoot;
    private NodeStats savedParent;
    private TreePath selectedPath;

    public CallTreeModel(AbstractTreeView view)
    {
        super(view);
    }

    // shows the node alone below a temporary root; the original root is kept for restoreRoot()
    public void setSelectedNode(NodeStats node)
    {
        // The first choice saves the real root; a later one first restores it, so savedRoot is
        // never a wrapper.
        if (savedRoot == null)
            savedRoot = root;
        else
            restoreRoot();

        // The path is taken before re-parenting, so it runs from the real root.
        selectedPath = new TreePath(node.getPath());

        // Recorded now because adding the node to the wrapper changes its parent.
        savedParent = (NodeStats) node.getParent();
        NodeStats wrapper = new NodeStats(null, this);
        wrapper.add(node);

        setRoot(wrapper);
    }

    public TreePath getSelectedPath()
    {
        return selectedPath;
    }

    /**
     * Forgets the choice without restoring the root.
     */
    public void resetSelection()
    {
        savedRoot = null;
        selectedPath = null;
        savedParent = null;
    }

    public void restoreRoot()
    {
        if (savedRoot != null)
        {
            NodeStats newRoot = (NodeStats) root;
            NodeStats node = (NodeStats) newRoot.getFirstChild();
            // Only the node's parent link is set back before the saved root returns.
            node.setParent(savedParent);
            setRoot(savedRoot);
            resetSelection();
        }
    }
}
