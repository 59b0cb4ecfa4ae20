/*
 * A hover tree that takes part in quick search. While search is active, getConditionForKeyStroke
 * answers -1 for every key stroke. getLabel reads a path's display text through
 * SearchMatcher.getNodeText.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.hover.HoverTree;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class QuickSearchTree
  extends HoverTree
  implements SearchActiveListener
{
  private boolean keyBindingsDisabled = false;
  
  public QuickSearchTree(TreeModel tm)
  {
    super(tm);
    setThreshold(1);
  }
  
  @Override
  public int getConditionForKeyStroke(KeyStroke stroke)
  {
    if (this.keyBindingsDisabled) {
      return -1;
    }
    return super.getConditionForKeyStroke(stroke);
  }
  
  @Override
  public void setSearchActive(boolean b)
  {
    this.keyBindingsDisabled = b;
  }

  public String getLabel(TreePath path) {
    // The last path component must be a DefaultMutableTreeNode, or this cast fails.
    return SearchMatcher.getNodeText((DefaultMutableTreeNode)path.getLastPathComponent(), getCellRenderer(), this);
  }
}
