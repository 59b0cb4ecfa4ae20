/*
 * Table cell renderer that shows an integer count as right-aligned styled text.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import javax.swing.JTable;

public class CountCellRenderer extends SearchCellRenderer {
   private BaseViewPanel format;
   public CountCellRenderer(BaseViewPanel format) {
      this.format = format;
      // 4 is SwingConstants.RIGHT.
      this.setHorizontalAlignment(4);
   }

   @Override
   protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
      // A null cell shows nothing, and a non-null value must be an Integer to survive the cast.
      StyledLabelBuilder.setStyledText(this, value != null ? this.formatCount((Integer)value) : "");
   }

   private String formatCount(int count) {
      // Zero is shown as a grey "n/a" instead of a number; any other count is written by the
      // BaseViewPanel's formatTime into a fresh builder.
      if (count == 0) {
         return "{n/a:f:(128,128,128)}";
      } else {
         StringBuilder builder = new StringBuilder();
         this.format.formatTime(count, builder);
         return builder.toString();
      }
   }
}
