/*
 * Removes chosen call-tree nodes from the view and lets the user restore them later. Two parallel
 * records are kept: a RemovalSet of frame paths, methods and synthetic line kinds, which is the
 * filter actually applied, and a list of RemovedNode entries, which feeds matching and the restore
 * dialog. Every add, restore, reset and snapshot updates both records together. A removal asks for
 * a removal type through a reused chooser, records each hideable node, stores a snapshot on the
 * view's data source and refreshes the view. The paired restore action is enabled only while the
 * set is non-empty.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.core.config.removal.RemovalOptions;
import com.zendeno.core.config.removal.RemovalSet;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.events.LineKind;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.common.calltree.CallTreePresenter;
import com.zendeno.frontend.calltree2.CallTreeSelection;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.common.calltree.removal.AggregationLevel;
import com.zendeno.frontend.views.common.calltree.removal.RemovalChooser;
import com.zendeno.frontend.views.common.calltree.removal.RemovalType;
import com.zendeno.frontend.views.common.calltree.removal.RemovedNode;
import com.zendeno.frontend.views.common.calltree.removal.RemovedNodesDialog;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RemoveSubTreeAction extends TreeContextAction
{
    private static final Icon REMOVE_ICON = FrontendUtil.loadImage("element_tree_delete_16.png");
    private CallTreeView view;
    private RestoreRemovedSubTreesAction restoreAction;
    /**
     * restoreState replaces this object instead of mutating it, so a reference obtained earlier
     * from getRemoved stops reflecting the current state.
     */
    private RemovalSet removed = new RemovalSet();
    /**
     * Each entry keeps the node, its frame path, the removal type and the options, so
     * restoreRemoved can undo exactly the call that added it.
     */
    private List<RemovedNode> removedItems = new ArrayList<RemovedNode>();
    /**
     * Created on the first removal and reused for later ones.
     */
    private RemovalChooser removalDialog;

    public RemoveSubTreeAction(CallTreeView view, RestoreRemovedSubTreesAction restoreAction)
    {
        this.view = view;
        this.restoreAction = restoreAction;
        putValue(NAME, FrontendMessages.getMessage("remove.sub.tree.action"));
        putValue(SMALL_ICON, REMOVE_ICON);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.sub.tree.description"));
        // Delete with no modifier keys triggers the action.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    /**
     * Both the list and the set are copied, so later removals do not alter the returned level;
     * restoreState copies again when the level comes back.
     */
    public AggregationLevel createSnapshot()
    {
        return new AggregationLevel(new ArrayList<RemovedNode>(removedItems), removed.copy());
    }

    /**
     * Does nothing when no removal is recorded, which avoids a needless reload of the root.
     */
    public void resetRemovals()
    {
        if (!removed.isEmpty())
        {
            removed.clear();
            removedItems.clear();
            updateRestoreEnabled();
            refreshRoot();
        }
    }

    /**
     * Reloads only when the context is a CallTreePresenter; any other context is left as it is.
     */
    private void refreshRoot()
    {
        NodeEntry context = getContext();
        if (context instanceof CallTreePresenter)
        {
            ((CallTreePresenter)context).reload();
        }
    }

    public RemovalSet getRemoved()
    {
        return removed;
    }

    /**
     * Hands the single path to the view's hide method; unlike removeSubTrees, it asks for no
     * removal type and does not touch removed or removedItems here.
     */
    @Override
    public void performOnPath(TreePath selectionPath)
    {
        view.hideSelectedNodes(new TreePath[] { selectionPath });
    }

    @Override
    public boolean allowsMultiple()
    {
        return true;
    }

    @Override
    protected void removeSubTrees(TreePath[] paths)
    {
        // While a view filter is active the user only gets a warning and nothing is removed.
        if (view.hasFilter())
        {
            DialogUtil.showMessage(view, FrontendMessages.getMessage("remove.view.filters.alert"),
                FrontendMessages.getMessage("remove.view.filters.subtree.removal.message"), JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            RemovalSelection selection = showRemovalDialog();
            // A cancelled chooser aborts before any state changes.
            if (selection == null)
            {
                return;
            }
            for (TreePath path : paths)
            {
                Object node = path.getLastPathComponent();
                // Nodes that are not CallTreeNode instances, or that the view reports as not
                // hideable, are skipped without notice.
                if (node instanceof CallTreeNode)
                {
                    CallTreeNode callTreeNode = (CallTreeNode)node;
                    if (view.isHideableNode(callTreeNode))
                    {
                        // Each collectNodePaths call builds a fresh frame list, one for the entry
                        // and one for the set below.
                        removedItems.add(new RemovedNode(callTreeNode, collectNodePaths(callTreeNode),
                            selection.filterType, selection.options));
                        switch (selection.filterType)
                        {
                            case SUB_TREE:
                                removed.addSubTree(collectNodePaths(callTreeNode));
                                break;
                            case SELF_VALUE:
                                removed.addSelfValue(collectNodePaths(callTreeNode));
                                break;
                            // A node whose declaring class is a synthetic node is removed by line
                            // kind; any other node is removed by method id together with the
                            // chosen options.
                            case ALL_INVOCATIONS:
                                LineKind lineKind = findSyntheticState(callTreeNode);
                                if (lineKind != null)
                                {
                                    removed.addSynthetic(lineKind);
                                }
                                else
                                {
                                    removed.addMethod(Long.valueOf(getNodeId(callTreeNode)), selection.options);
                                }
                                break;
                        }
                    }
                }
            }
            // The snapshot is stored only when the data source is a CallTreeSelection; the data
            // and structure refresh and the restore-button update happen in either case.
            ThreadTreeMemento memento = view.getDataSource();
            if (memento instanceof CallTreeSelection)
            {
                ((CallTreeSelection)memento).setRemovedNodes(createSnapshot());
            }
            view.refreshDataSource();
            view.onStructureChanged();
            updateRestoreEnabled();
        }
    }

    private RemovalSelection showRemovalDialog()
    {
        // The chooser is built lazily, once per action.
        if (removalDialog == null)
        {
            removalDialog = new RemovalChooser(view);
        }
        removalDialog.prepare(true);
        // Returns null on cancel, which removeSubTrees treats as an abort.
        if (removalDialog.isCancelled())
        {
            return null;
        }
        RemovalType filterType = removalDialog.getFilterType();
        return new RemovalSelection(filterType, removalDialog.getOptions());
    }

    /**
     * Returns null when the node has no method descriptor, no declaring class, or a class whose
     * cumulation mode is not SYNTHETIC_NODE; otherwise the node index selects the line kind.
     */
    private LineKind findSyntheticState(CallTreeNode callTreeNode)
    {
        FrameRef methodDesc = callTreeNode.getMethodDesc();
        if (null != methodDesc && null != methodDesc.getDeclaringClass() && methodDesc.getDeclaringClass().getCumulationMode() == FrameType.SYNTHETIC_NODE)
        {
            return LineKind.forIndex(callTreeNode.getNodeIndex());
        }
        return null;
    }

    public void restoreState(AggregationLevel state)
    {
        // Clearing first means a null state resets all removals; a non-null state is copied, so
        // the caller's level stays unchanged.
        removed.clear();
        removedItems.clear();
        if (state != null)
        {
            removed = state.getRemovalSet().copy();
            removedItems = new ArrayList<RemovedNode>(state.getRemovedNodes());
        }
        view.onStructureChanged();
        updateRestoreEnabled();
        refreshRoot();
    }

    private long getNodeId(CallTreeNode callTreeNode)
    {
        return callTreeNode.getMethodData().getId();
    }

    /**
     * The node is identified by its frame path, built with the session's current frame options.
     */
    private List<FrameLocation> collectNodePaths(CallTreeNode node)
    {
        return ThreadTreeModel.buildFrames(node, view.getTreeContainer().getSession().getConfig().getFrameOptions());
    }

    /**
     * Pairs the type and options read from the chooser so they travel together to each removed
     * node.
     */
    private static class RemovalSelection
    {
        public final RemovalType filterType;
        public final RemovalOptions options;

        public RemovalSelection(RemovalType filterType, RemovalOptions options)
        {
            this.filterType = filterType;
            this.options = options;
        }
    }

    private void updateRestoreEnabled()
    {
        restoreAction.setEnabled(!removed.isEmpty());
    }

    /**
     * The dialog lists the current entries; if it is cancelled, nothing changes.
     */
    public void restoreFromDialog()
    {
        RemovedNodesDialog dialog = new RemovedNodesDialog(view.getParentWindow(), false);
        dialog.setRemovedNodes(removedItems);
        dialog.setVisible(true);
        if (dialog.wasCancelled())
        {
            return;
        }
        restoreRemoved(dialog.getSelectedNodes());
        view.onStructureChanged();
    }

    /**
     * Undoes each entry with the inverse of the call used when adding it, using the stored frames
     * and options, then drops the entry from removedItems; the refreshes run once, after the loop.
     */
    private void restoreRemoved(List<RemovedNode> removedNodes)
    {
        for (RemovedNode node : removedNodes)
        {
            CallTreeNode callTreeNode = node.getNode();
            switch (node.getType())
            {
                case SUB_TREE:
                    removed.removeSubTree(node.getFrames());
                    break;
                case SELF_VALUE:
                    removed.removeSelfValue(node.getFrames());
                    break;
                case ALL_INVOCATIONS:
                    LineKind lineKind = findSyntheticState(callTreeNode);
                    if (lineKind != null)
                    {
                        removed.removeSynthetic(lineKind);
                    }
                    else
                    {
                        removed.removeMethod(getNodeId(callTreeNode), node.getOptions());
                    }
                    break;
            }
            removedItems.remove(node);
        }
        updateRestoreEnabled();
        view.refreshDataSource();
        refreshRoot();
    }

    /**
     * True if any recorded entry matches the kind and index, as decided by isRemovedEntry.
     */
    public boolean isRemoved(FrameType kind, short index)
    {
        for (RemovedNode node : removedItems)
        {
            if (isRemovedEntry(node, kind, index))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored node itself always counts. For recursive removal types its ancestors also count,
     * from index 1, which skips the root, up to but excluding path.length - 2. For example, the
     * path [root, a, b, c, node] has length 5, so only a and b are checked.
     */
    public boolean isRemovedEntry(RemovedNode node, FrameType kind, short index)
    {
        CallTreeNode callTreeNode = node.getNode();
        if (matchesNode(callTreeNode, kind, index))
        {
            return true;
        }
        if (RemovalType.isRecursiveType(node.getType()))
        {
            TreeNode[] path = callTreeNode.getPath();
            for (int i = 1; i < path.length - 2; i++)
            {
                TreeNode treeNode = path[i];
                if (treeNode instanceof CallTreeNode)
                {
                    if (matchesNode((CallTreeNode) treeNode, kind, index))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A node matches when its class kind equals kind and its node index equals index.
     */
    public boolean matchesNode(CallTreeNode callTreeNode, FrameType kind, short index)
    {
        return callTreeNode.getClassDesc().getKind() == kind && callTreeNode.getNodeIndex() == index;
    }

    public void removeMatching(FrameType kind, short index)
    {
        // Matches are gathered into a separate list first, because restoreRemoved removes from
        // removedItems and doing that while iterating removedItems would throw
        // ConcurrentModificationException.
        List<RemovedNode> removedNodes = new ArrayList<RemovedNode>();
        for (RemovedNode node : removedItems)
        {
            if (isRemovedEntry(node, kind, index))
            {
                removedNodes.add(node);
            }
        }
        restoreRemoved(removedNodes);
    }
}
