/*
 * Adds a trace-count suffix to the count text from CountSizeRenderer, wrapped in parentheses, and
 * measures the width that a large sample count needs.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.zendeno.frontend.table.bar.CountSizeRenderer;

import javax.swing.JTable;

public class TraceCountRenderer extends CountSizeRenderer {

  @Override
  protected Object convertValue(Object value) {
    long count = ((Number)value).longValue();
    // The count 1 gets " trace" and any other count, including 0, gets " traces". The value must
    // be a Number.
    String suffix = count == 1 ? " trace" : " traces";
    return "(" + super.convertValue(value) + suffix + ")";
  }

  public int getIconSpace() {
    // Renders the sample 99999999 into a throwaway table so that getPreferredSize reports the
    // width of a wide count.
    getTableCellRendererComponent(new JTable(), Long.valueOf(99999999L), true, false, 0, 0);
    return getPreferredSize().width;
  }
}
