/*
 * Right-aligned table cell renderer that formats a Long size value with SizeFormatter, using an
 * automatic memory unit, and passes the resulting text to the base label renderer.
 */
package com.zendeno.frontend.probeviews;

import com.zendeno.frontend.window.components.SizeFormatter;
import com.zendeno.frontend.window.components.format.FormatKind;
import com.zendeno.chart.options.MemoryUnit;
import com.sylanex.core.widgets.LabelRenderer;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class SizeRenderer extends LabelRenderer.Base {

  /* ----------------------------------------------------------------------- */

  public SizeRenderer() {
    // SwingConstants.RIGHT right-aligns the text in the cell.
    super(SwingConstants.RIGHT, false, true);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    StringBuilder builder = new StringBuilder();
    // The cell value must be a Long, as ThroughputColumn supplies; any other type throws
    // ClassCastException.
    SizeFormatter.append(builder, (Long) value, FormatKind.SIZE, MemoryUnit.AUTOMATIC);
    // The formatted string, not the raw number, is handed to the base for display.
    super.customizeStyledLabel(table, builder.toString(), isSelected, hasFocus, row, column);
  }

  /* ----------------------------------------------------------------------- */
}
