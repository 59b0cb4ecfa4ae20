/*
 * Renders time cells in a table and supplies the text used when table contents are written out as
 * text. Long cell values are formatted through ValueFormatter with a time scale; anything else,
 * including null, shows as an empty cell. Text output puts microseconds in the header and the raw
 * number in each value.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.TableUtils;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.menu.display.grid.GridTable;
import com.zendeno.frontend.d.b.grid.TableTextUtils;
import com.zendeno.frontend.d.b.grid.TextAppender;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;

public class TimeCellRenderer extends TableUtils.LabelCellRenderer implements TextAppender
{
  private TimeScale unit = TimeScale.AUTOMATIC;

  public TimeCellRenderer() {
    super(4, false, true);
  }

  public void setUnit(TimeScale scale) {
    unit = scale;
  }

  @Override
  public void appendHeader(List<String> list, String s) {
    list.add(s + TableTextUtils.parenthesize("microseconds"));
  }

  @Override
  public void appendValue(List<String> list, Object value) {
    // Writes the raw number without scaling, to match the microseconds header; a null value would
    // throw here.
    list.add(value.toString());
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    String text;
    if (value instanceof Long) {
      text = formatValue(((Long)value).longValue(), table);
    }
    else {
      text = "";
    }
    return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
  }

  private String formatValue(long value, JTable table) {
    StringBuilder b = new StringBuilder();
    // In a GridTable only AUTOMATIC or MIXED_UNITS are passed on and any fixed scale becomes
    // AUTOMATIC; other tables use the chosen unit as is.
    ValueFormatter.appendValue(b, value, StatisticsUnit.TIME,
        table instanceof GridTable ? getIconSpace() : unit);
    return b.toString();
  }

  private TimeScale getIconSpace() {
    switch (unit) {
      case AUTOMATIC:
      case MIXED_UNITS:
        return unit;
      default:
        return TimeScale.AUTOMATIC;
    }
  }
}
