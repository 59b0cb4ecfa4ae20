/*
 * Decides whether "show events" applies to a tree's selection, judging only the first selected
 * node. The node qualifies as an event source in a hot spot tree, or when its call info's class
 * descriptor has a kind other than UNRECORDED or FILTERED_STACK. Helper nodes qualify through
 * their parent first.
 */
package com.zendeno.frontend.probe;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.frontend.calltree.node.CallTreeNode;
import com.zendeno.frontend.calltree.node.NodeHelper;
import com.zendeno.frontend.hotspots2.HotSpotTreeNode;
import com.zendeno.frontend.hotspots2.RemainderHotSpotNode;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public interface ProbeTreeView extends ProbeView {
  void updateSelection();

  static boolean isShowEventsEnabled(JTree tree) {
    if (tree == null) {
      return false;
    } else {
      TreePath[] paths = tree.getSelectionPaths();
      // A null tree, a null selection or an empty selection all give false.
      return paths != null && paths.length != 0 ? isShowEventsNode((TreeNode)paths[0].getLastPathComponent()) : false;
    }
  }

  private static boolean isShowEventsNode(TreeNode node) {
    // A helper node is true when its parent qualifies; otherwise it falls through to its own
    // checks. A null parent gives false because it fails every instanceof.
    if (node instanceof NodeHelper) {
      TreeNode parent = node.getParent();
      if (isShowEventsNode(parent)) {
        return true;
      }
    }

    if (node instanceof CallTreeNode) {
      CallTreeNode callTreeNode = (CallTreeNode)node;
      if (callTreeNode instanceof HotSpotTreeNode) {
        // A remainder hot spot node is always excluded, even if it reports being an event source.
        if (((CallTreeNode)callTreeNode).getNodeObject() instanceof RemainderHotSpotNode) {
          return false;
        }

        if (((HotSpotTreeNode)callTreeNode).isEventSource()) {
          return true;
        }
      }

      MethodDescriptor2 ci = callTreeNode.getCallInfo();
      if (ci == null) {
        return false;
      } else {
        ClassDescriptor2 descr = ci.getDescriptor();
        return descr == null || descr.getKind() == EntryKind.UNRECORDED || descr.getKind() == EntryKind.FILTERED_STACK ? false : true;
      }
    } else {
      return false;
    }
  }
}
