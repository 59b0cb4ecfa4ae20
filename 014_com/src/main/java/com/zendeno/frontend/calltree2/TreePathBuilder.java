/*
 * Maps a tree path from another tree model onto the displayed model one element at a time, so the
 * same nodes can be found again. The root always maps to this model's root. Each later element is
 * matched among the children of the previously matched node, first by exact class and then by call
 * node key, jump node id or payload key. Matching ends at the first element with no match, or
 * right after a match found only through the probe selection, so the result can be a shorter
 * prefix of the input path.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.frontend.widgets.jump.JumpNode;
import com.zendeno.frontend.widgets.view.BasePayloadNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreePathBuilder implements TreeUtils.PathBuilder {
    private AbstractCallTreeView view;

    public TreePathBuilder(AbstractCallTreeView view) {
        this.view = view;
    }

    /**
     * Convert a tree path from a different tree model to one for the tree model we display, so we can find the
     * same nodes in our model.
     */
    @Override
    public TreePath buildPath(TreePath treePath, TreeModel treeModel) {
        Object[] otherPath = treePath.getPath();
        List<TreeNode> newPath = new LinkedList<TreeNode>();
        TreeNode parent = null;
        int len = otherPath.length;
        for (int i = 0; i < len; i++) {
            MatchResult result;
            if (i == 0) { // root node
                // The first element is never compared; this model's root stands for it.
                result = new MatchResult((CallTreeNode) treeModel.getRoot(), false);
            } else {
                TreeNode otherNode = (TreeNode) otherPath[i];
                // The probe selection may be null, and then only exact key matches are possible
                // for call tree nodes.
                result = findMatchingNode(otherNode, parent, i, view.getCallTreeWorker().getProbeSelection());
            }
            parent = result.node;
            // With no match, the path ends at the last node that was matched.
            if (parent == null) {
                break;
            }
            newPath.add(parent);
            // After a probe-based match, deeper elements are not matched, so the path ends at this
            // node.
            if (result.stop) {
                break;
            }
        }
        return new TreePath(newPath.toArray());
    }

    private MatchResult findMatchingNode(TreeNode otherNode, TreeNode parent, int index, ProbeSelection probeSelection) {
        int childCount = parent.getChildCount();
        for (int j = 0; j < childCount; j++) {
            TreeNode newNode = parent.getChildAt(j);
            // Classes must be exactly equal, so a subclass node never matches its superclass or a
            // sibling subclass.
            if (newNode.getClass() == otherNode.getClass()) {
                if (newNode instanceof CallTreeNode && otherNode instanceof CallTreeNode) {
                    CallTreeNode otherCtn = (CallTreeNode) otherNode;
                    CallTreeNode newCtn = (CallTreeNode) newNode;
                    com.zendeno.core.calltree.CallTreeNode callTreeNode = otherCtn.getCallNode();
                    com.zendeno.core.calltree.CallTreeNode newCallTreeNode = newCtn.getCallNode();
                    // A missing core node on either side ends the search among these siblings,
                    // which gives a no-match result.
                    if (newCallTreeNode == null) {
                        System.out.println("child entry null " + j);
                        break;
                    }
                    if (callTreeNode == null) {
                        System.out.println("old entry null " + j);
                        break;
                    }
                    if (newCallTreeNode.sameKey(callTreeNode)) {
                        return new MatchResult(newNode, false);
                    } else if (probeSelection != null) {
                        // A probe match needs either the same node id that is also in the
                        // selection, or the same payload-like class kind and second line number,
                        // with that probe in the selection.
                        if (callTreeNode.getNodeId() == newCallTreeNode.getNodeId() && probeSelection.containsId(newCallTreeNode.getNodeId())) {
                            return new MatchResult(newNode, true);
                        } else if (otherCtn.getClassInfo() != null && newCtn.getClassInfo() != null &&
                                NodeKind.isPayloadLike(otherCtn.getClassInfo().getKind()) &&
                                probeSelection.containsProbe(otherCtn.getClassInfo().getKind(), otherCtn.getLineNumber2()) &&
                                newCtn.getClassInfo().getKind() == otherCtn.getClassInfo().getKind() &&
                                newCtn.getLineNumber2() == otherCtn.getLineNumber2()) {
                            return new MatchResult(newNode, true);
                        }
                    }
                } else if (newNode instanceof JumpNode && otherNode instanceof JumpNode) {
                    if (((JumpNode) otherNode).getJumpNodeId() == ((JumpNode) newNode).getJumpNodeId()) {
                        return new MatchResult(newNode, false);
                    }
                } else if (newNode instanceof BasePayloadNode && otherNode instanceof BasePayloadNode) {
                    if (((PayloadTreeNode) otherNode).getPayloadKey().equals(((PayloadTreeNode) newNode).getPayloadKey())) {
                        return new MatchResult(newNode, false);
                    }
                }
            }
        }
        // A null node here ends buildPath at the previous element.
        return new MatchResult(null, true);
    }

    /**
     * node is the matched child, or null when there is none; stop tells buildPath to end the path
     * after this node.
     */
    private static class MatchResult {
        private TreeNode node;
        private boolean stop;

        public MatchResult(TreeNode node, boolean stop) {
            this.node = node;
            this.stop = stop;
        }
    }
}
