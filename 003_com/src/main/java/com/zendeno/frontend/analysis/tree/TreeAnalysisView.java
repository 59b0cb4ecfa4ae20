/*
 * An abstract analysis view that shows a tree by placing a TreeViewDelegate in its content panel
 * and forwarding lifecycle events to the delegate's state object. Subclasses supply the root node,
 * title, name and node factory through abstract hooks, which the delegate calls back. initialize()
 * creates the delegate, and every other method except getTree() dereferences it without a null
 * check, so initialize() must run first. Activation attaches the tree controller and activates the
 * state. Deactivation, reset and disposal forward to the matching state call.
 */
package com.zendeno.frontend.analysis.tree;

import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.util.SelectionValue;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.analysis.AnalysisContext;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewModel;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeAnalysisView extends ViewComponent<FrontendSession>
{
    /**
     * Stays null until initialize() runs; getTree() is the only method that handles the null case.
     */
    private TreeViewDelegate nodeDelegate;

    public TreeAnalysisView(AnalysisContext context, ViewModel<FrontendSession> model)
    {
        super(context, model);
    }

    protected abstract TreeViewState createNodeFactory();

    protected abstract void onTreeCreated();

    public abstract void refreshTree();

    protected abstract boolean isTreeEnabled();

    protected abstract String getTreeTitle();

    protected abstract void onRootChanged();

    public abstract TreeNode getRootNode();

    public abstract String getTreeName();

    public JTree getTree()
    {
        if (nodeDelegate != null) {
            return nodeDelegate.getTreeComponent();
        }
        return null;
    }

    public boolean isSortable()
    {
        return true;
    }

    @Override
    protected void initialize()
    {
        super.initialize();
        // setupComponents and the lifecycle and selection methods all use this field, so they rely
        // on this assignment having happened.
        this.nodeDelegate = this.createDelegate();
    }

    protected TreeViewDelegate createDelegate()
    {
        return new TreeViewDelegate(this);
    }

    public String getSelectedName()
    {
        return this.nodeDelegate.getSelectedText();
    }

    public SelectionValue getSelectedValue()
    {
        return this.nodeDelegate.getSelectedItem();
    }

    protected TreeViewState getTreeState()
    {
        // The cast holds while getState returns what createTreeState built, which TreeViewDelegate
        // takes from createNodeFactory, a method declared to return a TreeViewState.
        return (TreeViewState)this.nodeDelegate.getState();
    }

    @Override
    protected void setupComponents()
    {
        super.setupComponents();
        // "Center" is the constraint string for BorderLayout.CENTER, so the delegate fills the
        // middle region of the content panel.
        this.getContentPanel().add(this.nodeDelegate, "Center");
    }

    @Override
    public void onActivated()
    {
        super.onActivated();
        this.nodeDelegate.getTreeController().attach();
        this.getTreeState().activate();
    }

    @Override
    public void onDeactivated()
    {
        super.onDeactivated();
        this.getTreeState().deactivate();
        // The root-changed hook runs only after the state has been deactivated.
        this.onRootChanged();
    }

    @Override
    public void onReset()
    {
        super.onReset();
        this.getTreeState().reset();
    }

    @Override
    public void onDisposed()
    {
        super.onDisposed();
        this.getTreeState().dispose();
    }

    @Override
    public void fireSelectionChanged()
    {
        // Listeners are notified only when selection is enabled, but the delegate's selection
        // display is refreshed in both cases.
        if (this.isSelectionEnabled()) {
            super.fireSelectionChanged();
        }
        this.nodeDelegate.refreshSelection();
    }

    public boolean isSelectionEnabled()
    {
        return true;
    }

    @Override
    public JComponent getFocusComponent()
    {
        return this.nodeDelegate.getTreeComponent();
    }

    public void clearSelection()
    {
        this.nodeDelegate.resetSelection();
    }

    public void setRootSupplier(Supplier<DefaultMutableTreeNode> rootSupplier)
    {
        this.nodeDelegate.setNodeSupplier(rootSupplier);
    }

    public void restoreSelection(List<TreePath> paths, TreePath anchorPath)
    {
        this.nodeDelegate.selectPaths(paths, anchorPath);
    }

    public List<TreePath> getSelectedPaths()
    {
        return TreeUtil.getSelectionPaths(this.getTree());
    }

    public TreePath getFirstSelectionPath()
    {
        // Returns the first selected path, or null when nothing is selected, per
        // JTree.getSelectionPath.
        return this.getTree().getSelectionPath();
    }
}
