/*
 * Toggles whether a split call tree level is merged, and records the choice in a SplitConfig.
 * Probe nodes are recorded by entry kind and type code, and exceptional method nodes by method id.
 * updateState must run for the current node before perform, because it sets the unmerged flag that
 * decides whether perform adds to or removes from the config. It also swaps the label and icon.
 * perform first resolves conflicts with the view's call tree removals, then updates the config,
 * shows a one-time status hint and refreshes the view.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.TitledMenu;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.source.settings.SplitConfig;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.stacktrace.view.tree.StackTreeNode;
import com.zendeno.frontend.stacktrace.view.tree.actions.BaseAction;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class MergeSplittingLevelAction extends BaseAction {
    private final static Icon MERGE_ICON = Resources.loadIcon("split_nodes_merge_16.png");
    private final static Icon UNMERGE_ICON = Resources.loadIcon("split_nodes_unmerge_16.png");
    private final static KeyStroke MERGE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK);
    /**
     * Static, so the overhead hint appears once across all instances rather than once per view.
     */
    private static boolean warned = false;
    private CallTreeView view;
    private SplitConfig splitConfig;
    /**
     * Only setMergeLabel and setUnmergeLabel change this flag, which keeps it in step with the
     * label shown.
     */
    private boolean unmerged = false;

    public MergeSplittingLevelAction(CallTreeView view, SplitConfig splitConfig) {
        this.view = view;
        // A null argument is replaced here, so getSplitConfig and the other methods never see
        // null.
        if (splitConfig == null) {
            splitConfig = new SplitConfig();
        }
        this.splitConfig = splitConfig;
        putValue(Action.ACCELERATOR_KEY, MERGE_KEY);
        setMergeLabel();
    }
    
    public SplitConfig getSplitConfig() {
        return splitConfig;
    }
    
    @Override
    public void perform(TreePath path) {
        StackTreeNode node = (StackTreeNode) path.getLastPathComponent();
        EntryKind entryKind = node.getNodeData().getEntryKind();
        short typeCode = node.getTypeCode();
        
        RemovalSet removals = view.getRemovalSet();
        
        // If the user cancels, nothing changes. On proceed, the matching removals are dropped
        // before the config is touched.
        if (removals != null && removals.contains(entryKind, typeCode)) {
            if (!Resources.showConfirmDialog(view,
                                             CommonViewsMessages.getString("call.tree.removal.conflict.alert"),
                                             CommonViewsMessages.getText("call.tree.removal.conflict.message",
                                                                         "This merge type is referenced in call tree removals.\n\nTo proceed, the corresponding call tree removals have to be deleted."),
                                             DialogOption.PROCEED,
                                             DialogOption.CANCEL,
                                             JOptionPane.QUESTION_MESSAGE).isConfirmed()) {
                return;
            }
            removals.remove(entryKind, typeCode);
        }
        
        String description;
        if (EntryKind.isProbeEntry(entryKind)) {
            description = "probe configuration";
            // unmerged is true only when the last updateState found the type already in the
            // config, so this click removes it.
            if (unmerged) {
                splitConfig.removeType(entryKind, typeCode);
            } else {
                splitConfig.addType(entryKind, typeCode);
            }
        } else if (isExceptionalNode(node)) {
            description = "exceptional method configuration.";
            long id = node.getCallInfo().getId();
            if (unmerged) {
                splitConfig.removeMethod(id);
            } else {
                splitConfig.addMethod(id);
            }
        } else {
            // Nodes that are neither probe entries nor exceptional methods leave the config
            // unchanged and do not refresh the view.
            return;
        }
        
        if (!warned) {
            warned = true;
            ((FrontendFrame) view.getOwner()).getStatusPanel().showMessage(CommonViewsMessages.buildHtml("merge.overhead.warning", "Merging <b>does not reduce overhead</b>. If the split is not needed,<br/>disable it in the {0}.")
                                                             .format(description),
                                                                MERGE_ICON,
                                                                5000);
        }
        view.refresh();
    }

    private boolean isExceptionalNode(StackTreeNode node) {
        if (node.hasTypeCode()) {
            // type codes that belong to exceptional method nodes
            short typeCode = node.getTypeCode();
            // Together the two checks cover -4 down to -505 (-0x1f9) inclusive. For example, -6
            // and -4 match, while -3 and -506 do not.
            return typeCode == -4 || typeCode == -5 || (typeCode >= -0x1f9 && typeCode <= -6);
        }
        return false;
    }

    /**
     * Returns true whenever the node is a probe entry or an exceptional method, merged or not, and
     * false otherwise. The label switches to unmerge only when the config already holds the node.
     */
    public boolean updateState(CallTreeNode node) {
        Boolean state = queryState(node);
        if (state != null && state) {
            setUnmergeLabel();
        } else {
            setMergeLabel();
        }
        return state != null;
    }

    /**
     * null marks a node this action does not handle. For non-probe nodes the argument must be a
     * StackTreeNode, or the cast throws ClassCastException.
     */
    private Boolean queryState(CallTreeNode node) {
        EntryKind entryKind = node.getNodeData().getEntryKind();
        if (EntryKind.isProbeEntry(entryKind)) {
            return splitConfig.containsType(entryKind, node.getTypeCode());
        } else if (isExceptionalNode((StackTreeNode) node)) {
            return splitConfig.containsMethod(node.getCallInfo().getId());
        } else {
            return null;
        }
    }

    /**
     * Switches the presentation back to merge when the action is disabled
     */
    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
        if (newValue == false) {
            setMergeLabel();
        }
    }
    
    /**
     * Clears all merged types and methods and puts the action back into merge mode.
     */
    public void reset() {
        splitConfig.clear();
        setMergeLabel();
    }
    
    private void setMergeLabel() {
        unmerged = false;
        setActionName(CommonViewsMessages.getString("merge.splitting.level.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("merge.splitting.level.description"));
        putValue(Action.SMALL_ICON, MERGE_ICON);
    }
    
    private void setUnmergeLabel() {
        unmerged = true;
        setActionName(CommonViewsMessages.getString("unmerge.splitting.level.action"));
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("unmerge.splitting.level.description"));
        putValue(Action.SMALL_ICON, UNMERGE_ICON);
    }
}
