/*
 * Runs the backtrace analysis for the selected node. For a call tree node it has a TreeSummarizer
 * summarize the thread tree by the node's method. For a payload node shown by a TimesNode item it
 * summarizes by payload key, name and type. The result is shown in a BacktraceTreeView.
 * NodeAction's hooks are wired here: createRequest and createView delegate to the overridable
 * createBacktraceRequest and createBacktraceView, and configure turns on node appending so the
 * item's own frame joins the request path.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.tree.TreeSummarizer;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.async.hotspots.BacktraceTreeView;
import com.zendeno.frontend.views.calltree.nodes.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadTreeNode;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Calculate Backtraces to Method
 */
public class BacktracesToMethodAction extends TreeAction {

  /**
   * Alt+B combined with the platform's menu shortcut modifier.
   */
  public static final KeyStroke backtraceKey = KeyStroke.getKeyStroke(KeyEvent.VK_B,
      InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);

  /**
   * Returned by usesParentAction; when true, TreeNodeItem.addAction adds this action only if the
   * menu already holds a BacktracesToMethodAction to serve as its parent.
   */
  private boolean includeSelf;

  public BacktracesToMethodAction() {
    this(true);
  }

  public BacktracesToMethodAction(boolean includeSelf) {
    this.includeSelf = includeSelf;
    setActionName(CommonMessages.getString("calculate.backtraces.to.method.action"));
    putValue(ACCELERATOR_KEY, backtraceKey);
    putValue(SHORT_DESCRIPTION, CommonMessages.getString("calculate.backtraces.to.method.description"));
  }

  protected TreeSummarizer.SummaryNode createBacktraceRequest(CallTreeNode2 threadNode, TreeNodeItem treeNode) {
    DefaultMutableTreeNode node = treeNode.getTreeNode();
    if (node instanceof CallTreeNode) {
        CallTreeNode2 calltreeNode = ((CallTreeNode)node).getTree();
        // The flag passed is the inverse of isExpandable, so a non-expandable item passes true.
        return new TreeSummarizer().summarizeByValue(threadNode, calltreeNode.getMethod(), treeNode.isExpandable() ? false : true);
    }
    // Payload nodes are handled only when the item is a TimesNode, which supplies the payload key;
    // any other pairing falls through to the exception carrying the node's text.
    if ((node instanceof PayloadTreeNode) && treeNode instanceof TimesNode) {
        PayloadTreeNode ptNode = (PayloadTreeNode)node;
        return new TreeSummarizer().summarize(threadNode, ((TimesNode)treeNode).getPayloadKey(),
                ptNode.getPayloadName(), ptNode.getPayloadInfo().getType());
    }
    throw new IllegalArgumentException(node.toString());
  }

  /**
   * Returns false in every case, so hasNoResults never reports an empty result here. The
   * no-results alert, whose text getAlertMessage would supply, is therefore not reached unless a
   * subclass overrides this.
   */
  protected boolean isSupportedRequest(TreeSummarizer.SummaryNode request) {
    return false;
  }

  @Override
  protected String getAlertMessage() {
    throw new UnsupportedOperationException();
  }

  protected BacktraceTreeView createBacktraceView(AbstractSection section, TreeNodeItem item) {
    return new BacktraceTreeView(section, item, this);
  }

  @Override
  protected NodeScope getScope() {
    return NodeScope.NONE;
  }

  @Override
  protected void configure(ActionContext context) {
    super.configure(context);
    // Makes TreeNodeItem.getFramesFor append the item's own call tree frame when the request
    // targets a different node.
    context.setAppendNode(true);
  }

  @Override
  public boolean usesParentAction() {
    return includeSelf;
  }
  
  @Override
  public void updateEnabled(boolean multipleSelectionAction, boolean singleAction, boolean showDiffDialogAction,
		  boolean live) {
      // Thread mode is read from the owning view of the current selection; with no selection it
      // counts as not selected.
      boolean isThreadSelected = getSelection() != null && getSelection().getModel().getOwner()
          .isThreadMode(); 
      // Example: a single selection in thread mode gives false, while a multiple selection is
      // enabled in either mode; the diff dialog disables the action whatever else holds.
      setEnabled(!showDiffDialogAction && (multipleSelectionAction || !isThreadSelected && singleAction));
  }
  
  @Override
  protected NodeHolder createRequest(CallTreeNode2 node, TreeNodeItem treeNode) {
    return createBacktraceRequest(node, treeNode);
  }

  @Override
  protected ViewPanel<?> createView(AbstractSection section, TreeNodeItem treeNode) {
    return createBacktraceView(section, treeNode);
  }

  @Override
  protected boolean hasNoResults(Object result) {
    return isSupportedRequest((TreeSummarizer.SummaryNode) result);
  }
  
}
