/*
 * Quick-search tree for ObjectNode items, owned by a TreeSelectionPanel. configureTree holds the
 * settings it shares with ObjectCheckTree. refresh replaces the whole model with one rooted at the
 * owner's createRootNode.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchJTree;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class ObjectTree extends QuickSearchJTree implements TreeHost {

  public static final String TREE_NAME = "objectNameTree";
  private final TreeSelectionPanel owner;

  /**
   * Sets the tree's name, search mode, a hidden root with handles, padding, a row height four
   * pixels above the library default, and the selection mode. The owner's allowsMultiSelect is
   * read only here, giving discontiguous selection when true and single selection when false.
   */
  static void configureTree(QuickSearchJTree tree, TreeSelectionPanel owner) {
    tree.setName(TREE_NAME);
    tree.setSearchMode(1);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setBorder(BorderFactory.createEmptyBorder(0, 5, 8, 5));
    tree.setRowHeight(TreeUtils.rowHeight + 4);
    tree.getSelectionModel()
        .setSelectionMode(owner.allowsMultiSelect() ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
            : TreeSelectionModel.SINGLE_TREE_SELECTION);
  }

  public ObjectTree(TreeSelectionPanel owner) {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    this.owner = owner;
    configureTree(this, owner);
    setCellRenderer(new ObjectTreeCellRenderer());
  }

  @Override
  public void refresh() {
    // The placeholder root is replaced straight away by the owner's root. Installing a new model
    // on a JTree discards the previous expansion state.
    DefaultTreeModel model = new DefaultTreeModel(
        new DefaultMutableTreeNode());
    model.setRoot(owner.createRootNode(model));
    setModel(model);
  }

  @Override
  public JTree asTree() {
    return this;
  }
}
