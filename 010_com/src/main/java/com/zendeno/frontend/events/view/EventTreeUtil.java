/*
 * Static helpers for event call trees: accumulating event values along node paths, building a tree
 * view's root with selected subtrees grafted in, and re-selecting nodes after the tree model is
 * rebuilt. An iterator class also maps selected table rows to their probe events.
 */
package com.zendeno.frontend.events.view;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.core.analysis.calltree.TreeBuilder;
import com.zendeno.core.model.grouping.GroupingMode;
import com.zendeno.core.tree.ExpansionMode;
import com.zendeno.core.tree.NodeRef;
import com.zendeno.core.tree.ProfileNode;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.table.rows.ExpandableTable;
import com.zendeno.frontend.calltree.payload.ViewTreeNode;
import com.zendeno.frontend.k.h.hotspot.ProbeEventRow;
import com.zendeno.frontend.ui.tree.CallTreeNode;
import com.zendeno.frontend.ui.tree.CallTreeView;
import com.zendeno.frontend.ui.tree.ViewModel;
import com.zendeno.frontend.views.probes.support.TreeContext;
import com.zendeno.frontend.views.probes.trees.EventTreeView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

public class EventTreeUtil {

  /**
   * Walks the path from the root, creating missing children, and adds the value with a count of 1
   * to every node on the path (the root itself is left untouched). Long.MIN_VALUE is counted as 0,
   * so the event is counted without adding a value.
   */
  public static void addPaths(List<NodeRef> path, ProfileNode root, long eventValue) {
    ProfileNode current = root;
    for (NodeRef nodeRef : path) {
      current = current.getOrCreateChild(nodeRef, ProfileNode.DEFAULT_TYPE);
      current.addValue(eventValue == Long.MIN_VALUE ? 0 : eventValue,
          1);
    }
  }

  public static void buildTree(EventTreeView rootComponent,
      boolean wait, boolean withRoot, Set<CallTreeNode> selectedCallData,
      ProfileNode root, Frontend frontend) {
    // The top-level tree is built from the raw root first; selected nodes then replace parts of
    // it.
    ProfileNode result = createRootNode(root, frontend, withRoot);

    if (selectedCallData != null) {
      // replace the children of matching top-level nodes with the sub trees of the selected nodes
      for (CallTreeNode selectedNode : selectedCallData) {
        // For each selected node a subtree is built, and its first child's children replace the
        // children of the matching top-level node in the result. Selected nodes with an empty
        // subtree or no matching top-level node are skipped.
        ProfileNode callTree = createNode(selectedNode, frontend, root);
        if (callTree.getChildCount() > 0) {
          ProfileNode newChild = callTree.getChildNode(0);
          ProfileNode child = findChildByKey(result,
              selectedNode.getNodeInfo().getId());
          if (child != null) {
            child.clearChildren();
            final Iterator newChildren = newChild.childIterator();
            while (newChildren.hasNext()) {
              child.addChild((ProfileNode) newChildren.next());
            }
          }
        }
      }
    }
    // The total passed with the tree is the sum of the top-level children's values.
    rootComponent.setTree(result, sumValues(result), wait);
  }

  /**
   * Sums only the direct children of the root, not deeper descendants.
   */
  private static long sumValues(ProfileNode root) {
    long result = 0;
    final List<ProfileNode> leaves = ProfileNode.toList(root.childIterator());
    for (final ProfileNode leave : leaves) {
      result += leave.getValue();
    }
    return result;
  }

  /**
   * Linear scan of the direct children; returns the first one with that id, or null if none
   * matches.
   */
  private static ProfileNode findChildByKey(ProfileNode node, long key) {
    Iterator iterator = node.childIterator();
    while (iterator.hasNext()) {
      ProfileNode profileNode = (ProfileNode) iterator.next();
      if (profileNode.getId() == key) {
        return profileNode;
      }
    }
    return null;
  }

  private static ProfileNode createRootNode(ProfileNode root, Frontend frontend,
      boolean withRoot) {
    ProfileNode result =
        new TreeBuilder(frontend.getProfilingData(), TreeContext.forFrontend(frontend), false).createTree(root,
            GroupingMode.SEPARATE, false, true,
            ExpansionMode.DEFAULT, 0,
            withRoot);
    // The built root is marked as not being the root node.
    result.setFlag(ProfileNode.ROOT_FLAG, false);
    return result;
  }

  /**
   * Builds the subtree under the call whose id is taken from the payload's call data, with the
   * same builder settings as the top-level tree.
   */
  public static ProfileNode createNode(final CallTreeNode payload,
      Frontend frontend, ProfileNode root) {
    return new TreeBuilder(frontend.getProfilingData(), TreeContext.forFrontend(frontend), false)
        .createSubTree(root, GroupingMode.SEPARATE,
            false, true, true,
            payload.getCallData().getId());
  }

  /**
   * After the model has been rebuilt, the old selected node object is stale; the locator finds its
   * counterpart in the current model, which is then selected and repainted. Nothing happens if no
   * node is selected or no counterpart is found.
   */
  public static <T extends CallTreeView & TreeNodeProvider> void refreshSelectedNode(T rootComponent) {
    ViewTreeNode selectedNode = rootComponent.getSelectedNode();
    if (selectedNode != null) {
      ViewTreeNode pathNode = findNodeOf(rootComponent, selectedNode);
      if (pathNode != null) {
        rootComponent.setSelectedNode(pathNode);
        rootComponent.getTreePanel().getTree().getViewModel()
            .nodeChanged(pathNode);
      }
    }
  }

  private static ViewTreeNode findNodeOf(CallTreeView rootComponent, ViewTreeNode selectedNode) {
    ViewModel model = rootComponent.getTreePanel().getTree().getViewModel();
    return rootComponent.getNodeLocator()
        .findNode(selectedNode, model);
  }

  public static <T extends CallTreeView & TreeNodeProvider> void refreshPathNode(
      TreePath rebuiltPath,
      T rootComponent) {
    // The previous selection is captured before it is replaced, so both the old and the new node
    // can be repainted.
    ViewTreeNode previousSelection = rootComponent.getSelectedNode();
    ViewTreeNode pathNode = (ViewTreeNode) rebuiltPath.getLastPathComponent();
    rootComponent.setSelectedNode(pathNode);
    ViewModel treeModel = rootComponent.getTreeModel();
    treeModel.nodeChanged(pathNode);
    if (previousSelection != null) {
      treeModel.nodeChanged(previousSelection);
    }
  }

  /**
   * Only static members are used; no instances are made.
   */
  private EventTreeUtil() {
  }

  /**
   * Iterates the given table row indices in order and returns the probe event of each row. Each
   * row must be a ProbeEventRow; calling next past the end throws an index exception, because no
   * bounds check is done there.
   */
  public static class EventRowIterator implements Iterator {

    private final int[] rows;
    private final ExpandableTable table;
    private int cursor;

    public EventRowIterator(int[] rows, ExpandableTable table) {
      this.rows = rows;
      this.table = table;
    }

    @Override
    public boolean hasNext() {
      return cursor < rows.length;
    }

    public ProbeEvent nextEvent() {
      return ((ProbeEventRow) table.getRowAt(rows[cursor++])).getEvent();
    }

    @Override
    public Object next() {
      return nextEvent();
    }
  }
}
