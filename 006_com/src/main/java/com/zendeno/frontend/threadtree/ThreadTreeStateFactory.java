/*
 * Tree panel for thread time views; its only change from the base panel is using
 * ThreadTreeColumnSetup as its popup menu.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.tree.view.TreeViewPopupMenu;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import javax.swing.JTree;

public class ThreadTreeStateFactory extends TreeViewPanel
{
  public ThreadTreeStateFactory(ThreadTimeView view, JTree tree)
  {
    super(view, tree);
  }


  @Override
  protected TreeViewPopupMenu createPopupMenu()
  {
    return new ThreadTreeColumnSetup(this);
  }
}
