/*
 * Turns a JTree selection into groups of tree nodes, one for each selected path that ends in a
 * HeapNode or SelectedTreeNode, each tagged with the same ReferenceDirection. Callers get the
 * groups from fromSelection and read them through the two getters.
 */
package com.zendeno.frontend.references;

import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.frontend.biggestobjects.grouping.SelectedTreeNode;
import com.zendeno.frontend.heapwalker.outgoing.HeapNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SnapshotPathGroup {

  private ReferenceDirection snapshot;
  private List<DefaultMutableTreeNode> nodes;

  public static List<SnapshotPathGroup> fromSelection(JTree tree, ReferenceDirection snapshot) {
    List<SnapshotPathGroup> ret = new ArrayList<SnapshotPathGroup>();

    // getSelectionPaths returns null when nothing is selected, which yields an empty list.
    TreePath[] selectionPaths = tree.getSelectionPaths();
    if (selectionPaths != null) {
      for (TreePath selectionPath : selectionPaths) {
        Object lastPathComponent = selectionPath.getLastPathComponent();

        // Paths ending in other node kinds produce no group, so the result can be shorter than the
        // selection.
        if (lastPathComponent instanceof HeapNode || lastPathComponent instanceof SelectedTreeNode) {
          int pathCount = selectionPath.getPathCount();

          List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
          // Index 0, the tree root, is skipped, and the remaining nodes are kept in root-to-leaf
          // order.
          for (int i = 1; i < pathCount; i++) {
            Object pathComponent = selectionPath.getPathComponent(i);
            if (pathComponent instanceof HeapNode ||
                lastPathComponent instanceof SelectedTreeNode) {
              DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathComponent;
              nodes.add(node);
            }
          }

          SnapshotPathGroup pathGroup = new SnapshotPathGroup(snapshot, nodes);
          ret.add(pathGroup);
        }
      }
    }
    return ret;
  }

  /**
   * The list is stored as given, so later changes to it show through getNodes.
   */
  public SnapshotPathGroup(ReferenceDirection snapshot, List<DefaultMutableTreeNode> nodes) {
    this.snapshot = snapshot;
    this.nodes = nodes;
  }

  public ReferenceDirection getSnapshot() {
    return snapshot;
  }

  public List<DefaultMutableTreeNode> getNodes() {
    return nodes;
  }
}
