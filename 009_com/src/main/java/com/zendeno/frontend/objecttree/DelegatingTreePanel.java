/*
 * Tree panel that forwards each abstract hook to a TreeViewDelegate, so the delegate supplies the
 * content while this class supplies the layout.
 */
package com.zendeno.frontend.objecttree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class DelegatingTreePanel extends AbstractTreePanel
{
  private final TreeViewDelegate owner;

  public DelegatingTreePanel(TreeViewDelegate owner)
  {
    // The owner must be set before buildUi runs, because building calls getTitle, getCardTitle and
    // createSelectionPanel, and all of them read it. For the same reason shouldBuildUi returns
    // false, so the super constructor does not build the UI.
    this.owner = owner;
    buildUi();
  }

  @Override
  protected boolean shouldBuildUi()
  {
    return false;
  }

  @Override
  protected void showNoSelection()
  {
    super.showNoSelection();
    // Switching to the empty card also refreshes the delegate's view.
    this.owner.refreshView();
  }

  @Override
  protected SelectionPanel createSelectionPanel() {
    return this.owner.findRootView();
  }

  @Override
  public TreeNode createRoot(DefaultTreeModel model)
  {
    return this.owner.createRoot();
  }

  @Override
  protected void onSelected()
  {
    this.owner.onSelected();
  }

  @Override
  public void refresh()
  {
    this.owner.refresh();
  }

  @Override
  protected boolean hasSelectionView()
  {
    return this.owner.hasSelectionView();
  }

  @Override
  protected String getCardTitle()
  {
    return this.owner.getCardTitle();
  }

  @Override
  public String getTitle()
  {
    return this.owner.getTitle();
  }
}
