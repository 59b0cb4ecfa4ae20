/*
 * Row model for one ClassData in a ClassStatsView table. It puts its icon on the shared styled
 * renderer before each styled cell is read. Equality and hashing follow the wrapped ClassData and
 * the exact node class.
 */
package com.zendeno.frontend.ui.tree.icon;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.table.bar.BarValueModel;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.table.bar.column.AbstractStyledColumn;

import javax.swing.Icon;
import javax.swing.JLabel;

public class IconTreeNode extends BarValueModel
{
  public IconTreeNode(ClassData rowValue, ClassStatsView view)
  {
    super(rowValue, view);
  }

  public ClassData getValue2()
  {
    return (ClassData) super.getRowValue();
  }

  /**
   * The styled column's renderer is shared by all rows, so the icon is set again for each row
   * before the cell is drawn.
   */
  @Override
  public Object getCellOverride(ColumnBase column)
  {
    if (column instanceof AbstractStyledColumn)
    {
      ((JLabel) ((ClassStatsView) getView()).getCellRenderer()).setIcon(getDefaultIcon());
    }
    return super.getCellOverride(column);
  }

  /**
   * Package icon by default; PrimaryIconNode returns the class icon.
   */
  protected Icon getDefaultIcon()
  {
    return NodeIcons.packageIcon;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Two nodes are equal only if they have the same runtime class, so an IconTreeNode never
    // equals a PrimaryIconNode for the same data.
    if ((obj == null) || (obj.getClass() != getClass()))
    {
      return false;
    }
    return getValue2().equals(((IconTreeNode) obj).getValue2());
  }

  /**
   * Matches equals by hashing the same ClassData.
   */
  @Override
  public int hashCode()
  {
    return getValue2().hashCode();
  }

  @Override
  public Object getRowValue()
  {
    return getValue2();
  }
}
