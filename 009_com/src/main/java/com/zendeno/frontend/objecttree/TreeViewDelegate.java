/*
 * View panel that hosts a DelegatingTreePanel and supplies its content. The panel calls back into
 * this class's abstract methods for roots, titles and the selection view. In turn, this class
 * passes attach, show, cursor-reset, detach and refresh events on to the tree and its DetailPanel.
 * The panel is made in createComponents and placed in layoutComponents. Until then getJTree
 * returns null, and the other tree methods, which use treePanel directly, need it to exist.
 * Attaching reloads the tree from createRoot before attaching the detail panel.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.filter.FilterOptions;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.sections.BaseView;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeViewDelegate extends ViewPanel<FrontendFrame>
{
  /**
   * Null until createComponents runs.
   */
  private DelegatingTreePanel treePanel;

  public TreeViewDelegate(BaseView view, ViewDataProvider<FrontendFrame> dataProvider)
  {
    super(view, dataProvider);
  }

  protected abstract DetailPanel findRootView();

  protected abstract void onSelected();

  public abstract void refresh();

  protected abstract boolean hasSelectionView();

  protected abstract String getCardTitle();

  protected abstract void onActivated();

  public abstract TreeNode createRoot();

  public abstract String getTitle();

  public JTree getJTree()
  {
    return this.treePanel != null ? this.treePanel.getJTree() : null;
  }

  public boolean allowsSelection()
  {
    return true;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    this.treePanel = createTreePanel();
  }

  protected DelegatingTreePanel createTreePanel()
  {
    return new DelegatingTreePanel(this);
  }

  public String getFilterText()
  {
    return this.treePanel.getFilterText();
  }

  public FilterOptions getFilterOptions()
  {
    return this.treePanel.getFilterOptions();
  }

  protected DetailPanel getSelectionPanel()
  {
    // The cast holds because findRootView returns a DetailPanel, which the panel keeps as its
    // selection panel.
    return (DetailPanel)this.treePanel.getSelectionPanel();
  }

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();
    getContentPanel().add(this.treePanel, "Center");
  }

  @Override
  public void attachListener()
  {
    super.attachListener();
    // The tree is rebuilt from createRoot before the detail panel is attached.
    this.treePanel.getTree().refresh();
    getSelectionPanel().attach();
  }

  @Override
  public void onShow()
  {
    super.onShow();
    getSelectionPanel().show();
    onActivated();
  }

  @Override
  public void resetCursor()
  {
    super.resetCursor();
    getSelectionPanel().resetCursor();
  }

  @Override
  public void detach()
  {
    super.detach();
    getSelectionPanel().detach();
  }

  @Override
  public void refreshView()
  {
    // The base refresh runs only when isRefreshEnabled returns true, but the selection view is
    // refreshed either way. DelegatingTreePanel.showNoSelection also calls this method.
    if (isRefreshEnabled()) {
      super.refreshView();
    }
    this.treePanel.refreshSelection();
  }

  public boolean isRefreshEnabled()
  {
    return true;
  }

  @Override
  public JComponent getFocusComponent()
  {
    return this.treePanel.getJTree();
  }

  public void onTreeSelectionChanged()
  {
    this.treePanel.onTreeSelectionChanged();
  }

  public void rebuildTree(Supplier<DefaultMutableTreeNode> rootSupplier)
  {
    // Selection events are ignored while the panel rebuilds, and expansion and selection are
    // restored afterwards.
    this.treePanel.rebuildTree(rootSupplier);
  }

  public void restoreSelection(List<TreePath> openPaths, TreePath selectionPath) {
    this.treePanel.restoreSelection(openPaths, selectionPath);
  }

  public List<TreePath> getAllPaths()
  {
    // Returns the currently expanded paths. Together with getSelectionPath2, this gives the state
    // that restoreSelection takes.
    return SwingLafUtils.getExpandedPaths(getJTree());
  }

  public TreePath getSelectionPath2() {
    return getJTree().getSelectionPath();
  }
}
