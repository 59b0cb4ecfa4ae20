/*
 * Toggles whether a call tree node's split level is merged. The choice is recorded in a
 * MergeConfig, keyed by probe kind plus merge type, or by method id. updateState sets merge or
 * unmerge mode from the node's current entry and reports whether the node qualifies. performOnPath
 * reads that mode: it clears conflicting call tree removals if the user agrees, adds or removes
 * the entry, shows a one-time overhead notice and signals a structure change to the view.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.PopupMenuItem;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.zendeno.core.config.profiling.MergeConfig;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.tree.legend.LegendTreeNode;
import com.zendeno.frontend.common.tree.legend.actions.TreeAction;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SplitLevelAction extends TreeAction {
    private static final Icon mergeIcon = FrontendUtil.loadImage("split_nodes_merge_16.png");
    private static final Icon unmergeIcon = FrontendUtil.loadImage("split_nodes_unmerge_16.png");

    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M,
                                              java.awt.event.KeyEvent.ALT_MASK | PopupMenuItem.MENU_SHORTCUT_MASK);
    /**
     * Static, so the overhead notice appears once across all instances of this action rather than
     * once per view.
     */
    private static boolean warningShown = false;
    private CallTreeView host;
    private MergeConfig settings;
    /**
     * False means the next run adds a merge entry, and true means it removes one. The constructor,
     * setEnabled(false) and reset all set it back to false.
     */
    private boolean unmergeMode = false;

    public SplitLevelAction(CallTreeView host, MergeConfig settings) {
        this.host = host;
        // A null argument is replaced with an empty configuration, so settings is never null
        // afterward.
        if (settings == null)
            settings = new MergeConfig();

        this.settings = settings;
        putValue(Action.ACCELERATOR_KEY, shortcut);
        setMergeMode();
    }

    public MergeConfig getSettings() {
        return settings;
    }

    @Override
    public void performOnPath(TreePath path) {
        LegendTreeNode node = (LegendTreeNode) path.getLastPathComponent();
        FrameType kind = node.getClassDesc().getKind();
        short mergeType = node.getMergeType();

        RemoveSubTreeAction panelFactory = host.getPanelFactory();
        // The conflict check and any removals happen first, for both probe and method nodes.
        // Declining the dialog returns without touching the merge settings.
        if (panelFactory != null) {
            // call tree removals that reference this merge type have to be deleted before merging
            boolean hasRemovals = panelFactory.isRemoved(kind, mergeType);
            if (hasRemovals) {
                String title = FrontendMessages.getMessage("call.tree.removal.conflict.alert");
                String msg = FrontendMessages.getText("call.tree.removal.conflict.message",
                    "This merge type is referenced in call tree removals.\n\n" +
                    "To proceed, the corresponding call tree removals have to be deleted.");
                if (DialogUtil.showOptionDialog(host, title, msg,
                        ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isAccepted()) {
                    panelFactory.removeMatching(kind, mergeType);
                } else {
                    return;
                }
            }
        }

        String targetName;
        // Probe nodes are keyed by kind and merge type and skip the splittable check. Other nodes
        // are keyed by method id and must pass isSplittable.
        if (FrameType.isProbe(kind)) {
            targetName = "probe configuration";
            if (unmergeMode)
                settings.removeMergeEntry(kind, mergeType);
            else
                settings.addMergeEntry(kind, mergeType);
        } else {
            if (!isSplittable(node))
                return;

            targetName = "exceptional method configuration.";
            long id = node.getMethodDesc().getId();
            if (unmergeMode)
                settings.removeMergeEntry(Long.valueOf(id));
            else
                settings.addMergeEntry(Long.valueOf(id));
        }

        if (!warningShown) {
            warningShown = true;
            MainWindow window = (MainWindow) host.getMainWindow();
            window.getStatusBar().showNotification(FrontendMessages.buildHtml("merge.overhead.warning", "Merging <b>does not reduce overhead</b>. If the split is not needed,<br/>disable it in the {0}.").format(targetName), mergeIcon, 5000);
        }
        host.onStructureChanged();
    }

    private boolean isSplittable(LegendTreeNode node) {
        if (!node.isMergeCapable())
            return false;

        short mergeType = node.getMergeType();
        // Accepts -4, -5 and the inclusive range -505 to -6. For example, -100 passes, while -3
        // and -506 fail, as does any node that is not merge capable.
        return mergeType == -4
                || mergeType == -5
                || (mergeType >= -505 && mergeType <= -6);
    }

    public boolean updateState(final CallTreeNode node) {
        // Only a TRUE state selects unmerge mode; false and null both select merge mode. The
        // method returns true whenever the state is non-null, that is, whenever the node
        // qualifies.
        Boolean currentState = queryState(node);
        if (currentState != null && currentState) {
            setUnmergeMode();
        } else {
            setMergeMode();
        }
        return currentState != null;
    }

    private Boolean queryState(final CallTreeNode node) {
        FrameType kind = node.getClassDesc().getKind();
        if (FrameType.isProbe(kind)) {
            return settings.findMergeEntry(kind, node.getMergeType());
        } else if (isSplittable((LegendTreeNode) node)) {
            long id = node.getMethodDesc().getId();
            return settings.findMergeEntry(Long.valueOf(id));
        }
        return null;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Disabling falls back to merge mode, so a later enable starts from merge mode.
        if (!b)
            setMergeMode();
    }

    public void reset() {
        // Clears every merge entry, not just the current node's, and returns to merge mode.
        settings.clear();
        setMergeMode();
    }

    private void setMergeMode() {
        unmergeMode = false;
        putValue(Action.NAME, FrontendMessages.getMessage("merge.splitting.level.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("merge.splitting.level.description"));
        putValue(Action.SMALL_ICON, mergeIcon);
    }

    private void setUnmergeMode() {
        unmergeMode = true;
        putValue(Action.NAME, FrontendMessages.getMessage("unmerge.splitting.level.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("unmerge.splitting.level.description"));
        putValue(Action.SMALL_ICON, unmergeIcon);
    }
}
