/*
 * Toggles merging of one split kind by adding or removing a key in a ProbeSelection: kind plus
 * icon spacing for payload-like nodes, or the method id for other splittable nodes. actOnPath acts
 * on the unmerging flag last set by updateFromNode, setEnabled(false) or resetSplitting. Before
 * changing the config it clears matching entries from RemoveSubTreeAction once the user agrees,
 * and it always ends with a tree refresh unless it returns early.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ProceedOption;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * Action for merging and unmerging call tree nodes that have been split with the same criteria.
 */
public class MergeSplitAction extends TreeAction {
  private static final Icon mergeIcon = IconLoader.loadImage("split_nodes_merge_16.png");
  private static final Icon unmergeIcon = IconLoader.loadImage("split_nodes_unmerge_16.png");
  private static final KeyStroke mergeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_MASK | KeyBindings.shortcutKeyMask);

  /**
   * Static, so the overhead notice in actOnPath appears at most once across all instances for as
   * long as the class stays loaded.
   */
  private static boolean warningShown = false;

  private AbstractCallTreeView view;
  private ProbeSelection splitConfig;
  /**
   * Set by updateFromNode; true means actOnPath removes the node's key from splitConfig instead of
   * adding it.
   */
  private boolean unmerging = false;

  public MergeSplitAction(AbstractCallTreeView view, ProbeSelection splitConfig) {
    this.view = view;
    // A null config is replaced by an empty one, so later calls never need a null check.
    this.splitConfig = splitConfig == null ? new ProbeSelection() : splitConfig;

    putValue(ACCELERATOR_KEY, mergeKeyStroke);

    applyMergeState();
  }

  public ProbeSelection getSplitConfig() {
    return splitConfig;
  }

  @Override
  public void actOnPath(TreePath path) {
    MethodTreeNode node = (MethodTreeNode) path.getLastPathComponent();
    NodeKind eventKind = node.getClassInfo().getProvenance();
    short eventSpace = node.getIconSpacing();
    RemoveSubTreeAction removeAction = view.getRemoveSubTreeAction();
    // The conflict check runs before the config changes, so cancelling the dialog leaves both the
    // removals and the splitting untouched.
    if (removeAction != null && removeAction.isRemoved(eventKind, eventSpace)) {
      if (!IconLoader.showEnumOption(
              view,
              "Call Tree Removal Conflict",
              "This merge type is referenced in call tree removals.\n\n" +
              "To proceed, the corresponding call tree removals have to be deleted.",
              ProceedOption.PROCEED, ProceedOption.CANCEL, 3
      ).isProceed()) {
        return;
      }

      // Drops each removal entry whose node, or for sub-tree removals a node on its path, has this
      // kind and spacing; the refreshTree call at the end covers these restores.
      removeAction.restoreMatching(eventKind, eventSpace);
    }

    String configName;
    if (NodeKind.isPayloadLike(eventKind)) {
      configName = "probe configuration";
      if (unmerging) {
        splitConfig.removeProbe(eventKind, eventSpace);
      } else {
        splitConfig.addProbe(eventKind, eventSpace);
      }
    } else {
      // Non-payload nodes without overlay, or outside the allowed spacing values, are ignored
      // silently.
      if (!isSplittable(node)) {
        return;
      }

      configName = "exceptional method configuration.";

      long id = node.getMethodInfo().getId();
      if (unmerging) {
        splitConfig.removeId(id);
      } else {
        splitConfig.addId(id);
      }
    }

    // configName chosen above only changes the wording of this one-time status message.
    if (!warningShown) {
      warningShown = true;
      ((SessionFrame) view.getSessionFrame()).getStatusPanel().showStatusMessage(
          "<html>Merging <b>does not reduce overhead</b>. If the split is not needed,<br>" +
          "disable it in the " + configName + ".",
          mergeIcon,
          5000
      );
    }

    view.refreshTree();
  }

  /**
   * True only when overlay is enabled and spacing is -4, -5 or within -505..-6; for example -6 and
   * -505 pass, while -3 and -506 do not.
   */
  private boolean isSplittable(MethodTreeNode node) {
    boolean canBeSplit = false;
    if (node.isOverlayEnabled()) {
      short iconSpacing = node.getIconSpacing();
      // only these split types can be merged
      canBeSplit = iconSpacing == -4 || iconSpacing == -5 || (iconSpacing >= -505 && iconSpacing <= -6);
    }
    return canBeSplit;
  }

  /**
   * Sets unmerge state when the node's key is already in splitConfig and merge state otherwise;
   * the return value tells whether the node supports merging at all.
   */
  public boolean updateFromNode(CallTreeNode node) {
    Boolean splittable = querySplitState(node);
    if (splittable != null && splittable.booleanValue()) {
      applyUnmergeState();
    } else {
      applyMergeState();
    }
    return splittable != null;
  }

  /**
   * Three results: null when the node is neither payload-like nor splittable, otherwise whether
   * splitConfig already holds its probe key or method id.
   */
  private Boolean querySplitState(CallTreeNode node) {
    NodeKind eventKind = node.getClassInfo().getProvenance();
    if (NodeKind.isPayloadLike(eventKind)) {
      return splitConfig.containsProbe(eventKind, node.getIconSpacing());
    } else if (isSplittable((MethodTreeNode) node)) {
      return splitConfig.containsId(node.getMethodInfo().getId());
    }
    return null;
  }

  /**
   * A disabled action always falls back to merge state, so an unmerge label never stays on a
   * disabled action.
   */
  @Override
  public void setEnabled(boolean newValue) {
    super.setEnabled(newValue);

    if (!newValue) {
      applyMergeState();
    }
  }

  public boolean isUnmerging() {
    return unmerging;
  }

  public void resetSplitting() {
    splitConfig.clear();
    applyMergeState();
  }

  private void applyMergeState() {
    unmerging = false;
    putValue(NAME, "Merge splitting level");
    putValue(SHORT_DESCRIPTION, "Merge nodes that have been split with the same criteria");
    putValue(SMALL_ICON, mergeIcon);
  }

  private void applyUnmergeState() {
    unmerging = true;
    putValue(NAME, "Unmerge splitting level");
    putValue(SHORT_DESCRIPTION, "Unmerge nodes that have been split with the same criteria");
    putValue(SMALL_ICON, unmergeIcon);
  }
}
