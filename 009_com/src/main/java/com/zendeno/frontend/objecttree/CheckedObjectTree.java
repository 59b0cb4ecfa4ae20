/*
 * Check-box variant of the object tree. It shares its setup with ObjectNameTree and gets its
 * models from the owning panel.
 */
package com.zendeno.frontend.objecttree;

import com.welneria.framework.gui.checktree.CheckTree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CheckedObjectTree extends CheckTree
  implements RefreshableTree
{
  public static final String checkTreeName = "objectNameCheckTree";
  private final AbstractTreePanel owner;

  public CheckedObjectTree(AbstractTreePanel owner)
  {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    this.owner = owner;
    ObjectNameTree.configureTree(this, owner);
    setName("objectNameCheckTree");
  }

  @Override
  public void refresh()
  {
    // The owner's factory supplies a CheckTreeModel that is wired to selection handling. The root
    // is set before the model is installed. Expansion and selection are not kept.
    DefaultTreeModel model = owner.createTreeModel();
    model.setRoot(owner.createRoot(model));
    setModel(model);
  }

  @Override
  public JTree getJTree()
  {
    return this;
  }
}
