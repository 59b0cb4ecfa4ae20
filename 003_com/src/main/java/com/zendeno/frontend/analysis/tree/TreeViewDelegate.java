/*
 * Adapts the shared tree delegate base to a TreeAnalysisView by forwarding each hook to the owning
 * view: node factory, root node, title, name, enabled flag, refresh and clear. Selection changes
 * flow back to the owner's fireSelectionChanged, which in turn calls this delegate's
 * refreshSelection.
 */
package com.zendeno.frontend.analysis.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class TreeViewDelegate extends TreeDelegateBase
{
    private final TreeAnalysisView owner;

    public TreeViewDelegate(TreeAnalysisView owner)
    {
        // The owner is assigned before setupTree, so the forwarding hooks below have a view to
        // call.
        this.owner = owner;
        this.setupTree();
    }

    @Override
    protected boolean isRootVisible()
    {
        // With the root hidden, the root's children are shown as the top level of the tree.
        return false;
    }

    @Override
    protected void onSelectionChanged()
    {
        super.onSelectionChanged();
        this.owner.fireSelectionChanged();
    }

    @Override
    protected TreeNodeFactory createTreeState()
    {
        return this.owner.createNodeFactory();
    }

    @Override
    protected void onTreeRefresh()
    {
        this.owner.onTreeCreated();
    }

    @Override
    public void onTreeClear()
    {
        this.owner.refreshTree();
    }

    @Override
    protected boolean isTreeEnabled()
    {
        return this.owner.isTreeEnabled();
    }

    @Override
    protected String getTitle()
    {
        return this.owner.getTreeTitle();
    }

    @Override
    public TreeNode createRoot(DefaultTreeModel model)
    {
        return this.owner.getRootNode();
    }

    @Override
    public String getViewName()
    {
        return this.owner.getTreeName();
    }
}
