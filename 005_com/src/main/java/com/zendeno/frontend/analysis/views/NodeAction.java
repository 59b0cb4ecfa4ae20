/*
 * Base for tree node analyses that compute a result for a node and show it in a view. A click sets
 * the active tree from the current ThreadTreeView selection and resolves the node path the scope
 * asks for. The data source then builds a TreeNodeItem, and execute computes the result under a
 * wait dialog and either alerts on an empty result or fills the view. Each action keeps one result
 * view and reuses it across runs; views pinned by addView are kept apart until reset. An action
 * with a parent action sends its results and view closing to that parent instead.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeNodeInfo;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.frontend.views.calltree.nodes.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.calltree2.ThreadTreeView;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * represents an "action" associated with a node in the tree
 * 
 * @param <V>
 *            the view type
 */
public abstract class NodeAction<V extends ViewPanel<FrontendContext>, R>
    extends AbstractTreeAction {

  /**
   * Chosen by getScope and read by resolveNodes to decide which call path entries go into the
   * request.
   */
  public enum NodeScope {
    /**
     * does not require information about the selected node
     */
    NONE, 
    /**
     * requires information about the selected node
     */
    SELF, 
    /**
     * requires information about the parent node
     */
    PARENT
  }

  /**
   * When set, it takes priority over the fallback owner in getModel2 and supplies the tree for
   * actionPerformed.
   */
  private ThreadTreeView selection;
  // the view that shows the result
  private V panel;
  /**
   * Views taken out of reuse by addView, kept in insertion order and disposed together by reset.
   */
  private Set<ViewPanel> openedViews = new LinkedHashSet<>();
  /**
   * Running number used to label pinned views; reset sets it back to zero.
   */
  private int openedCount = 0;
  private NodeAction<V, R> parentAction = null;
  private ViewPanel<? extends FrontendContext> owner;

  protected NodeAction() {
    setEnabled(isEnabledFor());
  }

  protected abstract R compute(TreeNodeItem info);

  protected abstract boolean hasNoResults(R result);

  protected abstract String getAlertMessage();

  protected abstract V createView(AbstractSection section, TreeNodeItem item);

  protected abstract void fillView(V panel, R result, TreeNodeItem nodeInfo, boolean nodeRoot);

  protected abstract NodeScope getScope();

  public void setParentAction(NodeAction parentAction) {
    this.parentAction = parentAction;
  }

  public void setSelection(ThreadTreeView selection) {
    this.selection = selection;
  }

  protected ThreadTreeView getSelection() {
    return selection;
  }

  /**
   * called first (within actionPerformed) to set the active tree
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (selection != null) {
      // Must happen before super.actionPerformed so the tree action works on the tree of the
      // current selection.
      setTree(selection.getTree());
    }
    super.actionPerformed(e);
  }

  @Override
  public void performOnPath(TreePath path) {
    performOn((DefaultMutableTreeNode) path.getLastPathComponent());
  }

  public boolean isEnabledFor() {
    return true;
  }

  @Override
  protected void newToggleButton() {
    // A toggle has no tree node, so resolveNodes yields an empty path and the data source builds
    // the item without a node.
    performOn((DefaultMutableTreeNode) null);
  }

  /**
   * perform the action on this specific tree node by creating the node info and filling the panel
   * 
   * @param subj
   *            the node to perform the action on
   */
  private void performOn(DefaultMutableTreeNode subj) {
	  
    BacktraceDataSource f = getFrontend();
    
    ActionContext ctx = createContext();
    TreeNodeItem info = f.buildView(subj, resolveNodes(subj), ctx);
    // A null item from the data source means nothing is run.
    if (info != null) {
      execute(info, false);
    }
  }

  public ActionContext createContext() {
    ActionContext ctx = new ActionContext(getClass());
    configure(ctx);
    // configure runs before initialize so subclass settings such as setAppendNode are in place
    // when the context initializes.
    ctx.initialize();
    return ctx;
  }

  /**
   * computes the result while a wait dialog is shown and displays it
   * 
   * @param info the node configuration 
   * @param createView whether the item is opened before computing
   */
  public void execute(TreeNodeItem info, boolean createView) {
    if (!canRun(info)) {
      return;
    }
    
    // The wait dialog is parented to the open result view's window if there is one, otherwise to
    // the owning model's window.
    Window window = panel != null ? panel.getOwnerWindow() : getModel2().getOwnerWindow();    
    R result = WaitDialogs.runWaitingQuietly(() -> {
          // With createView true, onOpen runs inside the waiting task, before compute.
          if (createView) {
            info.onOpen(getModel2().getContext());
          }
          return compute(info);
        }, FrontendMessages.getMessage("please.wait.label"), window);

    // A null result ends the run without closing the view or showing a message.
    if (result == null) {
      return;
    }

    if (hasNoResults(result)) {
      // The old view is closed before the alert so no earlier result stays visible.
      closeView();
      DialogUtil.showMessage(
          getModel2(), CommonMessages.getString("analysis.without.results.alert"),
          getAlertMessage(), JOptionPane.INFORMATION_MESSAGE);
    } else {
      if (parentAction == null) {
        showResult(result, info, createView);
      } else {
        // A child action's result lands in the parent's view, so both share one window.
        parentAction.showResult(result, info, createView);
      }
    }
  }

  /**
   * override for any extra processing (eg validation required)
   * 
   * @param info info node to analyzer
   * @return true if the action should be done
   */
  public boolean canRun(TreeNodeItem info) {
    return true;
  }

  public void showResult(R result, TreeNodeItem info, boolean opening) {
    TreeBase treeBase = getWindowManager();
    // create and register the view once
    if (panel == null) {
      TreeNodeInfo root = treeBase.getNodeInfo(info.getTree());
      panel = createView((AbstractSection) getModel2().getSection(), info);
      treeBase.insert(panel, root);
      panel.registerView();
    }

    fillView(panel, result, info, opening);

    if (!panel.isDocked()) {
      // Deferred to the event queue so activation runs after the events already pending.
      EventQueue.invokeLater(() -> treeBase.activate((Node2) panel));
    }
  }

  /**
   * Override for any last minute configuration
   */
  protected void configure(ActionContext ctx) {}

  /**
   * should we use the node, parent, or no node at all?
   */
  private List<ObjectLocation> resolveNodes(DefaultMutableTreeNode node) {
    if (node != null) {
      NodeScope scope = getScope();
      if (scope == NodeScope.PARENT) {
        // The parent must be a call tree node that has a parent of its own; otherwise the path is
        // empty.
        if (node.getParent() instanceof CallTreeNode
            && node.getParent().getParent() != null) {
          return ThreadTreeModel.pathEntriesOf((CallTreeNode) node.getParent());
        }
      } else if (scope == NodeScope.SELF) {
        if (node instanceof CallTreeNode) {
          return ThreadTreeModel.pathEntriesOf((CallTreeNode) node);
        }
      }
    }
    return Collections.emptyList();
  }

  public void reset() {
    // Child actions own no views, so reset does nothing for them.
    if (parentAction == null) {
      closeView();
      for (ViewPanel v : openedViews) {
        disposeView(v);
      }
      openedViews.clear();
      openedCount = 0;
    }
  }

  public void closeView() {
    if (parentAction != null) {
      parentAction.closeView();
    } else {
      if (panel != null) {
        disposeView(panel);
        panel = null;
      }
    }
  }

  private void disposeView(ViewPanel v) {
    // The view is detached before it is removed from the window manager.
    v.detachView();
    getWindowManager().remove(v);
  }

  public V getView() {
    return panel;
  }

  private TreeBase getWindowManager() {
    return ((FrontendContext) getModel2().getContext()).getDesktop().getWindowManager();
  }

  public void setFallbackModel(ViewPanel<? extends FrontendContext> model) {
    owner = model;
  }

  protected ViewPanel<? extends FrontendContext> getModel2() {
    if (selection != null) {
      return selection.getModel().getOwner();
    }
    return owner;
  }

  public BacktraceDataSource getFrontend() {
    // Assumes the owning model is a BacktraceDataSource; the cast fails otherwise.
    return (BacktraceDataSource) getModel2();
  }

  public void updateEnabled(boolean multipleSelectionAction, boolean singleAction, boolean showDiffDialogAction,
      boolean live) {
    // && binds before ||, so with isEnabledFor true the action is enabled only for a multiple
    // selection outside the diff dialog.
    setEnabled(!isEnabledFor() || multipleSelectionAction
            && !showDiffDialogAction);
  }

  public void removeView(ViewPanel viewPanel) {
    if (viewPanel == panel) {
      closeView();
    } else {
      // Views that are neither current nor pinned are left alone.
      if (openedViews.remove(viewPanel)) {
        disposeView(viewPanel);
      }
    }
  }

  public void addView(ViewPanel viewPanel) {
    openedViews.add(viewPanel);
    // Appends the running number in a formatted suffix, so the third pinned view gets (3) in its
    // name.
    viewPanel.setName(viewPanel.getName() + ' ' + "{(" + (++openedCount) + "):f:(128,128,128)}");
    getWindowManager().add(viewPanel);
    // Dropping the panel makes the next showResult create a new view instead of overwriting the
    // pinned one.
    panel = null;
  }
  
}
