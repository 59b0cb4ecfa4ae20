package com.zendeno.frontend.f.b.b.treecolumns;

import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;
import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.DiffFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.history.table.ValueMatcher;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This is a table cell renderer that shows cost values with a bar to indicate
 * the relative magnitude of the value.
 */
public class CostBarRenderer extends StyledCellRenderer implements Exportable, ValueMatcher {
   /**
    * The maximum pixel width for the bar.
    */
   private static final int BAR_MAX_WIDTH = 150;

   /**
    * The default height for the bar.
    */
   private static final int BAR_HEIGHT = 16;

   /**
    * The height of a row in pixels.
    */
   static final int ROW_HEIGHT = new JTable().getRowHeight();

   /**
    * The thickness of the bar in pixels.
    */
   static final int BAR_THICKNESS = ROW_HEIGHT - 5;

   /**
    * The offset of the bar from the top in pixels.
    */
   static final int BAR_Y_OFFSET = (int) Math.ceil(0.5f * (ROW_HEIGHT - BAR_THICKNESS));

   /**
    * The color for positive costs.
    */
   static final Color POSITIVE_COLOR = new Color(128, 0, 0);

   /**
    * The color for negative costs.
    */
   static final Color NEGATIVE_COLOR = new Color(0, 128, 0);

   /**
    * The cost reference model.
    */
   private CostTableModel model;

   /**
    * The unit for cost values.
    */
   private CallTree unit;

   /**
    * Render cost as values by default.
    */
   private DifferenceDisplayType costMode = DifferenceDisplayType.VALUES;

   /**
    * Don't filter the unit by default.
    */
   private UnitFamily costFilter = null;

   /**
    * The length of the bar.
    */
   int barLength;

   /**
    * The x-position of the zero line.
    */
   int zeroX;

   /**
    * The x position to start drawing the bar.
    */
   int barX;

   /**
    * The icon that renders the bar.
    */
   private BarIcon barIcon;

   /**
    * The value to format.
    */
   private DiffValue cellCost;

   /**
    * The smallest cost to show.
    */
   private long minCost = -1;

   /**
    * The biggest cost to show.
    */
   private long maxCost = 1;

   /**
    * Whether bars are shown when no override is set.
    */
   private boolean barsVisible = true;

   /**
    * Textwidth.
    */
   private int textWidth = 0;

   /**
    * Percentage of width used by the zero point.
    */
   private float zeroFraction = 0;

   /**
    * The available width.
    */
   private int availableWidth;

   /**
    * Show or hide values.
    */
   private boolean showValues = true;

   /**
    * The column used for width calculation when the table is not visible.
    */
   private TableColumn defaultColumn;

   /**
    * The label used to measure text widths.
    */
   private JLabel label;

   /**
    * Whether to show/hide bars.
    */
   private Boolean barsOverride;

   /**
    * Constructor.
    *
    * @param model
    *            the cost reference model
    * @param unit
    *            the unit to show
    */
   public CostBarRenderer(CostTableModel model, CallTree unit) {
      // The unit may be null at construction, but filterByText dereferences it, so setUnit must
      // run before export.
      super(SwingConstants.LEFT, false, true);
      this.model = model;
      this.unit = unit;
      barIcon = new BarIcon(this);
      // A separate label is used only for measuring text, so measuring does not change this
      // renderer's own text.
      label = new DefaultTableCellRenderer();

      // availableWidth subtracts this gap twice.
      setIconTextGap(5);
      setHorizontalTextPosition(SwingConstants.TRAILING);
   }

// Exportable interface
//-----------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   public void filterByText(List strings, String columnName) {
      // An empty unit name adds no suffix. Column "Time" with unit "ms" gives "Time difference
      // (ms)" and "Time base (ms)".
      String unitName = unit.getUnitName();
      if (unitName.length() > 0)
         unitName = " (" + unitName + ")";

      strings.add(columnName + " difference" + unitName);
      strings.add(columnName + " base" + unitName);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void filterByValue(List strings, Object value) {
      // The value must be a DiffValue. Difference comes before base, matching the header order in
      // filterByText.
      DiffValue cost = (DiffValue) value;
      strings.add(String.valueOf(cost.getDelta()));
      strings.add(String.valueOf(cost.getBaseValue()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void export(PrintWriter out, File dir) {
      // Uses the bar state of the last rendered cell and rescales pixels to BAR_MAX_WIDTH. With
      // availableWidth 1000, barX 250 gives 37 and a length of -400 gives 60.
      String color = HtmlUtils.createPixelImage(barLength >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR, dir);
      String zeroColor = HtmlUtils.createPixelImage(Color.WHITE, dir);

      int zeroWidth = (int) (1.0f * barX / availableWidth * BAR_MAX_WIDTH);
      int barWidth = (int) (1.0f * Math.abs(barLength) / availableWidth * BAR_MAX_WIDTH);

      HtmlUtils.printImage(out, zeroColor, zeroWidth, BAR_HEIGHT, true);
      HtmlUtils.printImage(out, color, barWidth, BAR_HEIGHT, true);
   }

// public interface
//-----------------------------------------------------------------------------

   /**
    * Sets the cost view mode.
    *
    * @param costMode
    *            the cost mode
    */
   public void setCostMode(DifferenceDisplayType costMode) {
      this.costMode = costMode;
   }

   /**
    * Sets the filter for cost units.
    *
    * @param costFilter
    *            the filter
    */
   public void setCostFilter(UnitFamily costFilter) {
      this.costFilter = costFilter;
   }

   /**
    * Shows or hides values.
    *
    * @param show
    *            <code>true</code> to show, <code>false</code> to hide
    */
   public void setShowValues(boolean show) {
      showValues = show;
   }

   /**
    * Shows or hides bars; text is left aligned with bars and right aligned
    * without them.
    *
    * @param barsVisible
    *            <code>true</code> to show bars, <code>false</code> to hide
    *            them
    */
   public void setBarsVisible(boolean barsVisible) {
      this.barsVisible = barsVisible;
      setHorizontalAlignment(barsVisible ? SwingConstants.LEFT : SwingConstants.RIGHT);
   }

   /**
    * Sets a column to be used for width calculation when the table is not
    * visible.
    *
    * @param column
    *            the column
    */
   public void setDefaultColumn(TableColumn column) {
      defaultColumn = column;
   }

   /**
    * Sets the range of cost values in the column.
    *
    * @param minBar
    *            the smallest cost value for bar rendering; can be negative
    * @param maxBar
    *            the biggest cost value for bar rendering; can be negative
    * @param minText
    *            the smallest cost value for text width; can be negative
    * @param maxText
    *            the biggest cost value for text width; can be negative
    */
   public void setRange(long minBar, long maxBar, long minText, long maxText) {
      // zeroFraction is the share of the range below zero: min -50 and max 150 give 0.25. An empty
      // span gives 0.
      minCost = minBar;
      maxCost = maxBar;

      long costSpan = maxBar - minBar;
      if (costSpan == 0)
         zeroFraction = 0;
      else
         zeroFraction = -1.0f * minBar / costSpan;

      // Both extremes are measured because the negative label can be the wider one.
      updateTextWidth(minText, maxText);
   }

   /**
    * Updates the text width.
    *
    * @param minCost
    *            the minimum cost value
    * @param maxCost
    *            the maximum cost value
    */
   private void updateTextWidth(long minCost, long maxCost) {
      setIcon(null);
      // The width depends on costMode, unit, costFilter and showValues at this moment, so those
      // must be set before setRange.
      label.setText(DiffFormatter.formatDiff(new DiffValue(0, maxCost), costMode, unit, costFilter, showValues, true));
      textWidth = label.getPreferredSize().width;
      label.setText(DiffFormatter.formatDiff(new DiffValue(0, minCost), costMode, unit, costFilter, showValues, true));
      textWidth = Math.max(textWidth, label.getPreferredSize().width);
   }

   /**
    * Sets the unit for the cost value.
    *
    * @param unit
    *            the unit
    */
   public void setUnit(CallTree unit) {
      this.unit = unit;
   }

   /**
    * Sets the cost value for the current cell.
    *
    * @param cost
    *            the cost
    */
   public void setCellCost(DiffValue cost) {
      cellCost = cost;
      // Each new cell starts without an override; see prepareCell for the required order.
      barsOverride = null;
   }

// overrides
//-----------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

      // A null value keeps whatever super set and skips both text and bar.
      if (value == null)
         return this;

      setIcon(null);

      // The text comes from cellCost rather than the value argument, so prepareCell must have run
      // for this cell.
      setText(DiffFormatter.formatDiff(cellCost, costMode, unit, costFilter, showValues, false));
      long costAmount = DiffFormatter.getDisplayValue(cellCost, costMode);
      
      boolean showBars = (barsOverride != null) ? barsOverride : barsVisible;
      if (showBars) {
         TableColumn column;
         // When the model cannot expand, either its value column or defaultColumn must be
         // non-null.
         if (model != null && model.getValueColumn() != null) 
        	 column = model.getValueColumn();
         else 
        	 column = defaultColumn;

         if(model != null && model.canExpand()){
        	 availableWidth = 1000;
         }
         else{
        	 // This is the width left after the widest text and two icon gaps: a 400 px column
        	 // with 80 px text gives 400-80-10-1 = 309.
        	 availableWidth = column.getWidth() - textWidth - 2 * getIconTextGap() - 1;
         }
         
         // With width 309 and zeroFraction 0.25, zeroOffset is 231 and positiveWidth is 78. Bars
         // grow up to 231 px right of zero and up to 78 px left of it.
         int zeroOffset = (int) (availableWidth * (1.0f - zeroFraction));
         int positiveWidth = availableWidth - zeroOffset;

         // 75 of max 150 gives 115 px. A negative cost gives a negative length: -25 of min -50
         // with 78 px gives -39. Zero takes the else branch and yields 0, even when minCost is 0,
         // since NaN casts to 0.
         if (costAmount > 0)
            barLength = (int) (1.0f * costAmount / maxCost * zeroOffset);
         else
            barLength = (int) (-1.0f * costAmount / minCost * positiveWidth);

         zeroX = positiveWidth;
         // Positive bars start one pixel right of the zero line; negative bars end at it. For
         // example, zeroX 78 with length -39 gives barX 39.
         barX = barLength > 0 ? zeroX + 1 : zeroX + barLength;
         // The icon is set only when bars are shown; it was cleared above for every other cell.
         setIcon(barIcon);
      }

      return this;
   }

   /**
    * Sets the override for rendering bars.
    *
    * @param barsOverride
    *            the override; <code>null</code> for the default
    */
   public void setBarsOverride(Boolean barsOverride) {
      this.barsOverride = barsOverride;
   }
}
