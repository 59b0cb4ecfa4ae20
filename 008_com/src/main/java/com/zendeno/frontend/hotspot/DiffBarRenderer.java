/*
 * Renders a signed difference as a text label plus a horizontal bar in a table cell. It also
 * exports the same values as difference and base columns, or as HTML bar images. setValueRange
 * must be called before rendering, because it fixes how the bar width splits between the negative
 * and positive sides and measures the widest label text. Each render then reads the metric stored
 * by setValue, not the cell value, and sizes the bar from the column width. It leaves difference,
 * zeroX, barStartX and barWidth in fields that the inner BarIcon and writeHtml read afterwards.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.table.ExportableRenderer;
import com.zendeno.frontend.comparison.views.data.NodeText;
import com.zendeno.frontend.comparison.views.data.ValueMetric;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.ui.settings.SortType;
import com.sylanex.ui.export.ExportableColumn;
import com.sylanex.ui.export.HtmlEscaper;
import com.sylanex.ui.widgets.CellRenderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class DiffBarRenderer extends CellRenderers.TextCellRenderer implements ExportableColumn, ExportableRenderer {
   private static final int MAX_BAR_WIDTH = 150;
   private static final int BAR_HEIGHT = 16;
   /**
    * Row height of a default JTable; the bar icon is this tall and the filled bar is centered
    * inside it.
    */
   private static final int ROW_HEIGHT = (new JTable()).getRowHeight();
   private static final int BAR_INNER_HEIGHT;
   private static final int BAR_TOP_OFFSET;
   private static final Color INCREASE_COLOR;
   private static final Color DECREASE_COLOR;
   private HotSpotTableModel owner;
   private ColumnType valueKind;
   private SortType displayMode;
   private UnitFamily formatter;
   /**
    * Signed bar length in pixels from the last render; a negative value means the bar extends left
    * from zeroX.
    */
   private int difference;
   /**
    * X position of the zero line inside the icon, equal to the pixel width reserved for negative
    * bars.
    */
   private int zeroX;
   private int barStartX;
   private BarIcon barIcon;
   private ValueMetric value;
   private long minValue;
   private long maxValue;
   private boolean rightAligned;
   private int textWidth;
   /**
    * Fraction of the bar width given to negative differences, set by setValueRange.
    */
   private float negativeRatio;
   private int barWidth;
   private TableColumn column;
   private JLabel measureLabel;
   /**
    * When non-null, this decides whether the bar is drawn in place of rightAligned; setValue
    * resets it to null.
    */
   private Boolean alignOverride;
   private boolean showDetails;

   public DiffBarRenderer(HotSpotTableModel owner, ColumnType valueKind) {
      super(2, false, true);
      this.displayMode = SortType.VALUES;
      this.formatter = null;
      this.minValue = -1L;
      this.maxValue = 1L;
      this.rightAligned = true;
      this.textWidth = 0;
      this.negativeRatio = 0.0F;
      this.showDetails = true;
      this.owner = owner;
      this.valueKind = valueKind;
      this.barIcon = new BarIcon();
      // A separate label used only to measure text widths, so measuring never changes this
      // renderer's own text.
      this.measureLabel = new DefaultTableCellRenderer();
      this.setIconTextGap(5);
      this.setHorizontalTextPosition(11);
   }

   @Override
   public void addHeader(List<String> columns, String name) {
      // Example: name "Calls" with unit "ms" gives "Calls difference (ms)" and "Calls base (ms)";
      // an empty unit adds nothing to either header.
      String unit = this.valueKind.getUnitName();
      if (unit.length() > 0) {
         unit = " (" + unit + ")";
      }

      columns.add(name + " difference" + unit);
      columns.add(name + " base" + unit);
   }

   @Override
   public void addValue(List<String> values, Object cellValue) {
      // Two values per cell, difference then base, in the same order as the two headers from
      // addHeader.
      ValueMetric metric = (ValueMetric)cellValue;
      values.add(String.valueOf(metric.getDifference()));
      values.add(String.valueOf(metric.getBase()));
   }

   @Override
   public void writeHtml(PrintWriter writer, File directory) {
      // Uses the bar geometry left by the last getTableCellRendererComponent call, rescaled so the
      // full barWidth maps to 150 pixels. Example: barStartX 51, difference 75 and barWidth 200
      // give a 38-pixel white spacer and then a 56-pixel bar. A zero difference gets the increase
      // color.
      Color barColor = this.difference >= 0 ? INCREASE_COLOR : DECREASE_COLOR;
      String barImage = HtmlEscaper.createColorImage(barColor, directory);
      String spacerImage = HtmlEscaper.createColorImage(Color.WHITE, directory);
      int spacerWidth = (int)(1.0F * (float)this.barStartX / (float)this.barWidth * 150.0F);
      int barLength = (int)(1.0F * (float)Math.abs(this.difference) / (float)this.barWidth * 150.0F);
      HtmlEscaper.writeImage(writer, spacerImage, spacerWidth, 16, true);
      HtmlEscaper.writeImage(writer, barImage, barLength, 16, true);
   }

   public void setDisplayMode(SortType displayMode) {
      this.displayMode = displayMode;
   }

   public void setFormatter(UnitFamily formatter) {
      this.formatter = formatter;
   }

   public void setShowDetails(boolean showDetails) {
      this.showDetails = showDetails;
   }

   public void setRightAligned(boolean rightAligned) {
      this.rightAligned = rightAligned;
      this.setHorizontalAlignment(rightAligned ? 2 : 4);
   }

   public void setColumn(TableColumn column) {
      this.column = column;
   }

   public void setValueRange(long minValue, long maxValue, long smallestValue, long largestValue) {
      this.minValue = minValue;
      this.maxValue = maxValue;
      long range = -minValue + maxValue;
      // share of the bar width reserved for negative differences
      if (range == 0L) {
         this.negativeRatio = 0.0F;
      } else {
         // Example: minValue -50 and maxValue 150 give range 200 and negativeRatio 0.25; equal
         // bounds would divide by zero, so that case uses 0.
         this.negativeRatio = -1.0F * (float)minValue / (float)range;
      }

      this.updateTextWidth(smallestValue, largestValue);
   }

   private void updateTextWidth(long smallestValue, long largestValue) {
      this.setIcon(null);
      // Formats the largest and smallest values the column can show and keeps the wider preferred
      // width, so barWidth leaves room for any label.
      this.measureLabel.setText(NodeText.formatValue(new ValueMetric(0L, largestValue), this.displayMode, this.valueKind, this.formatter, this.showDetails, true));
      this.textWidth = this.measureLabel.getPreferredSize().width;
      this.measureLabel.setText(NodeText.formatValue(new ValueMetric(0L, smallestValue), this.displayMode, this.valueKind, this.formatter, this.showDetails, true));
      this.textWidth = Math.max(this.textWidth, this.measureLabel.getPreferredSize().width);
   }

   public void setValueKind(ColumnType valueKind) {
      this.valueKind = valueKind;
   }

   public void setValue(ValueMetric value) {
      this.value = value;
      this.alignOverride = null;
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object cellValue, boolean selected, boolean focused, int row, int columnIndex) {
      super.getTableCellRendererComponent(table, cellValue, selected, focused, row, columnIndex);
      // Only whether cellValue is null matters here; the text and bar come from the metric passed
      // to setValue, so setValue must precede each render.
      if (cellValue != null) {
         this.setIcon(null);
         this.setText(NodeText.formatValue(this.value, this.displayMode, this.valueKind, this.formatter, this.showDetails, false));
         long sortValue = NodeText.getSortValue(this.value, this.displayMode);
         boolean showBar = this.alignOverride != null ? this.alignOverride : this.rightAligned;
         if (showBar) {
            // The owner's bar column sets the width when there is one; otherwise the column given
            // by setColumn does.
            TableColumn barColumn = this.owner != null && this.owner.getBarColumn() != null ? this.owner.getBarColumn() : this.column;
            if (this.owner != null && this.owner.isFixedWidth()) {
               this.barWidth = 1000;
            } else {
               // Example: column width 300, textWidth 80 and gap 5 leave 300 - 80 - 10 - 1 = 209
               // pixels.
               this.barWidth = barColumn.getWidth() - this.textWidth - 2 * this.getIconTextGap() - 1;
            }

            // With barWidth 200 and negativeRatio 0.25, positiveWidth is 150 and negativeWidth is
            // 50. A sortValue of 75 with maxValue 150 gives difference 75. A sortValue of -25 with
            // minValue -50 gives -25, because the negative minValue keeps the sign.
            int positiveWidth = (int)((float)this.barWidth * (1.0F - this.negativeRatio));
            int negativeWidth = this.barWidth - positiveWidth;
            if (sortValue > 0L) {
               this.difference = (int)(1.0F * (float)sortValue / (float)this.maxValue * (float)positiveWidth);
            } else {
               this.difference = (int)(-1.0F * (float)sortValue / (float)this.minValue * (float)negativeWidth);
            }

            this.zeroX = negativeWidth;
            // Positive bars start one pixel right of the zero line; negative bars start difference
            // pixels left of it and end at it. Example: zeroX 50 and difference -25 give barStartX
            // 25.
            this.barStartX = this.difference > 0 ? this.zeroX + 1 : this.zeroX + this.difference;
            this.setIcon(this.barIcon);
         }
      }

      return this;
   }

   public void setAlignOverride(Boolean alignOverride) {
      this.alignOverride = alignOverride;
   }

   static {
      BAR_INNER_HEIGHT = ROW_HEIGHT - 5;
      // With a row height of 16, the bar is 11 pixels tall and starts 3 pixels down (the ceiling
      // of 2.5).
      BAR_TOP_OFFSET = (int)Math.ceil((double)(0.5F * (float)(ROW_HEIGHT - BAR_INNER_HEIGHT)));
      INCREASE_COLOR = new Color(128, 0, 0);
      DECREASE_COLOR = new Color(0, 128, 0);
   }

   /**
    * Paints from the renderer's current fields, so it shows the geometry of the most recent render
    * call.
    */
   private class BarIcon implements Icon {
      @Override
      public int getIconWidth() {
         // Wide enough for the zero line plus a positive bar; a negative bar lies within the first
         // zeroX pixels.
         return DiffBarRenderer.this.zeroX + 1 + Math.max(0, DiffBarRenderer.this.difference);
      }

      @Override
      public int getIconHeight() {
         return DiffBarRenderer.ROW_HEIGHT;
      }

      @Override
      public void paintIcon(Component component, Graphics graphics, int x, int y) {
         Graphics2D g2 = (Graphics2D)graphics;
         g2.setColor(DiffBarRenderer.this.difference >= 0 ? DiffBarRenderer.INCREASE_COLOR : DiffBarRenderer.DECREASE_COLOR);
         g2.fillRect(x + DiffBarRenderer.this.barStartX, y + DiffBarRenderer.BAR_TOP_OFFSET, Math.abs(DiffBarRenderer.this.difference), DiffBarRenderer.BAR_INNER_HEIGHT);
         g2.setColor(Color.DARK_GRAY);
         // The zero line spans the full row height and is drawn over the bar.
         g2.drawLine(x + DiffBarRenderer.this.zeroX, y, x + DiffBarRenderer.this.zeroX, y + this.getIconHeight());
      }
   }
}
