/*
 * Holds the parts of one call tree view (model, tree component, renderer, panel, root data) and
 * loads child nodes on demand. registerRequest asks the view for a node's children and records the
 * request under the returned id. handleResponse later removes that record, merges the received
 * data into the node's existing data, builds child nodes from it and may expand the node.
 * Hidden-node filters are kept per filter key of the current view. Registering, checking and
 * answering requests are synchronized on this object.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.tree.EnhancedTree;
import com.zendeno.core.protocol.data.TreeResponse;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.calltree.tracking.hidden.FilterKey;
import com.zendeno.frontend.hidden.HiddenNodeFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Manages the call tree for the current view.
 */
public class CallTreeManager {

  private ThreadTreeModel model;
  private CallTree nodeData;
  private EnhancedTree tree;
  private TreeViewRenderer renderer;
  private JPanel panel;
  /**
   * Hidden-node filter lists keyed by the view's filter key; an empty list is created on the first
   * lookup of a key.
   */
  private Map<FilterKey, List<HiddenNodeFilter>> nodesByType = new HashMap<>();
  /**
   * Requests sent but not yet answered, keyed by the id the view returned; only ids above zero are
   * stored.
   */
  private Map<Integer, PendingRequest> pendingRequests = new HashMap<>();

  public CallTreeManager(ThreadTreeModel model) {
    this.model = model;
  }

  public ThreadTreeModel getModel() {
    return model;
  }

  /**
   * Responses to requests registered under an older model are remapped onto the current model in
   * applyResponse.
   */
  public void setModel(ThreadTreeModel model) {
    this.model = model;
    if (tree != null) {
      tree.setModel(model);
    }
  }

  /**
   * True while at least one registered request has neither been answered nor dropped by
   * handleResponse.
   */
  public synchronized boolean hasPending() {
    return !pendingRequests.isEmpty();
  }

  /**
   * Gets the hidden node filters for the filter key of the current view.
   */
  public List<HiddenNodeFilter> getNodesForCurrentType() {
    FilterKey type = model.getView().getFilterKey();
    // The stored list itself is returned, so filters the caller adds stay registered for this key,
    // and views with equal keys share one list.
    return nodesByType.computeIfAbsent(type, key -> new ArrayList<>());
  }

  public CallTree getNodeData() {
    return nodeData;
  }

  public void setNodeData(CallTree nodeData) {
    this.nodeData = nodeData;
  }

  public EnhancedTree getTree() {
    return tree;
  }

  public void setTree(EnhancedTree tree) {
    this.tree = tree;
  }

  public TreeViewRenderer getRenderer() {
    return renderer;
  }

  public void setRenderer(TreeViewRenderer renderer) {
    this.renderer = renderer;
  }

  public JPanel getPanel() {
    return panel;
  }

  public void setPanel(JPanel panel) {
    this.panel = panel;
  }


  /**
   * Does nothing without an attached tree, when the root has zero or several children, or when the
   * view does not opt in through expandsSingleChild.
   */
  public void expandRoot() {
    TreeNode rootNode = (TreeNode) model.getRoot();
    // if the root has a single child, expand that one, too
    if (tree != null && rootNode.getChildCount() == 1 && model.getView().expandsSingleChild()) {
      tree.expandPath(new TreePath(new Object[]{rootNode, rootNode.getChildAt(0)}));
    }
  }

  /**
   * Unlike expandRoot, this does not check tree for null, so it must be called after setTree.
   */
  public void refreshRoot() {
    ((ThreadTreeNode) model.getRoot()).refresh();
    tree.repaint();
  }

  /**
   * Returns the view's request id, or 0 when nothing was sent. An id of 0 or below is returned
   * without being stored, so handleResponse ignores any answer for it.
   */
  public synchronized int registerRequest(ThreadTreeNode treeNode, int offset, int ownTime, boolean autoExpand) {
    if (treeNode.getCallTree() == null || treeNode.getCallTree().getNodeId() == 0) {
      // nothing to request for nodes without data
      return 0;
    }
    int requestId = model.getView().requestChildren(treeNode, offset, ownTime);
    if (requestId > 0) {
      PendingRequest pendingRequest = new PendingRequest(treeNode, offset, ownTime, autoExpand);
      pendingRequests.put(requestId, pendingRequest);
    }
    return requestId;
  }

  /**
   * The entry is removed first, so a repeated or unknown id is dropped. A response without tree
   * data is dropped too, and its request no longer counts as pending.
   */
  public synchronized void handleResponse(TreeResponse treeResponse) {
    Integer requestId = treeResponse.getRequestId();
    PendingRequest pendingRequest = pendingRequests.remove(requestId);
    if (pendingRequest == null) {
      return;
    }
    CallTree treeData = treeResponse.getTree();
    if (treeData == null) {
      return;
    }

    applyResponse(pendingRequest, treeData);
  }

  /**
   * Runs under handleResponse's lock. Marks the node's existing data complete, lets the view
   * update the node and merges every received child into the existing data. It then builds the
   * child tree nodes and, when asked, expands and reveals the node.
   */
  private void applyResponse(PendingRequest pendingRequest, CallTree treeData) {
    ThreadTreeView treeView = model.getView();

    ThreadTreeNode treeNode = null;
    if (pendingRequest != null) {
      if (model != pendingRequest.node.getModel()) {
        // request originally sent from another tree model, rebuild the path
        TreePath path = treeView.getPathBuilder().buildPath(new TreePath(pendingRequest.node.getPath()), this.model);
        // If the node's path cannot be rebuilt in the current model, the response is discarded.
        if (path == null) {
          return;
        }
        treeNode = (ThreadTreeNode) path.getLastPathComponent();
      } else {
        treeNode = pendingRequest.node;
      }
      // check if the node has been removed in the mean time
      if (treeNode == null || treeNode.getCallTree() == null) {
        return;
      }
      CallTree oldCallTreeData = treeNode.getCallTree();
      oldCallTreeData.markComplete();

      treeView.updateNode(treeNode, treeData);

      Iterator iterator = treeData.childIterator();
      while (iterator.hasNext()) {
        oldCallTreeData.mergeChild((CallTree) iterator.next());
      }
    }

    // Children are built with the model and filter list of the manager that the view's support
    // returns, and with the view's call tree filter and display settings.
    CallTreeManager treeManager = treeView.getViewSupport().getCallTreeManager();
    // build the child nodes from the received tree data
    treeData.accept(new NodeBuilder(treeView, treeManager.getModel(), treeNode, false, treeView.getCallTreeFilter(), treeView.getDisplaySettings(), treeManager.getNodesForCurrentType()));

    // Nothing is expanded in headless mode, or when the request was registered without
    // auto-expand.
    if (!FrontendApplication.getInstance().isHeadless() && pendingRequest != null && pendingRequest.expand) {
      treeView.expandNode(treeNode, pendingRequest.requestId, pendingRequest.startX, 0);
      treeView.revealNode(treeNode);
    }
  }

  /**
   * Keeps the node a request was sent for and whether to expand that node once the answer has been
   * applied.
   */
  private static class PendingRequest {
    private int requestId;
    private ThreadTreeNode node;
    private int startX;
    private boolean expand;

    private PendingRequest(ThreadTreeNode node, int requestId, int startX, boolean expand) {
      this.requestId = requestId;
      this.node = node;
      this.startX = startX;
      this.expand = expand;
    }
  }
}
