/*
 * Right-aligned cell renderer for ShallowSizeColumn that, while the column's humanReadable flag is
 * set, turns the Long cell value into formatted size text before normal styled-label handling.
 */
package com.zendeno.frontend.i.c.b.b.columns;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;

import javax.swing.JTable;
import javax.swing.SwingConstants;

class ShallowSizeRenderer extends StyledCellRenderer
{
  final ShallowSizeColumn column;

  ShallowSizeRenderer(ShallowSizeColumn column)
  {
    super(SwingConstants.RIGHT, false, true);
    this.column = column;
  }

  @Override
  protected void customizeStyledLabel(JTable jTable, Object o, boolean b1, boolean b2, int i, int i1)
  {
    // The flag is read on each call, so setHumanReadable applies from the next render; a value
    // that is not a Long makes the cast throw.
    if (column.humanReadable) {
      StringBuilder sb = new StringBuilder();
      ValueFormatter.appendValue(sb, ((Long) o).longValue(), CallTree.SIZE, MemoryUnit.AUTOMATIC);
      o = sb.toString();
    }

    super.customizeStyledLabel(jTable, o, b1, b2, i, i1);
  }
}
