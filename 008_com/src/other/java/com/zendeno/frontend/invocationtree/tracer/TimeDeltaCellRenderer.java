/*
 * Table renderer that shows each time value as a bold, right-aligned offset from the row's base
 * time, prefixed with "+ ". It also measures the widest label it expects.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.common.ui.SizeFormatter;
import com.zendeno.chart.options.TimeUnit2;
import com.sylanex.ui.widgets.CellRenderers;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class TimeDeltaCellRenderer extends CellRenderers.LabelRenderer {
  private Font boldFont;
  private TracerData dataSource;

  public TimeDeltaCellRenderer(TracerData dataSource) {
    // Right alignment comes from the constructor, while the text position is set left so text sits
    // left of any icon.
    super(SwingConstants.RIGHT, false, true);
    this.dataSource = dataSource;
    // The bold font is derived once here and reused on every render and measurement.
    boldFont = getFont().deriveFont(Font.BOLD);
    setHorizontalTextPosition(SwingConstants.LEFT);
  }

  @Override
  public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    long baseTime = dataSource.getBaseTime(row);
    // The cell value must be a Long. Example: value 1500 with base time 1000 gives delta 500,
    // shown as "+ " followed by 500 formatted as a mixed-unit time.
    long delta = (Long)value - baseTime;
    StringBuilder sb = new StringBuilder("+ ");
    SizeFormatter.appendFormatted(sb, delta, ColumnType.TIME, TimeUnit2.MIXED_UNITS);
    super.getTableCellRendererComponent(jTable, sb, isSelected, hasFocus, row, column);
    // The bold font is set after the base call, so it is the font on the returned component.
    setFont(boldFont);
    return this;
  }

  public int measureMaxWidth() {
    setFont(boldFont);
    // The width is measured on a sample string in bold, the same font used for rendering.
    setText("+ 9999 s 999 ms 999 ms");
    return getPreferredSize().width;
  }
}
