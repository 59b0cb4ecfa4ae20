/*
 * Table row node wrapping a ClassHeapStats value and drawn with a size bar; its equality and hash
 * code follow the wrapped stats. When column 0 is read, it puts its icon on the root model's
 * shared name renderer, and subclasses change that icon by overriding getIcon.
 */
package com.zendeno.frontend.treenodes;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.E.A.treeview.NodeIcons;
import com.zendeno.frontend.filter.table.MeasuredTableModel;
import com.zendeno.frontend.filter.table.SizeBarRenderer;

import javax.swing.Icon;
import javax.swing.JLabel;

public class HandleTreeNode extends SizeBarRenderer
{
  public HandleTreeNode(ClassHeapStats handle, SortableTableModel rootModel)
  {
    super(handle, rootModel);
  }

  public ClassHeapStats getHandle()
  {
    return (ClassHeapStats) super.getValue();
  }

  @Override
  public Object getOwnValue(int column)
  {
    if (column == 0)
    {
      // the shared name renderer shows this node's icon in the first column
      ((JLabel) ((MeasuredTableModel) getRootModel()).getNameRenderer()).setIcon(getIcon());
    }
    return super.getOwnValue(column);
  }

  protected Icon getIcon()
  {
    return NodeIcons.CALL_PACKAGE;
  }

  @Override
  public Object getValue()
  {
    return getHandle();
  }

  @Override
  public boolean equals(Object o)
  {
    // Comparing exact classes keeps a HandleTreeNode from equalling an IconVariantHandleNode that
    // holds equal stats.
    if (o == null || o.getClass() != getClass())
    {
      return false;
    }

    return getHandle().equals(((HandleTreeNode) o).getHandle());
  }

  @Override
  public int hashCode()
  {
    return getHandle().hashCode();
  }
}
