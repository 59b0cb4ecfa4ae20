/*
 * Table cell renderer that draws a value as text next to a horizontal bar whose length is
 * proportional to the value's share of a column total, with an optional sub-segment in another
 * color for a partial amount; it also exports the bar as HTML and the column as text. The shared
 * BarCounts object holds the total, partial and overhead that renderCell, BarIcon and writeHtml
 * read, rather than the cell value, so it must hold the current row's numbers when a cell is
 * drawn. setTotal and setShowSecondary measure the widest label into textWidth, which renderCell
 * subtracts from the column width to get the space left for the bar. For rows of a nested
 * SingleColumnTable, the renderer of the table that owns the node draws the cell in the selected
 * colors.
 */
package com.zendeno.frontend.tables;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;
import com.app.ui.TableRenderers;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.detail.MetricFormatter;
import com.zendeno.frontend.view.detail.table.ColumnSummary;
import com.zendeno.frontend.table.SingleColumnTable;
import com.zendeno.frontend.view.detail.table.TableNode;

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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

public class SizeBarCellRenderer extends TableRenderers.StyledCellRenderer implements HtmlWritable, ColumnSummary {
   private static final int BAR_WIDTH = 150;
   private static final int BAR_HEIGHT = 16;
   private static final Color NORMAL_FILL_COLOR = new Color(128, 0, 0);
   private static final Color SELECTED_FILL_COLOR;
   private static final Color NORMAL_TEXT_COLOR;
   private static final Color SELECTED_TEXT_COLOR;
   /**
    * Pixel height of the on-screen bar, set by the constructor; the HTML export uses a fixed
    * height of 16 instead.
    */
   private int barHeight;
   private BarIcon barIcon;
   /**
    * Denominator for bar lengths; it starts at 1 rather than 0, so bars can be sized before
    * setTotal is called.
    */
   private long total;
   private BarCounts counts;
   private MeasureUnit unit;
   private boolean rightAligned;
   /**
    * Bar length in pixels worked out by renderCell and read by BarIcon at paint time.
    */
   private int barWidth;
   private Color fillColor;
   private Color textColor;
   /**
    * Pixel width of the formatted column-total label, kept free in the row so the bar does not run
    * over the text.
    */
   private int textWidth;
   /**
    * Base for the percentage text; while it is 0, updateLabel does nothing.
    */
   private long grandTotal;
   private boolean showPercent;
   private boolean showSecondary;
   private TableColumn column;
   private BaseStatsTable owner;
   /**
    * Label that is never shown; it exists only to measure the preferred width of text.
    */
   private JLabel label;
   private Unit dataSource;

   public SizeBarCellRenderer(BaseStatsTable owner, int barHeight, MeasureUnit unit) {
      super(2, false, true);
      this.total = 1L;
      this.rightAligned = true;
      this.textWidth = 0;
      this.grandTotal = 0L;
      this.showPercent = true;
      this.showSecondary = false;
      this.owner = owner;
      this.barHeight = barHeight;
      this.unit = unit;
      this.barIcon = this.new BarIcon();
      this.counts = this.new BarCounts();
      this.label = new DefaultTableCellRenderer();
      this.setIconTextGap(5);
      // 11 is SwingConstants.TRAILING, so the text follows the bar icon after a gap of 5 pixels.
      this.setHorizontalTextPosition(11);
   }

   /**
    * Adds the unit to the header text, so "Size" with SIZE becomes "Size (bytes)"; COUNT's empty
    * unit leaves the name as it is.
    */
   public void addUnitLabel(List<String> columns, String name) {
      String unitName = this.unit.getUnit();
      if(unitName.length() > 0) {
         StringBuilder builder = new StringBuilder();
         builder.append(name).append(" (").append(unitName).append(")");
         name = builder.toString();
      }

      columns.add(name);
   }

   /**
    * A BarCounts value is exported as its total number; any other value is exported through
    * toString.
    */
   public void addValue(List<String> values, Object value) {
      String text;
      if(value instanceof SizeBarCellRenderer.BarCounts) {
         text = String.valueOf(((SizeBarCellRenderer.BarCounts)value).getTotal());
      } else if(value instanceof Integer) {
         text = value.toString();
      } else {
         text = value.toString();
      }

      values.add(text);
   }

   /**
    * Draws the bar at a fixed 150 by 16 pixels; it returns early until a first render has set
    * fillColor.
    */
   public void writeHtml(PrintWriter writer, File directory) {
      if(this.fillColor == null) {
         return;
      }

      String fillImg = HtmlUtils.createPixelImage(this.fillColor, directory);
      long total = this.counts.getTotal();
      // For example, with total 400 and counts of total 100 and partial 20: partialWidth is
      // round(7.5) = 8 and totalWidth is round(37.5) = 38, so the partial image is 8 pixels and
      // the fill is 30.
      int partialWidth = Math.round((float)150 * this.counts.getPartial() / (float)this.total);
      int totalWidth = Math.round((float)150 * (float)total / (float)this.total);
      int fillWidth = totalWidth - partialWidth;
      if(partialWidth > 0) {
         String partialImg = HtmlUtils.createPixelImage(this.getTextColor(), directory);
         HtmlUtils.printImage(writer, partialImg, partialWidth, 16, false);
      }

      HtmlUtils.printImage(writer, fillImg, fillWidth, 16, true);
   }

   public void setDataSource(Unit dataSource) {
      this.dataSource = dataSource;
   }

   public void setShowPercent(boolean showPercent) {
      this.showPercent = showPercent;
   }

   public void setRightAligned(boolean rightAligned) {
      this.rightAligned = rightAligned;
      // 2 is SwingConstants.LEFT and 4 is RIGHT, so true places the bar at the left edge with the
      // text after it.
      this.setHorizontalAlignment(rightAligned?2:4);
   }

   public boolean isShowSecondary() {
      return this.showSecondary;
   }

   public void setShowSecondary(boolean showSecondary) {
      this.showSecondary = showSecondary;
      this.updateLabel();
   }

   public void setColumn(TableColumn column) {
      this.column = column;
   }

   /**
    * The total's label can be wider or narrower than before, so updateLabel measures it again.
    */
   public void setTotal(long total) {
      this.total = total;
      this.updateLabel();
   }

   /**
    * Formats the column total, with itself as the secondary value, and stores its width in
    * textWidth. grandTotal must be set before setTotal or setShowSecondary, because it is the
    * divisor for the percentage and a zero value skips the measurement.
    */
   public void updateLabel() {
      if(this.grandTotal == 0L) {
         return;
      }

      this.setIcon((Icon)null);
      this.label.setText(this.formatValue(this.total, this.total));
      this.textWidth = this.label.getPreferredSize().width;
   }

   public void setGrandTotal(long grandTotal) {
      this.grandTotal = grandTotal;
   }

   public void setUnit(MeasureUnit unit) {
      this.unit = unit;
   }

   public MeasureUnit getUnitType() {
      return this.unit;
   }

   public long getTotal() {
      return this.total;
   }

   public long getGrandTotal() {
      return this.grandTotal;
   }

   public SizeBarCellRenderer.BarCounts getCounts() {
      return this.counts;
   }

   public Color getFillColor() {
      return this.fillColor;
   }

   public Color getTextColor() {
      return this.textColor;
   }

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
      // rows of nested tables are drawn by the renderer of the table that owns the node
      if(table instanceof SingleColumnTable) {
         TreePath path = ((SingleColumnTable)table).getPathForRow(row);
         BaseStatsTable nodeTable;
         if(path != null) {
            nodeTable = (BaseStatsTable)((TableNode)path.getLastPathComponent()).getOwner();
            TableCellRenderer cellRenderer = nodeTable.getCellRenderer(columnIndex);
            // The check against this stops self-recursion; in that case the cell falls through to
            // this renderer's own drawing.
            if(cellRenderer != this && cellRenderer instanceof SizeBarCellRenderer) {
               SizeBarCellRenderer renderer = (SizeBarCellRenderer)cellRenderer;
               // The delegate is given this renderer's column, or the owner's size column, so it
               // sizes its bar to the column actually on screen.
               renderer.setColumn(this.column != null?this.column:this.owner.getSizeColumn());
               return renderer.renderCell(table, value, isSelected, hasFocus, row, columnIndex, true);
            }
         }
      }

      return this.renderCell(table, value, isSelected, hasFocus, row, columnIndex, false);
   }

   private Component renderCell(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex, boolean delegated) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, columnIndex);
      // With a null value the cell keeps the parent's rendering and gets no bar and no new text.
      if(value == null) {
         return this;
      }

      this.setIcon((Icon)null);
      long totalValue = this.counts.getTotal();
      // The text comes from the counts, with the total as the main value and the overhead as the
      // secondary value shown in brackets.
      this.setText(this.formatValue(totalValue, this.counts.overhead));
      if(this.rightAligned) {
         // Uses the owner's size column when there is one, otherwise the column given through
         // setColumn.
         TableColumn widthColumn = this.owner != null && this.owner.getSizeColumn() != null?this.owner.getSizeColumn():this.column;
         int barSpace = widthColumn.getWidth() - this.textWidth - 2 * this.getIconTextGap();
         // For example, a 300-pixel column with textWidth 80 and a 5-pixel gap leaves 300 - 80 -
         // 10 = 210 pixels; a count of 50 out of a total of 200 then gives a bar of int(0.25 *
         // 210) = 52 pixels.
         this.barWidth = (int)(1.0F * (float)totalValue / (float)this.total * (float)barSpace);
         // Cells drawn for a nested table's node use the brighter selected colors; all others use
         // the normal colors.
         if(delegated) {
            this.fillColor = SELECTED_FILL_COLOR;
            this.textColor = SELECTED_TEXT_COLOR;
         } else {
            this.fillColor = NORMAL_FILL_COLOR;
            this.textColor = NORMAL_TEXT_COLOR;
         }

         // BarIcon reads barWidth and the colors at paint time, so the values set above take
         // effect.
         this.setIcon(this.barIcon);
      } else {
         this.setIcon((Icon)null);
      }

      return this;
   }

   /**
    * Builds for example "V [S]" when secondary values are shown, then adds the percentage for
    * every unit except COUNT.
    */
   private String formatValue(long value, long secondaryValue) {
      StringBuffer buffer = new StringBuffer();
      MetricFormatter.appendValue(buffer, value, this.unit, this.dataSource);
      if(this.showSecondary) {
         buffer.append(" [");
         MetricFormatter.appendValue(buffer, secondaryValue, this.unit, this.dataSource);
         buffer.append(']');
      }

      if(this.unit != MeasureUnit.COUNT) {
         this.appendPercent(buffer, value);
      }

      return buffer.toString();
   }

   private void appendPercent(StringBuffer buffer, long value) {
      if(this.showPercent) {
         buffer.append(" (");
         // Integer percent that truncates, so 1999 out of 4000 shows as 49 %.
         buffer.append(100L * value / this.grandTotal);
         buffer.append(" %)");
      }
   }

   static {
      SELECTED_FILL_COLOR = new Color(255, 51, 0);
      NORMAL_TEXT_COLOR = new Color(0, 128, 0);
      SELECTED_TEXT_COLOR = new Color(51, 255, 0);
   }

   /**
    * Mutable holder for the numbers of the cell being drawn; toString gives the total, the same
    * number that addValue exports.
    */
   public class BarCounts {
      private long total = 0L;
      private long partial = 0L;
      private long overhead = 0L;

      private BarCounts() {
      }

      public long getTotal() {
         return this.total;
      }

      public void setTotal(long total) {
         this.total = total;
      }

      public long getPartial() {
         return this.partial;
      }

      public void setPartial(long partial) {
         this.partial = partial;
      }

      public long getOverhead() {
         return this.overhead;
      }

      public void setOverhead(long overhead) {
         this.overhead = overhead;
      }

      public String toString() {
         return String.valueOf(this.total);
      }
   }

   /**
    * The icon has no state of its own: its size and colors come from the outer renderer's fields
    * at paint time.
    */
   private class BarIcon implements Icon {
      private BarIcon() {
      }

      public int getIconWidth() {
         return SizeBarCellRenderer.this.barWidth;
      }

      public int getIconHeight() {
         return SizeBarCellRenderer.this.barHeight;
      }

      public void paintIcon(Component component, Graphics graphics, int x, int y) {
         Graphics2D g2 = (Graphics2D)graphics;
         g2.setColor(SizeBarCellRenderer.this.fillColor);
         g2.fillRect(x, y, this.getIconWidth(), this.getIconHeight());
         long partial = SizeBarCellRenderer.this.counts.getPartial();
         long total = SizeBarCellRenderer.this.counts.getTotal();
         if(partial > 0L) {
            // The partial share of the bar, capped at barWidth; for example partial 30 out of 120
            // on an 80-pixel bar paints the leftmost 20 pixels in textColor.
            int partialWidth = Math.min(SizeBarCellRenderer.this.barWidth, (int)(1.0F * (float)partial / (float)total * (float)SizeBarCellRenderer.this.barWidth));
            if(partialWidth > 0) {
               g2.setColor(SizeBarCellRenderer.this.textColor);
               g2.fillRect(x, y, partialWidth, this.getIconHeight());
            }
         }

      }
   }
}
