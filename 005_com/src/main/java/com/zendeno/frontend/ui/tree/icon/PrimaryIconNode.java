/*
 * Tree row model for a class node; it differs from IconTreeNode only in drawing the class icon in
 * the styled column instead of the package icon.
 */
package com.zendeno.frontend.ui.tree.icon;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.table.bar.ClassStatsView;

import javax.swing.Icon;

public class PrimaryIconNode extends IconTreeNode
{
  public PrimaryIconNode(ClassData rowValue, ClassStatsView view)
  {
    super(rowValue, view);
  }

  @Override
  protected Icon getDefaultIcon()
  {
    return NodeIcons.classIcon;
  }
}
