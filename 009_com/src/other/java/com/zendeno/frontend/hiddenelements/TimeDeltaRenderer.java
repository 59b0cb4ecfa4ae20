/*
 * Right-aligned, bold renderer that shows a time value as a duration prefixed with "+ ", measured
 * from a reference time that the table supplies for the row.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.TableCellRenderers;
import com.zendeno.frontend.stacktrace.DurationFormatter;
import com.zendeno.frontend.statistics.MeasureKind;
import com.zendeno.config.option.TimeScale;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TimeDeltaRenderer extends TableCellRenderers.AlignedRenderer {

   private static final EmptyBorder RIGHT_PADDING_BORDER = new EmptyBorder(0, 0, 0, 3);

   private Font boldFont;
   private CallTreeTable view;

   public TimeDeltaRenderer(CallTreeTable view) {
      super(SwingConstants.RIGHT, false, true);
      this.view = view;

      boldFont = getFont().deriveFont(Font.BOLD);
      setHorizontalTextPosition(SwingConstants.LEFT);
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      long relativeTime = view.getRelativeTime(row);
      // The cell value must be a Long. For example, a value of 1500 with a relative time of 1000
      // renders a difference of 500 in mixed units.
      long delta = (Long) value - relativeTime;

      StringBuilder builder = new StringBuilder("+ ");
      DurationFormatter.appendDuration(builder, delta, MeasureKind.TIME, TimeScale.MIXED_UNITS);
      super.getTableCellRendererComponent(table, builder, isSelected, hasFocus, row, column);

      // Font and border are set after the base call so they replace whatever the base renderer
      // applied.
      setFont(boldFont);
      setBorder(RIGHT_PADDING_BORDER);
      return this;
   }

   public int measureWidth() {
      setFont(boldFont);
      // Measures a wide sample in the bold font so the column fits the longest expected text.
      setText("+ 9999 s 999 ms 999 ms");
      return getPreferredSize().width;
   }
}
