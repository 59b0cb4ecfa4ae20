/*
 * Handle node that differs only in its icon: reading column 0 puts the class call icon on the
 * shared name renderer in place of the package icon.
 */
package com.zendeno.frontend.treenodes;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.E.A.treeview.NodeIcons;

import javax.swing.Icon;

public class IconVariantHandleNode extends HandleTreeNode
{

  public IconVariantHandleNode(ClassHeapStats handle, SortableTableModel rootModel)
  {
    super(handle, rootModel);
  }

  @Override
  protected Icon getIcon()
  {
    return NodeIcons.CALL_CLASS;
  }
}
