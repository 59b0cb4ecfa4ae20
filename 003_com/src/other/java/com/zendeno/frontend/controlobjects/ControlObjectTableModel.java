/*
 * Hierarchical row model for the control object table. collectColumns turns the probe handle's
 * metadata into row definitions. Detail data rows, and the event meta row once any detail exists,
 * go to childRows instead of the main columns. childRows is created only in rebuildColumns, so
 * collectColumns needs rebuildColumns to have run first. The view reads getChildRows for nested
 * detail tables and export headers, and hasChildren decides whether the table is hierarchical.
 * Filtering first applies the grid panel's search text, then the parent's filter.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.structures.AdditionalControlObjectData;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.ui.table.grid.models.AbstractRowModel;
import com.zendeno.frontend.probeview.Messages;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.views.probeview.controlobjects.columns.ChartRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.ControlObjectDataRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.CountRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.EventMetaRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.SumHeaderRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.SumTimesRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.SummaryRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.ThroughputRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.TimeSeriesRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Row model for the table data.
 */
public class ControlObjectTableModel extends AbstractRowModel implements HierarchicalTableModel
{

  /**
   * Set to true as soon as collectColumns finds a detail entry; nothing in this class sets it back
   * to false.
   */
  private boolean hasChildRows;
  private ControlObjectsView view;
  private SessionProbeConfig context;

  /** rows that will be displayed as sub nodes of their parent node */
  private List<ColumnDefinition<ControlObject>> childRows;

  /**
   * Constructor.
   * 
   * @param view the view filling the table
   * @param context configuration for the control objects
   */
  public ControlObjectTableModel(ControlObjectsView view, SessionProbeConfig context)
  {
    super(view);
    this.view = view;
    this.context = context;
    initialize();
  }

  @Override
  public boolean hasChild(int row)
  {
    // Every row gets the same answer, because child rows come from shared detail definitions
    // rather than from the row itself.
    return hasChildRows;
  }

  @Override
  public boolean isHierarchical(int row)
  {
    return true;
  }

  @Override
  public Object getChildValueAt(int row)
  {
    return getRowObject(row);
  }

  @Override
  public boolean isExpandable(int i)
  {
    return true;
  }

  @Override
  protected boolean needsInit()
  {
    return false;
  }

  public boolean hasChildren()
  {
    return hasChildRows;
  }

  @Override
  protected boolean canCalculateTotals()
  {
    return false;
  }

  @Override
  public void rebuildColumns()
  {
    // A fresh list on every rebuild keeps child rows from a previous rebuild from being listed
    // twice.
    childRows = new ArrayList<>();
    super.rebuildColumns();
  }

  @Override
  protected boolean keepsColumnState()
  {
    return true;
  }

  /**
   * @return the rows that should be displayed on sub nodes
   */
  public List<ColumnDefinition<ControlObject>> getChildRows()
  {
    return childRows;
  }

  @Override
  protected void collectColumns(List columns)
  {
    super.collectColumns(columns);

    // If sums are not primary, the summary row is visible in summary mode and the time series row
    // otherwise. For example, sumPrimary false and summaryMode true shows the summary row and
    // hides the time series row. If sums are primary, both stay hidden and the first sum header is
    // shown instead.
    boolean sumPrimary = context.getProbeHandle().isSumPrimary();
    boolean summaryMode = context.isSummaryMode();

    /* summary row */
    columns.add(new SummaryRow().setPrimary(true).setVisible(!sumPrimary && summaryMode));

    /* time series row */
    columns.add(new TimeSeriesRow(context.getTimeSeriesMode(), context.getTimeSeriesScale())
        .setVisible(!sumPrimary && !summaryMode));

    FrontendSession session = (FrontendSession) view.getSession();
    // Count and chart rows exist only when the probe handle reports event counts.
    if (context.getProbeHandle().hasEventCounts())
    {
      /* count row */
      columns.add(new CountRow(session));
      /* chart row */
      columns.add(new ChartRow(session));
    }

    ProbeHandle handle = context.getProbeHandle();
    int eventIndex = 0;
    for (AdditionalControlObjectData classData: handle.getAdditionalControlObjectData())
    {
      // eventIndex advances for every entry, so a row's index is its position in the handle's list
      // whether it goes to childRows or to columns.
      ControlObjectDataRow row = new ControlObjectDataRow(eventIndex++, classData);
      if (classData.isDetail())
      {
        hasChildRows = true;
        childRows.add(row);
      }
      else
        columns.add(row);
    }

    String[] names = handle.getEventMetaData().getNames();
    if (names != null && names.length > 0)
    {
      EventMetaRow row = new EventMetaRow(handle);
      // The event meta row joins the detail rows in the expanded area when any exist; otherwise it
      // stays a main column.
      if (hasChildRows)
        childRows.add(row);
      else
        columns.add(row);
    }

    // Each sum name gets its own index, so names ["a", "b"] produce rows for indexes 0 and 1. With
    // no names, one set of rows at index 0 uses the generic event label.
    String[] sumNames = handle.getSumNames();
    if (sumNames.length > 0)
    {
      int sumIndex = 0;
      for (String sumName: sumNames)
        addSumColumnRows(handle, sumIndex++, sumName, columns);
    }
    else
      addSumColumnRows(handle, 0, Messages.getString("event.column"), columns);
  }

  @Override
  protected String formatTotal(long total)
  {
    return Messages.getString("total.from.control.objects", Long.valueOf(total));
  }

  private void addSumColumnRows(ProbeHandle handle, int sumIndex, String sumName, List<ColumnDefinition<ControlObject>> columns)
  {
    // Only the header for index 0 can be visible, and only when sums are primary, which matches
    // the hidden summary and time series rows.
    columns.add(new SumHeaderRow(sumIndex, sumName).setVisible(sumIndex == 0 && handle.isSumPrimary()));

    /* durations row */
    if (!handle.isUntimed() && handle.isSumTimed(sumIndex))
      columns.add(new SumTimesRow(view, sumIndex, sumName));

    // Throughput rows are added for every sum only when the event kind is THROUGHPUT.
    if (handle.getEventMetaData().getKind() == EventKind.THROUGHPUT)
    {
      /* throughput row */
      columns.add(new ThroughputRow(view, sumIndex, sumName));
    }
  }

  protected ControlObject acceptRow(ControlObject rowObject)
  {
    // requireNonNull throws if the grid panel has no search field. A row that fails the search
    // returns null and is left out; a matching row still passes through the parent's filter.
    String searchText = Objects.requireNonNull(((ControlObjectTableBase) view.getGridPanel()).getSearchField()).getSearchText();
    if (!ControlObjectTableBase.matchesSearch(rowObject, searchText))
      return null;

    return (ControlObject) super.filterRow(rowObject);
  }

  @Override
  public String getTitle()
  {
    return context.getControlObjectsName();
  }

  @Override
  protected Object filterRow(Object rowObject)
  {
    // acceptRow calls super.filterRow directly, because calling filterRow would loop back into
    // this override.
    return acceptRow((ControlObject) rowObject);
  }

}
