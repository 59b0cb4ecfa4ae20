package com.zendeno.frontend.f.b.b.treecolumns;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.view.HeapClassesView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.HotSpotComparison;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table model with three columns: the row label, the cost difference drawn with a bar, and the
 * base cost as text only. Subclasses supply row values, headers and units.
 */
public abstract class CostTableModel extends MonitorTableModel {
   /**
    * Must match the three COLUMN_ indexes below. getColumnName, getColumnRenderer and
    * getColumnWidth throw for any other index.
    */
   protected static final int COLUMN_COUNT = 3;

   private static final int DEFAULT_COLUMN_WIDTH = 50;

   protected static final int COLUMN_NAME = 0;

   protected static final int COLUMN_VALUE = 1;

   protected static final int COLUMN_PERCENT = 2;

   private static final int NAME_WIDTH = 300;

   private static final int VALUE_WIDTH = 400;

   private static final int PERCENT_WIDTH = 100;

   private StyledCellRenderer nameRenderer;

   private CostBarRenderer valueRenderer;

   private CostBarRenderer percentRenderer;

   private TableColumn valueColumn;

   private BaseHotSpotView view;

   /**
    * The cost view mode.
    */
   DifferenceDisplayType costMode;

   /**
    * Whether to show rows whose cost difference is zero.
    */
   private boolean showZeroValues;

   /**
    * The sum of all cost values.
    */
   private DiffValue selfTotal;

   /**
    * The sum of all base cost values.
    */
   private DiffValue baseTotal;

   /**
    * Constructor.
    *
    * @param view
    *            the view
    *
    */
   public CostTableModel(BaseHotSpotView view) {
      super(view);
      this.view = view;

      nameRenderer = new StyledCellRenderer(SwingConstants.LEFT, false, true);
      valueRenderer = new CostBarRenderer(this, null);

      // The percent column reuses the bar renderer with bars switched off, which also right-aligns
      // its text. It passes showValues false to the formatter.
      percentRenderer = new CostBarRenderer(this, null);
      percentRenderer.setBarsVisible(false);
      percentRenderer.setShowValues(false);

      // Must run last, because it configures both bar renderers and would fail on a null renderer
      // if called before they are created.
      loadSettings();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean matchesText(Object row, String text) {
      return SearchMatcher.matches(getLabel(row), text, false);
   }

   /**
    * @return the valueColumn
    */
   public TableColumn getValueColumn() {
      return valueColumn;
   }

   /**
    * Returns the sum of all cost values.
    *
    * @return the sum
    */
   public DiffValue getSelfTotal() {
      return selfTotal;
   }

   /**
    * Returns the sum of all base cost values.
    *
    * @return the sum
    */
   public DiffValue getBaseTotal() {
      return baseTotal;
   }

   /**
    * @return the valueRenderer
    */
   public CostBarRenderer getValueRenderer() {
      return valueRenderer;
   }

   /**
    * @param valueRenderer
    *            the valueRenderer to set
    */
   public void setValueRenderer(CostBarRenderer valueRenderer) {
      this.valueRenderer = valueRenderer;
   }

   /**
    * @return the percentRenderer
    */
   public CostBarRenderer getPercentRenderer() {
      return percentRenderer;
   }

   /**
    * @param percentRenderer
    *            the percentRenderer to set
    */
   public void setPercentRenderer(CostBarRenderer percentRenderer) {
      this.percentRenderer = percentRenderer;
   }

// override: column value access
//-----------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // Rows past the end yield null, and CostBarRenderer then returns without computing a bar.
      if (rowIndex >= getRowCount())
         return null;

      // All rows share one name renderer, so the transform is set or cleared on every call.
      // Otherwise the selected row's key would carry over to other rows.
      if (rowIndex == selectedRow)
         nameRenderer.setSearchText(getPreferenceKey());
      else
         nameRenderer.setSearchText(null);

      Object item = getRow(rowIndex);

      switch (columnIndex) {
         case COLUMN_NAME:
            return getLabel(item);

         case COLUMN_VALUE:
            // The renderer keeps the cell cost in its own fields, so whichever getValueAt call ran
            // last decides what it draws next.
            return prepareCell(getCost(item), valueRenderer, getValueUnit(), null);

         case COLUMN_PERCENT:
            return prepareCell(getBaseCost(item), percentRenderer, getBaseUnit(), null);

         default:
            throw new IllegalArgumentException("column " + columnIndex);
      }
   }

   /**
    * Prepares a value cell for rendering.
    *
    * @param cost
    *            the cost value
    * @param renderer
    *            the bar renderer
    * @param unit
    *            the unit
    * @param barsOverride
    *            the override for showing bars
    * @return the cost value
    */
   protected Object prepareCell(DiffValue cost, CostBarRenderer renderer, CallTree unit, Boolean barsOverride) {
      // setCellCost resets barsOverride to null, so setBarsOverride must come after it. In the
      // other order the override would always be lost.
      renderer.setUnit(unit);
      renderer.setCellCost(cost);
      renderer.setBarsOverride(barsOverride);

      return cost;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getColumnCount() {
      return COLUMN_COUNT;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getColumnName(int columnIndex) {
      switch (columnIndex) {
         case COLUMN_NAME:
            return getNameHeader();

         case COLUMN_VALUE:
            return getValueHeader();

         case COLUMN_PERCENT:
            return getPercentHeader();

         default:
            throw new IllegalArgumentException("column " + columnIndex);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TableCellRenderer getColumnRenderer(int columnIndex) {
      switch (columnIndex) {
         case COLUMN_NAME:
            return nameRenderer;

         case COLUMN_VALUE:
            return valueRenderer;

         case COLUMN_PERCENT:
            return percentRenderer;

         default:
            throw new IllegalArgumentException("column " + columnIndex);
      }
   }

// specialized table interface
//-----------------------------------------------------------------------------

   /**
    * Returns the cost value.
    *
    * @param row
    *            the row object
    * @return the value object
    */
   protected abstract DiffValue getCost(Object row);

   /**
    * Returns the base cost value.
    *
    * @param row
    *            the row object
    * @return the value object
    */
   protected abstract DiffValue getBaseCost(Object row);

   /**
    * Returns the row label.
    *
    * @param row
    *            the row object
    * @return the label
    */
   protected abstract String getLabel(Object row);

   /**
    * Returns the column header.
    *
    * @return the text
    */
   protected abstract String getNameHeader();

   /**
    * Returns the column header.
    *
    * @return the text
    */
   protected abstract String getValueHeader();

   /**
    * Returns the column header.
    *
    * @return the text
    */
   protected abstract String getPercentHeader();

   /**
    * Returns the value unit.
    *
    * @return the unit
    */
   protected abstract CallTree getValueUnit();

   /**
    * Returns the base unit.
    *
    * @return the unit
    */
   protected abstract CallTree getBaseUnit();

   /**
    * {@inheritDoc}
    */
   @Override
   protected TableColumn createColumn(int columnIndex) {
      TableColumn column = super.createColumn(columnIndex);

      // Remembered so the value renderer can size its bars from this column's current width.
      if (columnIndex == COLUMN_VALUE)
         valueColumn = column;

      return column;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected Comparator createComparator() {
      return new RowComparator(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected ArrayList filterRows(ArrayList list) {
      // Keeps rows the frame's filter accepts and, unless zero rows are shown, whose difference is
      // nonzero. It also derives the bar range and both totals from the kept rows only.
      ArrayList filteredList = new ArrayList();
      // The view's session must be a SnapshotComparisonFrame, or the cast throws.
      SnapshotComparisonFrame frame = (SnapshotComparisonFrame) view.getSession();
      // Min and max start at 0, so the range always includes zero. For example, differences from 5
      // to 20 give a range of 0..20.
      long maxValue = 0;
      long minValue = 0;

      long maxCost = 0;
      long minCost = 0;

      long selfBSum = 0;
      long selfASum = 0;

      long baseBSum = 0;
      long baseASum = 0;

      for (Object item : list) {
         if (frame.accepts(getLabel(item))) {
            DiffValue cost = getCost(item);
            long costAmount = cost.getDelta();

            if (costAmount != 0 || showZeroValues) {
               filteredList.add(item);

               long renderCost;
               switch (costMode) {
                  case VALUES:
                     renderCost = costAmount;
                     break;
                  case PERCENTAGES:
                     float percentageCost = cost.getPercentage();
                     // The relative change is scaled by 100 and truncated, so 0.256 becomes 25.
                     // Infinite values count as 0 so they cannot stretch the range, and NaN also
                     // casts to 0.
                     renderCost = Float.isInfinite(percentageCost) ? 0 : (long) (100 * percentageCost);
                     break;
                  default:
                     // An unknown mode fails at once instead of rendering with a stale range.
                     throw new AssertionError(costMode);
               }

               maxValue = Math.max(maxValue, renderCost);
               minValue = Math.min(minValue, renderCost);
               maxCost = Math.max(maxCost, costAmount);
               minCost = Math.min(minCost, costAmount);

               // Totals are built as DiffValue(base sum, base sum + difference sum). Bases 10 and
               // 20 with differences 5 and -3 give DiffValue(30, 32).
               selfBSum += cost.getBaseValue();
               selfASum += cost.getDelta();

               cost = getBaseCost(item);
               baseBSum += cost.getBaseValue();
               baseASum += cost.getDelta();
            }
         }
      }

      // Units must be set before setRange, because setRange measures text widths with the current
      // unit.
      valueRenderer.setUnit(getValueUnit());
      percentRenderer.setUnit(getBaseUnit());
      // The bar range uses the rendered values, which are percent-scaled in PERCENTAGES mode. Text
      // width uses the raw differences.
      valueRenderer.setRange(minValue, maxValue, minCost, maxCost);
      selfTotal = new DiffValue(selfBSum, selfBSum + selfASum);
      baseTotal = new DiffValue(baseBSum, baseBSum + baseASum);

      return filteredList;
   }

// preferences table interface
//-----------------------------------------------------------------------------

   /**
    * {@inheritDoc}
    */
   @Override
   protected int getColumnWidth(int columnIndex) {
      switch (columnIndex) {
         case COLUMN_NAME:
            return NAME_WIDTH;

         case COLUMN_VALUE:
            return VALUE_WIDTH;

         case COLUMN_PERCENT:
            return PERCENT_WIDTH;

         default:
            throw new IllegalArgumentException("column " + columnIndex);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int getColumnMinWidth(int columnIndex) {
      switch (columnIndex) {
         case COLUMN_NAME:
            return DEFAULT_COLUMN_WIDTH;

         case COLUMN_VALUE:
            return DEFAULT_COLUMN_WIDTH;

         case COLUMN_PERCENT:
            return DEFAULT_COLUMN_WIDTH;

         default:
            return DEFAULT_COLUMN_WIDTH;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int getColumnMaxWidth(int columnIndex) {
      switch (columnIndex) {
         case COLUMN_NAME:
            return -1;

         case COLUMN_VALUE:
            return -1;

         case COLUMN_PERCENT:
            return 1000;

         default:
            return -1;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int getDefaultSortColumn() {
      // RowComparator puts larger values first before the descending flag is applied.
      return COLUMN_VALUE;
   }

   /**
    * Loads settings for the model.
    */
   public void loadSettings() {
      // The active node must be non-null and implement both CostSettings and ProfileSettings, or
      // the casts below fail.
      ViewBase target = view.getActiveNode();
      DifferenceOptions costSettings = (DifferenceOptions) target;

      costMode = costSettings.getDifferenceDisplayType();
      showZeroValues = costSettings.isShowZeroValues();
      // Only the value renderer receives the mode; the percent renderer keeps its default of
      // VALUES.
      valueRenderer.setCostMode(costMode);

      UnitFamily costFilter = target instanceof HotSpotComparison hotSpots ? hotSpots.getUnitFamily() : ((HeapClassesView) target).getUnit();
      valueRenderer.setCostFilter(costFilter);
      percentRenderer.setCostFilter(costFilter);
   }

   /**
    * Returns whether the view is expandable; the bars then use a fixed width.
    *
    * @return <code>true</code> if it is, <code>false</code> if not
    */
   public boolean canExpand() {
      // When this is true, the bar renderer uses a fixed available width of 1000 instead of the
      // column width.
      return view.isExporting();
   }
}
