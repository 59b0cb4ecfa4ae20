/*
 * Shows a row's time value as a bold offset from the reference time that the owning table gives
 * for that row, written as "+ " followed by the formatted time, and measures how wide a long
 * offset text is in that font.
 */
package com.zendeno.frontend.calltrace.table;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TableSupport;
import com.zendeno.shared.settings.display.ColumnWidthMode;
import com.zendeno.frontend.export.NumberFormatter;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.border.Border;

public class DurationRenderer extends TableSupport.StyledCellRenderer {
   private static final Border cellBorder = GuiUtils.createEmptyBorder(0, 0, 0, 3);
   private Font boldFont;
   private CallTraceTable view;

   public DurationRenderer(CallTraceTable view) {
      super(4, false, true);
      this.view = view;
      // Style 1 is Font.BOLD; prepareLabel and getIconSpace reuse this derived font.
      this.boldFont = this.getFont().deriveFont(1);
      this.setHorizontalTextPosition(2);
   }

   @Override
   protected void customizeStyledLabel(JTable t, Object v, boolean sel, boolean focus, int row, int column) {
      // shown as an offset from the row's reference time
      long baseValue = this.view.getReferenceTime(row);
      // Example: value 1500 with reference 1000 gives 500; a value below the reference gives a
      // negative offset, and the cell value must be a non-null Long or unboxing throws.
      long duration = (Long)v - baseValue;
      StringBuilder buf = new StringBuilder("+ ");
      NumberFormatter.appendValue(buf, duration, StatisticsUnit.TIME, ColumnWidthMode.MIXED_UNITS);
      super.customizeStyledLabel(t, buf, sel, focus, row, column);
      // Set after the superclass call so this padding is the border the label keeps.
      this.setBorder(cellBorder);
   }

   @Override
   protected void prepareLabel(JTable t, Object value, boolean sel, boolean focus, int row, int column) {
      super.prepareLabel(t, value, sel, focus, row, column);
      this.setFont(this.boldFont);
   }

   public int getIconSpace() {
      this.setFont(this.boldFont);
      this.setText("+ 9999 s 999 ms 999 ms");
      return this.getPreferredSize().width;
   }
}
