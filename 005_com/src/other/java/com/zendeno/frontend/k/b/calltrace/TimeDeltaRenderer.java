/*
 * Draws a time column as "+ " followed by the cell's timestamp minus the base time that
 * CallTraceTable gives for that row. The difference is formatted as a time value in mixed units.
 * Cells are right-aligned, use a bold font and have 3 pixels of right padding. getIconSpace
 * measures a wide sample string in the same font so the column can be sized.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.display.units.TimeScale;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TimeDeltaRenderer extends TableUtils.LabelCellRenderer {
  /**
   * Adds 3 pixels of padding on the right only.
   */
  private static final EmptyBorder EMPTY_BORDER = new EmptyBorder(0, 0, 0, 3);

  private Font boldFont;
  private CallTraceTable view;

  public TimeDeltaRenderer(CallTraceTable view) {
    super(SwingConstants.RIGHT, false, true);
    this.view = view;
    // The bold font is derived once from the label's initial font and reused for every cell.
    boldFont = getFont().deriveFont(Font.BOLD);
    setHorizontalTextPosition(SwingConstants.LEFT);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // time shown relative to the base time of the row
    long baseTime = view.getBaseTime(row);
    Long value2 = (Long)value;
    // The value must be a non-null Long. For example, a value of 1500 with a base time of 1000
    // gives a delta of 500, which is formatted after "+ ".
    long delta = value2.longValue() - baseTime;
    StringBuilder builder = new StringBuilder();
    builder.append("+ ");
    ValueFormatter.appendValue(builder, delta, StatisticsUnit.TIME, TimeScale.MIXED_UNITS);
    super.getTableCellRendererComponent(table, builder, isSelected, hasFocus, row, column);

    // Font and border are set after the super call so that they apply to the label it returns.
    setFont(boldFont);
    setBorder(EMPTY_BORDER);
    return this;
  }

  public int getIconSpace() {
    // Sets the bold font first so that the sample is measured the way cells are drawn.
    setFont(boldFont);
    setText("+ 9999 s 999 ms 999 ms");
    return getPreferredSize().width;
  }

}
