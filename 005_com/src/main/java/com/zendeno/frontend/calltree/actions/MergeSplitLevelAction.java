/*
 * Toggles whether a split level of the call tree is merged, and records the choice in a
 * TrackingSet. updateState inspects the selected node, sets the unmerging flag and swaps the label
 * and icon. performOnPath then adds or removes the node's key in that same direction, so
 * updateState must run for the node before the action fires. Probe nodes are keyed by kind and
 * indent, and other nodes by method id. The owner's tree is refreshed after each change.
 */
package com.zendeno.frontend.calltree.actions;

import com.welneria.framework.gui.ProceedChoice;
import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.NodeKind;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * An action to merge or unmerge a splitting level in the call tree.
 */
public class MergeSplitLevelAction extends AbstractTreeAction {
    private static final Icon mergeIcon = DialogUtil.loadIcon("split_nodes_merge_16.png");
    private static final Icon unmergeIcon = DialogUtil.loadIcon("split_nodes_unmerge_16.png");
    private static final KeyStroke mergeShortcut;
    /**
     * Static, so the overhead notification appears once across all instances of this action, not
     * once per tree.
     */
    private static boolean overheadWarningShown = false;

    static {
        mergeShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_M, ShortcutMenu.ACCELERATOR_MASK | InputEvent.ALT_DOWN_MASK);
    }

    /**
     * Direction of the next performOnPath; only setUnmergeLabel sets it and only setMergeLabel
     * clears it.
     */
    private boolean unmerging = false;
    private CallTreeContext owner;
    private TrackingSet settings;

    public MergeSplitLevelAction(CallTreeContext owner, TrackingSet config) {
        this.owner = owner;
        // A null config is replaced by an empty TrackingSet, which keeps settings non-null so
        // getConfig needs no check.
        if (config == null) {
            config = new TrackingSet();
        }
        this.settings = config;
        putValue(ACCELERATOR_KEY, mergeShortcut);
        setMergeLabel();
    }

    /**
     * Returns the recording configuration held by this instance. This property is never set to null.
     *
     * @return the recording configuration, cannot be null
     */
    public TrackingSet getConfig() {
        return settings;
    }

    @Override
    public void performOnPath(final TreePath path) {
        BaseTreeNode node = (BaseTreeNode) path.getLastPathComponent();
        NodeKind kind = node.getNodeData().getKind();
        short indent = node.getIndent();
        RemoveSubTreeAction removeAction = owner.getRemoveSubTreeAction();
        // When removals match this kind and indent, the user must confirm. Cancelling leaves both
        // the removals and the split settings untouched, while proceeding deletes the matching
        // removals before the toggle.
        if (removeAction != null && removeAction.hasMatchingEntry(kind, indent)) {
            if (!DialogUtil.showMessage(owner, CommonMessages.getString("call.tree.removal.conflict.alert"),
                    CommonMessages.getText("call.tree.removal.conflict.message", "This merge type is referenced in call tree removals.\n\nTo proceed, the corresponding call tree removals have to be deleted."),
                    ProceedChoice.PROCEED, ProceedChoice.CANCEL, 3).isAccepted()) {
                return;
            }
            removeAction.removeMatching(kind, indent);
        }
        String configName;
        // Probe nodes are toggled by the pair of kind and indent; other nodes must pass
        // isSplittable and are toggled by method id.
        if (NodeKind.isProbeKind(kind)) {
            configName = "probe configuration";
            if (unmerging) {
                settings.removeEntry(kind, indent);
            } else {
                settings.addEntry(kind, indent);
            }
        } else {
            // A non-probe node that is not splittable returns here without showing the warning or
            // refreshing the tree.
            if (!isSplittable(node)) {
                return;
            }
            configName = "exceptional method configuration.";
            long id = node.getMethodInfo().getId();
            if (unmerging) {
                settings.removeLongKey(id);
            } else {
                settings.addLongKey(id);
            }
        }
        if (!overheadWarningShown) {
            overheadWarningShown = true;
            FrontendContext frontend = (FrontendContext) owner.getFrontend();
            frontend.getStatusBar().showNotification(
                    CommonMessages.getBoldArgumentsHtml("merge.overhead.warning",
                            "Merging <b>does not reduce overhead</b>. If the split is not needed,<br/>disable it in the {0}.").format(configName),
                    mergeIcon,
                    5000);
        }
        owner.refreshTree();
    }

    /**
     * Accepts only collapsed nodes whose indent is -4, -5 or within -505 to -6 inclusive; for
     * example, -10 qualifies, while -3, -506 or any expanded node do not.
     */
    private boolean isSplittable(BaseTreeNode node) {
        if (node.isCollapsed()) {
            short indent = node.getIndent();
            if (indent == -4 || indent == -5) {
                return true;
            }
            if (indent >= -505 && indent <= -6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the node can be merged or unmerged at all. An already merged node gets the
     * unmerge label, and every other node gets the merge label, including nodes the action does
     * not apply to.
     */
    public boolean updateState(CallTreeNode node) {
        Boolean splitState = getSplitState(node);
        if (splitState != null && splitState) {
            setUnmergeLabel();
        } else {
            setMergeLabel();
        }
        return splitState != null;
    }

    /**
     * Three-way result: null when the node is neither a probe node nor splittable, otherwise
     * whether the settings already hold its key.
     */
    private Boolean getSplitState(CallTreeNode node) {
        NodeKind kind = node.getNodeData().getKind();
        if (NodeKind.isProbeKind(kind)) {
            return settings.containsEntry(kind, node.getIndent());
        } else if (isSplittable((BaseTreeNode) node)) {
            return settings.containsLongKey(node.getMethodInfo().getId());
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling falls back to the merge label so that a stale unmerge direction is not carried
        // over.
        if (!enabled) {
            setMergeLabel();
        }
    }

    public void reset() {
        settings.clear();
        setMergeLabel();
    }

    private void setMergeLabel() {
        unmerging = false;

        setActionName(CommonMessages.getString("merge.splitting.level.action"));
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("merge.splitting.level.description"));
        putValue(SMALL_ICON, mergeIcon);
    }

    private void setUnmergeLabel() {
        unmerging = true;

        setActionName(CommonMessages.getString("unmerge.splitting.level.action"));
        putValue(SHORT_DESCRIPTION, CommonMessages.getString("unmerge.splitting.level.description"));
        putValue(SMALL_ICON, unmergeIcon);
    }
}
