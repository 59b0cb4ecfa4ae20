package com.zendeno.frontend.treeview;

import javax.swing.JTree;

/**
 * A method for accessing the swing tree is exposed.
 */
public interface TreeHost {

  /**
   * Rebuilds the model from the owner's current root node.
   */
  void refresh();

  JTree asTree();
}
