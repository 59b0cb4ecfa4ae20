/*
 * Removes selected call tree nodes from the displayed tree and lets them be restored later. Each
 * removal is recorded twice. It goes into pendingRemovals as a RemovedNode, which drives the
 * restore dialog and the match queries. It also goes into removedSubTrees as a ProfileFilters
 * rule, exposed through getRemovedSubTrees. performOnPaths asks for a removal mode and thread
 * scope, adds both records, stores a snapshot on a RemovalAware memento and reloads the tree;
 * applyRemovals undoes both records for the chosen entries. The paired RestoreSubTreesAction is
 * enabled only while removedSubTrees is non-empty.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.calltree.request.ThreadRef;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SyntheticNodeType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeActionState;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.cpu.calltree.RemovalAware;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.noderemoval.RemovalMode;
import com.zendeno.frontend.noderemoval.RemovalModePanel;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.noderemoval.RemovedNode;
import com.zendeno.frontend.noderemoval.RemovedNodesDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RemoveSubTreeAction extends PanelAction {
    private static final Icon removeIcon = DialogUtil.loadIcon("element_tree_delete_16.png");
    private CallTreeContext view;
    private RestoreSubTreesAction restoreAction;
    /**
     * restoreState replaces this instance with a copy of the plan's options rather than refilling
     * it, so a reference obtained earlier from getRemovedSubTrees then points to the old object.
     */
    private ProfileFilters removedSubTrees = new ProfileFilters();
    /**
     * One entry per removed node, carrying its mode, scope and paths; kept in step with
     * removedSubTrees so each removal can be listed and undone on its own.
     */
    private List<RemovedNode> pendingRemovals = new ArrayList<>();
    /**
     * Created on the first removal and reused for later ones.
     */
    private RemovalModePanel filterDialog;

    public RemoveSubTreeAction(CallTreeContext view, RestoreSubTreesAction restoreAction) {
        this.view = view;
        this.restoreAction = restoreAction;
        setName4(CommonMessages.getString("remove.sub.tree.action"));
        putValue("SmallIcon", removeIcon);
        putValue("ShortDescription", CommonMessages.getString("remove.sub.tree.description"));
        putValue("AcceleratorKey", KeyStroke.getKeyStroke(127, 0));
    }

    /**
     * Builds the plan from a new list holding the pending removals and from
     * removedSubTrees.copy(), so later adds or removes on pendingRemovals do not change the plan's
     * list.
     */
    public RemovalPlan snapshot() {
        return new RemovalPlan(new ArrayList<>(this.pendingRemovals), this.removedSubTrees.copy());
    }

    /**
     * Drops every removal at once, but only when some rule is recorded; otherwise nothing is
     * refreshed. Unlike applyRemovals, it does not reload the tree itself.
     */
    public void restore() {
        if (!this.removedSubTrees.isEmpty()) {
            this.removedSubTrees.clear();
            this.pendingRemovals.clear();
            updateRestoreEnabled();
            refreshView();
        }
    }

    /**
     * Only a target that implements CallTreeActionState gets its state updated; other targets are
     * left as they are.
     */
    private void refreshView() {
        ThreadTreeView treeView = getTarget();
        if (treeView instanceof CallTreeActionState) {
            ((CallTreeActionState) treeView).updateState();
        }
    }

    public ProfileFilters getRemovedSubTrees() {
        return this.removedSubTrees;
    }

    /**
     * Single-path entry point that hands the path to the view's removeSubTrees as a one-element
     * array instead of running the removal logic here.
     */
    @Override
    public void performOnPath(TreePath path) {
        this.view.removeSubTrees(new TreePath[] {path});
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void performOnPaths(TreePath[] paths) {
        // Removal is refused while view filters are active: a message is shown and nothing is
        // recorded.
        if (this.view.hasViewFilters()) {
            DialogUtil.showMessage(this.view, CommonMessages.getString("remove.view.filters.alert"),
                CommonMessages.getString("remove.view.filters.subtree.removal.message"), 2);
            return;
        }
        // Null means the user cancelled the mode dialog, so nothing is removed.
        FilterChoice choice = askFilterOptions();
        if (choice == null) {
            return;
        }
        for (TreePath path : paths) {
            Object lastPathComponent = path.getLastPathComponent();
            // Path ends that are not CallTreeNodes, and nodes the view refuses to remove, are
            // skipped without notice.
            if (lastPathComponent instanceof CallTreeNode) {
                CallTreeNode node = (CallTreeNode) lastPathComponent;
                if (this.view.canRemove((DefaultMutableTreeNode) node)) {
                    // The RemovedNode is added in every mode, before the matching filter rule, so
                    // each removal can be listed and undone later.
                    this.pendingRemovals.add(new RemovedNode(node, resolveRefs(node), choice.choice, choice.scope));
                    switch (choice.choice) {
                        // A synthetic node is filtered by its SyntheticNodeType, without a scope;
                        // any other node is filtered by its entry id within the chosen thread
                        // scope. The break inside the if leaves the switch.
                        case ALL_INVOCATIONS:
                            SyntheticNodeType syntheticType = findSyntheticInvocation(node);
                            if (syntheticType != null) {
                                this.removedSubTrees.addThreadState(syntheticType);
                                break;
                            }
                            this.removedSubTrees.addEntry(Long.valueOf(getNodeId(node)), choice.scope);
                            break;
                        // SUB_TREE and SELF_VALUE both key on the node's full path entries, as a
                        // start path and an end path respectively.
                        case SUB_TREE:
                            this.removedSubTrees.addStartPath(resolveRefs(node));
                            break;
                        case SELF_VALUE:
                            this.removedSubTrees.addEndPath(resolveRefs(node));
                            break;
                    }
                }
            }
        }
        ThreadTreeMemento memento = this.view.getMemento();
        // The memento receives the new state only if it is RemovalAware.
        if (memento instanceof RemovalAware) {
            ((RemovalAware) memento).setRemovalPlan(snapshot());
        }
        // The reload runs once, after every selected path has been processed, rather than once per
        // node.
        this.view.reloadTree();
        this.view.refreshActions();
        updateRestoreEnabled();
    }

    /**
     * setVisible2 is followed directly by reading the dialog's state. The method returns null when
     * the dialog was cancelled; otherwise it returns the chosen mode paired with the chosen thread
     * scope level.
     */
    private FilterChoice askFilterOptions() {
        if (this.filterDialog == null) {
            this.filterDialog = new RemovalModePanel(this.view);
        }
        this.filterDialog.setVisible2(true);
        if (this.filterDialog.isCanceled()) {
            return null;
        }
        RemovalMode mode = this.filterDialog.getSelectedMode();
        return new FilterChoice(mode, this.filterDialog.getSelectedLevel());
    }

    /**
     * A type is returned only when the node's method has class info whose trace mode is
     * SYNTHETIC_NODE; the type is then looked up from the node's indent value. Ordinary nodes, or
     * nodes missing method or class info, give null.
     */
    private SyntheticNodeType findSyntheticInvocation(CallTreeNode node) {
        MethodDescriptor2 methodInfo = node.getMethodInfo();
        if (methodInfo != null && methodInfo.getClassInfo() != null &&
            methodInfo.getClassInfo().getTraceMode() == NodeKind.SYNTHETIC_NODE) {
            return SyntheticNodeType.fromCode(node.getIndent());
        }
        return null;
    }

    /**
     * Replaces all removal state with copies taken from the plan, or leaves it empty when the plan
     * is null. It refreshes actions and state but does not reload the tree.
     */
    public void restoreState(RemovalPlan plan) {
        this.removedSubTrees.clear();
        this.pendingRemovals.clear();
        if (plan != null) {
            this.removedSubTrees = plan.getOptions().copy();
            this.pendingRemovals = new ArrayList<>(plan.getItems());
        }
        this.view.refreshActions();
        updateRestoreEnabled();
        refreshView();
    }

    private long getNodeId(CallTreeNode node) {
        return node.getEntry().getId();
    }

    /**
     * Path entries for the node, built with the session's path options; used both in the
     * RemovedNode and in the start and end path rules.
     */
    private List<ObjectLocation> resolveRefs(CallTreeNode node) {
        return ThreadTreeModel.buildPathEntries(node, this.view.getViewContext().getSession().getData().getPathOptions());
    }

    private void updateRestoreEnabled() {
        this.restoreAction.setEnabled(!this.removedSubTrees.isEmpty());
    }

    /**
     * Lists the pending removals in a dialog. On confirm, only the entries the user picked are
     * undone; cancelling leaves everything unchanged.
     */
    public void showRestoreDialog() {
        RemovedNodesDialog dialog = new RemovedNodesDialog(this.view.getOwnerWindow(), false);
        dialog.setRemovedNodes(this.pendingRemovals);
        dialog.setVisible(true);
        if (dialog.wasCanceled()) {
            return;
        }
        applyRemovals(dialog.getNodesToRestore());
        this.view.refreshActions();
    }

    /**
     * Mirrors the switch in performOnPaths: each rule is removed with the same key it was added
     * under (synthetic type, entry id with level, or the stored paths), and then the entry is
     * dropped. Synthetic detection is recomputed from the node here, so it must give the same
     * answer it gave at removal time.
     */
    private void applyRemovals(List<RemovedNode> removed) {
        for (RemovedNode node : removed) {
            CallTreeNode treeNode = node.getNode();
            switch (node.getMode()) {
                case ALL_INVOCATIONS:
                    SyntheticNodeType syntheticType = findSyntheticInvocation(treeNode);
                    if (syntheticType != null) {
                        this.removedSubTrees.removeThreadState(syntheticType);
                        break;
                    }
                    this.removedSubTrees.removeEntry(getNodeId(treeNode), node.getLevel());
                    break;
                case SUB_TREE:
                    this.removedSubTrees.removeStartPath(node.getPaths());
                    break;
                case SELF_VALUE:
                    this.removedSubTrees.removeEndPath(node.getPaths());
                    break;
            }
            this.pendingRemovals.remove(node);
        }
        updateRestoreEnabled();
        this.view.reloadTree();
        refreshView();
    }

    /**
     * True if any pending removal matches the trace mode and indent according to matchesEntry;
     * false when nothing is pending.
     */
    public boolean hasMatchingEntry(NodeKind type, short indent) {
        for (RemovedNode node : this.pendingRemovals) {
            if (matchesEntry(node, type, indent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The removed node itself is checked first. For modes where keepsOtherInvocations holds, the
     * ancestors on its path are checked as well.
     */
    public boolean matchesEntry(RemovedNode node, NodeKind type, short indent) {
        CallTreeNode treeNode = node.getNode();
        if (matchesNode(treeNode, type, indent)) {
            return true;
        }
        if (RemovalMode.keepsOtherInvocations(node.getMode())) {
            TreeNode[] path = treeNode.getPath();
            // ancestors only: skips the root, the node itself and its parent
            for (int i = 1; i < path.length - 2; i++) {
                if (path[i] instanceof CallTreeNode && matchesNode((CallTreeNode) path[i], type, indent)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matchesNode(CallTreeNode node, NodeKind type, short indent) {
        // The trace mode is compared by identity and the indent must be equal.
        return node.getNodeData().getTraceMode() == type && node.getIndent() == indent;
    }

    /**
     * Matches are collected first and applied afterwards, because applyRemovals removes from
     * pendingRemovals and changing that ArrayList during this loop would throw a
     * ConcurrentModificationException.
     */
    public void removeMatching(NodeKind type, short indent) {
        List<RemovedNode> toRemove = new ArrayList<>();
        for (RemovedNode node : this.pendingRemovals) {
            if (matchesEntry(node, type, indent)) {
                toRemove.add(node);
            }
        }
        applyRemovals(toRemove);
    }

    /**
     * The removal mode and thread scope the user picked in the dialog, kept together.
     */
    private static class FilterChoice {
        public final RemovalMode choice;
        public final ThreadRef scope;

        public FilterChoice(RemovalMode choice, ThreadRef scope) {
            this.choice = choice;
            this.scope = scope;
        }
    }
}
