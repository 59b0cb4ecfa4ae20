package com.zendeno.frontend.treeview;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Views which display a tree next to a detail section should extend this class.
 */
public abstract class TreePage extends ViewPanel<FrontendContext> {

  /**
   * Stays null until buildComponents runs. Only getJTree checks for null.
   */
  private TreePanel tree;

  public TreePage(AbstractSection section, DetailColumn<FrontendContext> context) {
    super(section, context);
  }

  /**
   * @return a detail host for a tree selection.
   */
  protected abstract DetailLifecycle createDetailHost();

  protected abstract void onSelected();

  /**
   * Rebuilds the tree, called when the filter text changes.
   */
  public abstract void reload();

  /**
   * If no nodes are selected, child views may choose to hide any detail.
   */
  protected abstract boolean hasDetail();

  /**
   * @return the message shown while no detail is displayed
   */
  protected abstract String getTreeTitle();

  protected abstract void onActivated();

  /**
   * @return creates a root node for the current search model
   */
  public abstract TreeNode createRoot();

  /**
   * @return the caption under which the search history is kept
   */
  public abstract String getRootLabel();

  /**
   * Returns null before the components are built.
   */
  public JTree getJTree() {
    if (tree != null) {
      return tree.getJTree();
    }
    return null;
  }

  public boolean usesTree() {
    return true;
  }

  /**
   * The tree is created only after the superclass has built its components.
   */
  @Override
  protected void buildComponents() {
    super.buildComponents();
    tree = createTree();
  }

  protected TreePanel createTree() {
    return new TreePanel(this);
  }

  protected String getFilterText() {
    return tree.getFilterText();
  }

  protected FilterOptions getSearchModel() {
    return tree.getSearchModel();
  }

  /**
   * The cast holds because TreePanel gets its detail view from createDetailHost.
   */
  protected DetailLifecycle getDetail() {
    return (DetailLifecycle) tree.getDetailView();
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    getContentPanel().add(tree, BorderLayout.CENTER);
  }

  @Override
  public void registerView() {
    super.registerView();
    tree.getTreeHost().refresh();
    getDetail().onOpen();
  }

  /**
   * onStart is called before subclass activation; resetCursor calls onStop.
   */
  @Override
  public void onActivate() {
    super.onActivate();
    getDetail().onStart();
    onActivated();
  }

  @Override
  public void resetCursor() {
    super.resetCursor();
    getDetail().onStop();
  }

  @Override
  public void detachView() {
    super.detachView();
    getDetail().onClose();
  }

  /**
   * The detail is refreshed even when allowsClose is false.
   */
  @Override
  public void refresh() {
    if (allowsClose()) {
      super.refresh();
    }
    tree.refreshDetail();
  }

  /**
   * @return whether a refresh also runs the refresh of the view panel itself
   */
  public boolean allowsClose() {
    return true;
  }

  @Override
  public JComponent getComponent() {
    return tree.getJTree();
  }

  public void reselect() {
    tree.onTreeSelected();
  }

  public void rebuildTree(Supplier<DefaultMutableTreeNode> modelFactory) {
    tree.rebuildTree(modelFactory);
  }

}
