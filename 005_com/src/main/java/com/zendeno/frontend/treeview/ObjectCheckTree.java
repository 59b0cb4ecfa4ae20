/*
 * Checkbox tree that TreeSelectionPanel builds when usesCheckTree is true. It reuses ObjectTree's
 * configuration and then renames itself. refresh installs a new CheckTreeModel whose root comes
 * from the owner's createRootNode.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.tree.CheckTreeModel;
import com.welneria.framework.gui.tree.ToggleTree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ObjectCheckTree extends ToggleTree implements TreeHost {

  public static final String TREE_NAME = "objectNameCheckTree";
  private final TreeSelectionPanel owner;

  public ObjectCheckTree(TreeSelectionPanel owner) {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    this.owner = owner;
    ObjectTree.configureTree(this, owner);
    // The name must be set after configureTree, which names the tree objectNameTree.
    setName(TREE_NAME);
  }

  @Override
  public void refresh() {
    CheckTreeModel model = new CheckTreeModel(null, null);
    model.setTree(this);
    // The root is requested from the owner on every refresh, so the tree always reflects the
    // owner's current search model.
    model.setRoot(owner.createRootNode(model));
    setModel(model);
  }

  @Override
  public JTree asTree() {
    return this;
  }
}
