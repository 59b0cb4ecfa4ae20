/*
 * Renders a trace count in parentheses with a singular or plural word and measures the width
 * needed for large counts.
 */
package com.zendeno.frontend.invocationtree.tracer;

import com.zendeno.frontend.views.base.table.FilterCellRenderer;

import javax.swing.JTable;

public class CountCellRenderer extends FilterCellRenderer {
  @Override
  protected Object formatValue(Object value) {
    // A value whose long value is 1 gets " trace", and every other value gets " traces".
    return "(" + super.formatValue(value) + (((Number)value).longValue() == 1 ? " trace" : " traces") + ")";
  }

  public int measureMaxWidth() {
    // The width is measured by rendering 99999999 in a throwaway table.
    getTableCellRendererComponent(new JTable(), new Long(99999999), true, false, 0, 0);
    return getPreferredSize().width;
  }
}
