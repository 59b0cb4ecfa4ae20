/*
 * Wraps a formatted count as "(N trace)" or "(N traces)" and measures the width needed for a large
 * count.
 */
package com.zendeno.frontend.calltrace.table;

import com.zendeno.frontend.views.common.renderers.CountCellRenderer;

import javax.swing.JTable;

public class TraceCountRenderer extends CountCellRenderer {
   @Override
   protected Object formatValue(Object value) {
      // Singular only for exactly 1; the value must be a Number.
      return "(" + super.formatValue(value) + (((Number)value).longValue() == 1L ? " trace" : " traces") + ")";
   }

   public int measureWidth() {
      // renders a large sample count to measure the required width
      JTable table = new JTable();
      this.getTableCellRendererComponent(table, 99999999L, true, false, 0, 0);
      return this.getPreferredSize().width;
   }
}
