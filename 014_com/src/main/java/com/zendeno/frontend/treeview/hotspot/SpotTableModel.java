/*
 * Sortable table model for hot spot items with a header column, a sortable difference column drawn
 * by a BarCellRenderer and, unless a subclass opts out, a base column. Settings are loaded at
 * construction and pushed into the renderers. filterRows then drops hidden rows and, optionally,
 * zero rows, computes the bar range and text extremes, and sets the column totals. Subclasses
 * supply the titles, the formatters and how each item maps to its two deltas.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.comparison.views.treeview.hotspot.column.BaseColumn;
import com.zendeno.frontend.comparison.views.treeview.hotspot.column.DifferenceColumn;
import com.zendeno.frontend.comparison.views.treeview.hotspot.column.HeaderColumn;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.ui.widgets.value.ValueKind;
import com.zendeno.view.ChartProvider;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.UnitScale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableColumn;

public abstract class SpotTableModel extends SortableTableModel {

  private DifferenceDisplayType valueType;

  private boolean showZeroRows;

  public SpotTableModel(HotSpotViewBase view) {
    super(view);
    // Settings are loaded in the constructor, so the view's payload settings must already be
    // available at this point.
    loadSettings();
  }

  public HotSpotViewBase getView() {
    return (HotSpotViewBase) super.getOwner();
  }

  @Override
  protected void defineColumns(List list) {
    super.defineColumns(list);
    list.add(new HeaderColumn(getHeaderTitle(), this).setResizable(true).setSearchable(true));
    list.add(new DifferenceColumn(getDifferenceTitle(), this).setSortable(true));
    if (showsExtraColumn()) {
      list.add(new BaseColumn(getBaseTitle(), this));
    }
  }

  /**
   * Subclasses return false to omit the base column; getBaseRenderer and the callers in this class
   * null-check the base column for that case.
   */
  protected boolean showsExtraColumn() {
    return true;
  }

  /**
   * Used by BarCellRenderer to size bars against the difference column's current width.
   */
  public TableColumn getDifferenceColumn() {
    return getTableColumn(getValueColumn());
  }

  protected abstract ValueKind getDifferenceFormatter();

  protected abstract ValueKind getBaseFormatter();

  protected abstract String getHeaderTitle();

  protected abstract String getDifferenceTitle();

  protected abstract String getBaseTitle();

  @Override
  protected ArrayList filterRows(ArrayList list) {
    ArrayList result = new ArrayList();
    // The extremes start at 0, so the range always contains zero: values 10 to 40 give min 0 and
    // max 40, which keeps the zero line inside the bar.
    long max = 0;
    long min = 0;
    long vMax = 0;
    long vMin = 0;
    long sumBase = 0;
    long sumDiff = 0;

    long sumBaseExtra = 0;
    long sumDiffExtra = 0;

    for (Iterator it = list.iterator(); it.hasNext();) {
      HotSpotItem item = (HotSpotItem) it.next();
      if (!isRowVisible(item)) {
        continue;
      }
      ValueDelta delta = getDifferenceValue(item);
      long differenceValue = delta.getDifference();
      long value;
      // Rows with a zero difference are dropped unless showZeroRows is set; hidden and dropped
      // rows add nothing to the range or the totals.
      if (differenceValue == 0 && !showZeroRows) {
        continue;
      }
      result.add(item);
      switch (valueType) {
        case VALUES:
          value = differenceValue;
          break;
        case PERCENTAGES:
          // Percentages are scaled by 100 and truncated, so 0.125 becomes 12; an infinite
          // percentage counts as 0 in the range.
          float percent = delta.getPercentage();
          if (Float.isInfinite(percent)) {
            value = 0;
          } else {
            value = (long) (100f * percent);
          }
          break;
        default:
          // Any display type other than the two handled above is rejected.
          throw new AssertionError(valueType);
      }
      max = Math.max(max, value);
      min = Math.min(min, value);
      // vMin and vMax always track raw differences and are used only to measure text width, while
      // min and max follow the display mode for bar scaling.
      vMax = Math.max(vMax, differenceValue);
      vMin = Math.min(vMin, differenceValue);

      sumBase += delta.getBase();
      sumDiff += delta.getDifference();
      
      ValueDelta extraDelta = mergeColumn(item);
      sumBaseExtra += extraDelta.getBase();
      sumDiffExtra += extraDelta.getDifference();
    }
    DifferenceColumn valueColumn = getValueColumn();
    BarCellRenderer differenceRenderer = valueColumn.getRenderer();
    // The format must be set before setRange, which measures text with it.
    differenceRenderer.setValueFormat(getDifferenceFormatter());
    differenceRenderer.setRange(min, max, vMin, vMax);
    BarCellRenderer baseRenderer = getBaseRenderer();
    if (baseRenderer != null) {
      baseRenderer.setValueFormat(getBaseFormatter());
    }

    // Totals are stored as the base sum and the base sum plus the difference sum; for example,
    // bases 100 and 50 with differences 20 and -5 give (150, 165).
    valueColumn.setTotal(new ValueDelta(sumBase, sumBase + sumDiff));
    BaseColumn baseColumn = getBaseColumn();
    if (baseColumn != null) {
      baseColumn.setTotal(new ValueDelta(sumBaseExtra, sumBaseExtra + sumDiffExtra));
    }

    return result;
  }

  protected boolean isRowVisible(HotSpotItem item) {
    return ((AnalysisHost) getView().getHost()).isIncluded(item.getName());
  }

  /**
   * Both casts require the view's payload settings to implement DifferenceOptions and
   * ChartProvider. The unit scale goes to both renderers, but the value type goes only to the
   * difference renderer.
   */
  public void loadSettings() {
    ViewSettingsBase settings = getView().getPayloadSettings();
    DifferenceOptions diff = (DifferenceOptions) settings;
    valueType = diff.getDifferenceDisplayType();
    showZeroRows = diff.isShowZeroValues();

    BarCellRenderer differenceRenderer = getDifferenceRenderer();
    differenceRenderer.setValueType(valueType);
    ChartProvider chartProv = (ChartProvider) settings;
    UnitScale chartType = chartProv.getChartType();
    differenceRenderer.setSettings(chartType);
    BarCellRenderer baseRenderer = getBaseRenderer();
    if (baseRenderer != null) {
      baseRenderer.setSettings(chartType);
    }
  }

  public boolean isTreeMode() {
    return getView().isShowingTree();
  }

  @Override
  public void onDataChanged() {
    getValueColumn().setTitle(getDifferenceTitle());
    BaseColumn baseColumn = getBaseColumn();
    if (baseColumn != null) {
      baseColumn.setTitle(getBaseTitle());
    }
  }

  public String getTooltip(String column) {
    return null;
  }

  @Override
  protected Object toRow(Object o) {
    return asItem(o);
  }

  protected HotSpotItem asItem(Object o) {
    return (HotSpotItem) o;
  }

  public abstract ValueDelta getDifferenceValue(HotSpotItem item);

  public abstract ValueDelta mergeColumn(HotSpotItem item);

  private BarCellRenderer getDifferenceRenderer() {
    return getValueColumn().getRenderer();
  }

  private DifferenceColumn getValueColumn() {
    return findColumn(DifferenceColumn.class);
  }

  private BarCellRenderer getBaseRenderer() {
    BaseColumn baseColumn = getBaseColumn();
    if (baseColumn != null) {
      return baseColumn.getRenderer();
    }
    return null;
  }

  private BaseColumn getBaseColumn() {
    return findColumn(BaseColumn.class);
  }

  @Override
  public TableView getOwner() {
    return getView();
  }
}
