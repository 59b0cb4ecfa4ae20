/*
 * Pairs a node label with a value; the second constructor takes its value from another LabelInfo,
 * so copies share the same value object.
 */
package layout.multipage;

import app.layout.NodeLabel2;

/**
 *  store userdata
 */
class ColumnCellValue implements LabelInfo
{
  private final NodeLabel2 cell;
  private final Object value;

  ColumnCellValue(NodeLabel2 cell, Object value)
  {
    this.cell = cell;
    this.value = value;
  }

  ColumnCellValue(NodeLabel2 cell, LabelInfo ci)
  {
    this(cell, ci.getLabelValue());
  }

  public Object getLabelValue()
  {
    return value;
  }
}
