/*
 * TreeSelectionPanel that forwards each hook to its owning TreePage: detail view, selection
 * callback, tree reload, detail visibility, title, root node and caption. shouldBuildOnInit
 * returns false, so the superclass constructor does not call buildUi while owner is still null.
 */
package com.zendeno.frontend.treeview;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree panel that delegates its content and detail handling to a {@link TreePage}.
 */
public class TreePanel extends TreeSelectionPanel {

  private final TreePage owner;

  public TreePanel(TreePage owner) {
    this.owner = owner;
    // buildUi runs only after owner is assigned, because building calls createDetailView and
    // getTitle, which both read owner.
    buildUi();
  }

  @Override
  protected boolean shouldBuildOnInit() {
    return false;
  }

  @Override
  protected DetailView createDetailView() {
    return owner.createDetailHost();
  }

  @Override
  protected void onSelectionPresent() {
    owner.onSelected();
  }

  @Override
  public void refreshTree() {
    owner.reload();
  }

  @Override
  protected boolean showsDetail() {
    return owner.hasDetail();
  }

  @Override
  protected String getTitle() {
    return owner.getTreeTitle();
  }

  @Override
  public TreeNode createRootNode(DefaultTreeModel model) {
    return owner.createRoot();
  }

  @Override
  public String getCaption() {
    return owner.getRootLabel();
  }
}
