/*
 * Holds the state of one call tree view: its model, the Swing tree, the settings panel, the
 * expansion flag and one trigger list per hidden-elements key. Stack loading is asynchronous.
 * requestStack records a PendingRequest under a sequence number, and onStackReceived later removes
 * it by the response's event id. applyStack then copies the received stack into the node, builds
 * tree children and, when asked, expands and selects the node. showStack feeds a stack through the
 * same builder with no request.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.response.TreeResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.hiddenelements.HiddenElementKey;
import com.welneria.framework.gui.hover.HoverTree;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeController {
  
  private CallTree model;
  private CallNode2 rootStack;
  private HoverTree tree;
  private TreeViewPanel settings;
  private boolean expanded = false;
  private JPanel panel; // panel containing tree view
  /**
   * Maps each hidden-elements key to its trigger list; getTriggers creates a list the first time a
   * key is seen.
   */
  private Map listsByType = new HashMap();
  /**
   * Sequence number to PendingRequest; both methods that touch it are synchronized, so registering
   * and matching don't interleave.
   */
  private Map pendingRequests = new HashMap();
  
  public CallTreeController(CallTree model) {
    this.model = model;
  }

  public CallTree getModel() {
    return model;
  }

  public void setModel(CallTree model) {
    this.model = model;
    // The tree may not be attached yet; in that case the model is only stored and setTree's caller
    // must supply it.
    if (tree != null) {
      tree.setModel(model);
    }
  }
  
  public List getTriggers() {
    HiddenElementKey type = model.getView().createHiddenNodesModel();
    List res = (List)listsByType.get(type);
    if (res == null) {
      res = new ArrayList();
      listsByType.put(type, res);
    }
    return res;
  }
  
  public CallNode2 getRootStack() {
    return rootStack;
  }

  public void setRootStack(CallNode2 rootStack) {
    this.rootStack = rootStack;
  }
  
  public HoverTree getTree() {
    return tree;
  }

  public void setTree(HoverTree tree) {
    this.tree = tree;
  }

  public TreeViewPanel getSettings() {
    return settings;
  }

  public void setSettings(TreeViewPanel settings) {
    this.settings = settings;
  }

  public JPanel getPanel() {
    return panel;
  }

  public void setPanel(JPanel panel) {
    this.panel = panel;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  /**
   * If there is a single child of the root, expand it automatically.
   */
  public void expandIfSingle() {
    TreeNode root = (TreeNode)model.getRoot();
    // With a root that has exactly one child, the path root→child is expanded; with zero or
    // several children, or an unsupported view, nothing changes.
    if (tree != null && root.getChildCount() == 1 && model.getView().isSupported()) {
      tree.expandPath(new TreePath(new Object[] {root, root.getChildAt(0)}));
    }
  }

  public void refresh() {
    CallTreeNode root = (CallTreeNode)model.getRoot();
    root.refresh();
    // Uses the tree without a null check, so setTree must have been called first.
    tree.repaint();
  }

  public synchronized int requestStack(CallTreeNode node, int direction, int nodeCount, boolean callback) {
    // A node with no call node or with node id 0 returns 0 and registers nothing.
    if (node.getCallNode() == null || node.getCallNode().getNodeId().longValue() == 0) {
      return 0;
    }
    // The count returned by the view is used as the request's sequence number; only a positive
    // value is stored, so a 0 result leaves nothing to match a response against.
    int seq = model.getView().countMatchingNodes(node, direction, nodeCount);
    if (seq > 0) {
      PendingRequest request = new PendingRequest(node, direction, nodeCount, callback);
      pendingRequests.put(seq, request);
    }
    return seq;
  }
  
  public synchronized void onStackReceived(TreeResponse response) {
    // Removing, not reading, the entry means each request is applied once; a repeated or unknown
    // event id finds nothing and is ignored.
    PendingRequest request = (PendingRequest)pendingRequests.remove(response.getEventId());
    if (request == null) {
      // no pending request with this sequence number
      return;
    }
    
    CallNode2 stack = response.getTree();
    if (stack == null) {
      System.out.println("callstack tree null");
      return;
    }
    applyStack(request, stack);
  }

  public void showStack(CallNode2 stack) {
    // With no request, no node is mapped or filled in, the builder gets a null node, and the
    // expand-and-select step is skipped.
    applyStack(null, stack);
  }
  
  private void applyStack(PendingRequest request, CallNode2 stack) {
    AbstractCallTreeView v = model.getView();
    CallTreeNode node = null;
    if (request != null) {
      // If the model was replaced after the request, the old node's path is resolved in the new
      // model; a node that no longer exists there drops the response.
      if (model != request.node.getTree()) {
        // the node belongs to another tree, map its path into the current tree
        TreePath oldPath = new TreePath(request.node.getPath());
        TreePath newPath = v.getPathMapper().resolve(oldPath, model);
        if (newPath == null) {
          // the new tree doesn't contain the node
          return;
        }
        node = (CallTreeNode)newPath.getLastPathComponent();
      } else {
        node = request.node;
      }
      if (node == null || node.getCallNode() == null) {
        return;
      }

      // copy callstack from protocol data into the node
      CallNode2 cn = node.getCallNode().getNode();
      // Clearing first makes a second response for the same node replace its children instead of
      // adding to them; call sites are added before the child copy.
      cn.clearChildren();
      v.addCallSites(node, stack);
      for (Iterator iter = stack.childIterator(); iter.hasNext(); ) {
        cn.addChild((CallNode2)iter.next());
      }
    }
    
    // create children of the node
    CallTreeController controller = v.getContainer().getCurrentView();
    stack.accept(new TreeNodeBuilder(v, controller.getModel(), node, false, 
        v.isCompactMode(), v.getThreshold2(), controller.getTriggers()));
    // Console mode and showStack stop after building, since there is no node to expand or select.
    if (FrontendApplication.getInstance().isConsoleMode() || request == null) {
      return;
    }
    
    if (request.callback) {
      // expand the requested children and select the node
      v.expandNodesRecursive(node, request.direction, request.nodeCount, 0);
      TreePath path = new TreePath(node.getPath());
      tree.setSelectionPath(path);
      tree.scrollPathToVisible(path);
    }
  }
}
