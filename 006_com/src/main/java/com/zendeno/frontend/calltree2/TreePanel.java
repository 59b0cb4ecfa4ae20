package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.tree.SortableTreeTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Container of a call tree view's trees: one CallTreeController (model, tree table and panel) per
 * thread selection, each shown as a card. A message card with a single text node is shown while
 * there is no data.
 */
public class TreePanel extends JPanel implements TreeWillExpandListener {
  private static final String MESSAGE_CARD = "message";

  private AbstractCallTreeView owner;
  private CardLayout cardLayout;
  private JTree messageTree;
  private DefaultMutableTreeNode messageNode;
  /**
   * Views keyed by thread selection; the card name of a view is its number in this map.
   */
  private Map views = new HashMap();
  private Map cardNames = new HashMap();
  private CallTreeController currentView;
  /**
   * Set while the view expands nodes itself; expanding a node then requests nothing.
   */
  private boolean batchMode = false;

  public TreePanel(AbstractCallTreeView owner) {
    this.owner = owner;
    cardLayout = new CardLayout();
    setLayout(cardLayout);
    messageTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    messageTree.setRootVisible(false);
    add(new JScrollPane(messageTree), MESSAGE_CARD);
  }

  protected AbstractCallTreeView getOwnerView() {
    return owner;
  }

  public CallTreeController getCurrentView() {
    return currentView;
  }

  public Collection getTreeViews() {
    return views.values();
  }

  public void setBatchMode(boolean batchMode) {
    this.batchMode = batchMode;
  }

  public CallTree createModel() {
    return new CallTree(owner);
  }

  protected CallTreeController createTreeView() {
    return new CallTreeController(createModel());
  }

  /**
   * Called after the current view changed; subclasses connect their actions to it.
   */
  protected void attachActions() {
  }

  protected void updateView() {
    revalidate();
    repaint();
  }

  /**
   * Shows the view of the thread selection, creating its model, tree table and panel on first use.
   */
  public void switchView(ThreadSelection threadSelection) {
    CallTreeController view = (CallTreeController) views.get(threadSelection);
    if (view == null) {
      view = createTreeView();
      SortableTreeTable tree = new SortableTreeTable(owner, view.getModel());
      tree.addTreeWillExpandListener(this);
      view.setTree(tree);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(new JScrollPane(tree), BorderLayout.CENTER);
      view.setPanel(panel);
      String cardName = String.valueOf(cardNames.size());
      views.put(threadSelection, view);
      cardNames.put(view, cardName);
      add(panel, cardName);
    }
    currentView = view;
    attachActions();
    cardLayout.show(this, (String) cardNames.get(view));
    updateView();
  }

  public void clearSelection() {
    if (currentView != null && currentView.getTree() != null) {
      currentView.getTree().clearSelection();
    }
  }

  /**
   * Forgets all views; the next switchView builds them again. An empty message card is shown until
   * then.
   */
  public void reset() {
    for (Object view : views.values()) {
      JPanel panel = ((CallTreeController) view).getPanel();
      cardLayout.removeLayoutComponent(panel);
      remove(panel);
    }
    views.clear();
    cardNames.clear();
    setRootText(null, null);
  }

  /**
   * Shows the message card with a single node carrying the text and icon; a null text shows an
   * empty card. No view is current while the message is shown.
   */
  public void setRootText(String text, Icon icon) {
    currentView = null;
    DefaultTreeModel model = (DefaultTreeModel) messageTree.getModel();
    if (text == null) {
      messageTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
      messageNode = null;
    } else {
      if (messageNode == null) {
        messageNode = new DefaultMutableTreeNode();
        ((DefaultMutableTreeNode) model.getRoot()).add(messageNode);
        model.nodesWereInserted((DefaultMutableTreeNode) model.getRoot(), new int[] {0});
      }
      messageNode.setUserObject(text);
      model.nodeChanged(messageNode);
      messageTree.expandPath(new TreePath(model.getRoot()));
    }
    DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
    renderer.setLeafIcon(icon);
    messageTree.setCellRenderer(renderer);
    cardLayout.show(this, MESSAGE_CARD);
  }

  /**
   * A node whose children have not been received yet requests them when the user expands it; the
   * answer expands it by one level.
   */
  @Override
  public void treeWillExpand(TreeExpansionEvent event) {
    if (batchMode || currentView == null) {
      return;
    }
    Object node = event.getPath().getLastPathComponent();
    if (node instanceof CallTreeNode) {
      CallTreeNode callTreeNode = (CallTreeNode) node;
      if (callTreeNode.getChildCount() == 0 && callTreeNode.isExpandable()) {
        currentView.requestStack(callTreeNode, 1, 0, true);
      }
    }
  }

  @Override
  public void treeWillCollapse(TreeExpansionEvent event) {
  }
}
