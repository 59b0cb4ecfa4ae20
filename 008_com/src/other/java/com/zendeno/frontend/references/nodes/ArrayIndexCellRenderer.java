/*
 * Right-aligned table cell renderer that turns an Integer cell value into styled text. A null
 * value gives an empty cell, zero gives a grey "n/a", and any other number is formatted by the
 * selection panel's appendDuration.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.table.TableCellRendererBase;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ArrayIndexCellRenderer extends TableCellRendererBase
{
  public ArrayIndexCellRenderer(AbstractSelectionPanel model)
  {
    formatter = model;
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                      int row, int col)
  {
    // A non-null value must be an Integer, or the cast throws ClassCastException.
    String element = value != null ? formatIndex((Integer) value) : "";
    StyledLabelBuilder.setStyledText(this, element);
  }
  
  private String formatIndex(int index)
  {
    // Zero is shown as a grey "n/a" using the styled-label markup {text:f:(r,g,b)} and is never
    // passed to the formatter. For example, 5 goes to appendDuration, but 0 does not.
    if (index == 0)
      return "{n/a:f:(128,128,128)}";
    else
    {
      StringBuilder txt = new StringBuilder();
      formatter.appendDuration(index, txt);
      return txt.toString();
    }
  }
  
  private AbstractSelectionPanel formatter;
}
