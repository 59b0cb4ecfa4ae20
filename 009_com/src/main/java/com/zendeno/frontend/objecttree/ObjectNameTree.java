/*
 * Plain object tree, plus the shared configuration used by both tree kinds in this package.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tree.BaseTree;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ObjectNameTree extends BaseTree
  implements RefreshableTree
{
  public static final String treeName = "objectNameTree";
  private final AbstractTreePanel owner;

  /**
   * Sets a hidden root with handles, padding, and a row height four above the base. Selection mode
   * 4 (discontiguous) is used when the owner is multi-select, and 1 (single) otherwise, matching
   * the TreeSelectionModel constants. isMultiSelect is read only once, here.
   */
  static void configureTree(BaseTree tree, AbstractTreePanel owner)
  {
    tree.setName("objectNameTree");
    tree.setDisplayMode(1);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);

    tree.setBorder(BorderFactory.createEmptyBorder(0, 5, 8, 5));
    tree.setRowHeight(SwingLafUtils.BASE_ROW_HEIGHT + 4);

    tree.getSelectionModel().setSelectionMode(owner.isMultiSelect() ? 4 : 1);
  }

  public ObjectNameTree(AbstractTreePanel owner)
  {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    this.owner = owner;
    configureTree(this, owner);

    setCellRenderer(new ObjectNameTreeCellRenderer());
  }

  @Override
  public void refresh()
  {
    // The placeholder root is replaced by createRoot, which receives this same model. The new
    // model loses the previous expansion and selection.
    DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode());
    model.setRoot(owner.createRoot(model));
    setModel(model);
  }

  @Override
  public JTree getJTree()
  {
    return this;
  }
}
