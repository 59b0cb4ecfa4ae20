/*
 * Table model for per-class rows that shows one measure as a bar column and the other as a summary
 * column. The measure is instance count or shallow size, chosen by the settings of the owning
 * panel. getRowsSource drops filtered rows, sums both measures and finds the largest primary
 * value, then passes these to the bar renderers. The titles and formatters of both columns follow
 * the current mode, and all settings lookups go through the panel returned by refreshQuickSearch.
 */
package com.zendeno.frontend.table.bar;

import com.zendeno.core.model.Context;
import com.zendeno.views.options.PrimaryMeasure;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.gui.display.grid.TableHost;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.table.bar.column.AbstractStyledColumn;
import com.zendeno.frontend.table.bar.column.SummaryColumn;
import com.zendeno.frontend.table.bar.column.ValueColumn;
import com.zendeno.view.settings.MetricProvider;
import com.zendeno.view.settings.ScaleProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableCellRenderer;

public abstract class ClassStatsView extends SortableTableModel2<Context>
{
  /**
   * Holds the sum of the primary values, whichever measure is primary, as assigned at the end of
   * getRowsSource; clearRows resets it to zero.
   */
  private long totalSizeSum;
  /**
   * Holds the sum of the secondary values from the last getRowsSource pass.
   */
  private long totalCountSum;

  public ClassStatsView(BaseTablePanel<FrontendContext, Context, ?> source)
  {
    super(source);
  }

  public abstract long getCountOf(Object value);

  protected abstract boolean isFiltered(Context info);

  protected abstract ColumnBase<Context> getTotalRowLabel();

  public abstract int getCutoffTotalRowLabel();

  public abstract int hasTotalLine();

  /**
   * Returns the owning panel cast to BaseTablePanel; every settings, section and context lookup in
   * this class goes through it.
   */
  public BaseTablePanel<FrontendContext, Context, ?> refreshQuickSearch()
  {
    return (BaseTablePanel) super.getView();
  }

  /**
   * The renderer of the ValueColumn, which draws the bars for the primary measure.
   */
  public BarCellRenderer getCountFilter()
  {
    return getValueColumn().getRenderer();
  }

  private ValueColumn getValueColumn()
  {
    return getColumnOfType(ValueColumn.class);
  }

  private BarCellRenderer getSummaryRenderer()
  {
    return getSummaryColumn().getRenderer();
  }

  private SummaryColumn getSummaryColumn()
  {
    return getColumnOfType(SummaryColumn.class);
  }

  /**
   * The scale goes to the size column: in count mode the SummaryColumn shows sizes and gets this
   * scale, and the ValueColumn gets null from getSizePercent.
   */
  public ScaleOption getCountPercent()
  {
    return isCountMode() ? getPercentSource() : null;
  }

  public ScaleOption getSizePercent()
  {
    return isCountMode() ? null : getPercentSource();
  }

  public ScaleOption getPercentSource()
  {
    return getSizeSettings().getScale();
  }

  /**
   * Casts the panel's current item, so the panel must return settings that implement
   * ScaleProvider; this is called from setRows on every row update.
   */
  private ScaleProvider getSizeSettings()
  {
    return (ScaleProvider) refreshQuickSearch().getCurrentItem();
  }

  /**
   * Casts to MetricProvider; isCountMode only reaches this when the frontend context has a count
   * mode.
   */
  private MetricProvider getCountSettings()
  {
    return (MetricProvider) refreshQuickSearch().getCurrentItem();
  }

  public StatisticsUnit getPrimaryMode()
  {
    return isCountMode() ? StatisticsUnit.COUNT : StatisticsUnit.SIZE;
  }

  protected StatisticsUnit getSecondaryMode()
  {
    return isCountMode() ? StatisticsUnit.SIZE : StatisticsUnit.COUNT;
  }

  public long getTotalSize()
  {
    return this.totalSizeSum;
  }

  public long getTotalCount()
  {
    return this.totalCountSum;
  }

  /**
   * Count mode titles the primary column with the count title and the secondary column with the
   * size title; size mode reverses them.
   */
  protected String getPrimaryHeader()
  {
    return isCountMode() ? getObjectCountTitle() : getObjectSizeTitle();
  }

  protected String getSizeHeader()
  {
    return isCountMode() ? getObjectSizeTitle() : getObjectCountTitle();
  }

  protected String getCountSubHeader()
  {
    return isCountMode() ? getSizeSubtitle() : getCountSubtitle();
  }

  protected String getSizeSubHeader()
  {
    return isCountMode() ? getCountSubtitle() : getSizeSubtitle();
  }

  /**
   * In count mode the primary value is the instance count, otherwise the shallow size;
   * getSecondaryValue always returns the other one.
   */
  public long getPrimaryValue(Context info)
  {
    return isCountMode() ? info.getInstanceCount() : info.getShallowSize();
  }

  public long getSecondaryValue(Context info)
  {
    return isCountMode() ? info.getShallowSize() : info.getInstanceCount();
  }

  /**
   * JFR sections use their own message keys for the column titles.
   */
  protected String getObjectCountTitle()
  {
    return isJfrMode() ? FrontendMessages.getMessage("jfr.object.count.column") : FrontendMessages.getMessage("object.count.column");
  }

  protected String getObjectSizeTitle()
  {
    return isJfrMode() ? FrontendMessages.getMessage("jfr.object.size.column") : FrontendMessages.getMessage("object.size.column");
  }

  /**
   * Subtitles default to null, so the columns get no subtitle unless a subclass overrides these.
   */
  protected String getCountSubtitle()
  {
    return null;
  }

  protected String getSizeSubtitle()
  {
    return null;
  }

  protected boolean isJfrMode()
  {
    return ((AbstractSection) refreshQuickSearch().getSection()).isJfr();
  }

  /**
   * Without a count mode in the frontend context, count mode is forced and the metric setting is
   * not read.
   */
  public boolean isCountMode()
  {
    if (!((FrontendContext) refreshQuickSearch().getFrontendContext()).hasCountMode())
    {
      return true;
    }
    return getCountSettings().getMetric() == PrimaryMeasure.COUNT;
  }

  /**
   * Returns the shared style renderer of the styled column; IconTreeNode sets an icon on it before
   * each cell is painted.
   */
  public TableCellRenderer getCellRenderer()
  {
    return ((AbstractStyledColumn) getColumnOfType(AbstractStyledColumn.class)).getStyleRenderer();
  }

  @Override
  public TableCellRenderer getColumnRenderer(int column)
  {
    TableCellRenderer result = super.getColumnRenderer(column);

    return result;
  }

  @Override
  public List<? extends Context> getRowsSource()
  {
    // Starts at 1 so the bar scale is never zero; if every row has value 0, max stays 1.
    long max = 1L;
    long totalCount = 0L;
    long totalSize = 0L;
    // Without a sorted copy, filtered rows are removed from the list that getAllRows returned,
    // since no copy is made here.
    List<Context> result = isSortedCopy() ? new ArrayList(getAllRows()) : getAllRows();
    for (Iterator iter = result.iterator(); iter.hasNext(); )
    {
      Context classStats = (Context) iter.next();
      if (isFiltered(classStats))
      {
        iter.remove();
      }
      else
      {
        long primaryValue = getPrimaryValue(classStats);
        max = Math.max(max, primaryValue);
        // Despite the names, totalCount sums primary values and totalSize sums secondary values.
        totalCount += primaryValue;
        totalSize += getSecondaryValue(classStats);
      }
    }
    BarCellRenderer rnd = getCountFilter();
    rnd.setValueType(getPrimaryMode());
    // The total is clamped to at least 1. For example, primary values 3 and 5 give total 8 and max
    // 5, and an empty list gives total 1 and max 1.
    long isCount = Math.max(1L, adjustTotal(totalCount));
    rnd.setTotal(isCount);
    rnd.setScale(adjustMax(max), 0L);

    getSummaryRenderer().setValueType(getSecondaryMode());

    // These fields are set only after the pass, so getTotalSize and getTotalCount report the last
    // completed computation.
    this.totalSizeSum = totalCount;
    this.totalCountSum = totalSize;
    return result;
  }

  /**
   * Subclasses return true to filter a copy and leave getAllRows untouched.
   */
  protected boolean isSortedCopy()
  {
    return false;
  }

  /**
   * Hooks that let subclasses change the total and max before they reach the renderer; both return
   * their input unchanged by default.
   */
  protected long adjustTotal(long count)
  {
    return count;
  }

  protected long adjustMax(long count)
  {
    return count;
  }

  /**
   * Titles are set again when the table is shown because the mode may have changed since
   * createColumns ran.
   */
  @Override
  public void onTableShown()
  {
    super.onTableShown();
    ((ValueColumn) getColumnOfType(ValueColumn.class)).setTitle(getPrimaryHeader());
    ((SummaryColumn) getColumnOfType(SummaryColumn.class)).setTitle(getSizeHeader());
  }

  @Override
  public void clearRows()
  {
    this.totalSizeSum = 0L;
    this.totalCountSum = 0L;
    super.clearRows();
  }

  @Override
  public void setRows(List<? extends Context> list)
  {
    // Formatters are set before super.setRows so the rows are rendered with the current mode's
    // scale.
    getCountFilter().setFormatter(getSizePercent());
    getSummaryRenderer().setFormatter(getCountPercent());
    super.setRows(list);
  }

  /**
   * Column order: the pinned total-row label, the primary bar column, any extra columns, then the
   * summary column last.
   */
  @Override
  protected void createColumns(List<ColumnBase<Context>> columns)
  {
    super.createColumns(columns);

    columns.add(getTotalRowLabel().setTotalRow(true).setPinned(true));
    columns.add(mergeColumn(new ValueColumn(getPrimaryHeader(), this).setPrimary(true).setSubtitle(getCountSubHeader())));

    addExtraColumns(columns);

    columns.add(mergeColumn(new SummaryColumn(getSizeHeader(), this).setSubtitle(getSizeSubHeader())));
  }

  protected void addExtraColumns(List<ColumnBase<Context>> columns)
  {
  }

  @Override
  public TableHost getView()
  {
    return refreshQuickSearch();
  }
}
