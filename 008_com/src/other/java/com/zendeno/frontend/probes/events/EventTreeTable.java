/*
 * Table model for the events view: it builds the column set from the probe's control entry,
 * filters events by the type chosen in the view's selector before the inherited filters run, and
 * makes the first cell of child-event rows span two columns. The constructor stores the view and
 * probe item before calling initColumns, so both are set when columns are built.
 */
package com.zendeno.frontend.probes.events;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.agent.probe.events.EventCategory;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.table.FilteredTableModel;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probeviews.ProbeTableView;
import com.zendeno.frontend.columns.AdditionalDataColumn;
import com.zendeno.frontend.columns.ControlObjectIdColumn;
import com.zendeno.frontend.columns.DescriptionColumn;
import com.zendeno.frontend.columns.DurationColumn;
import com.zendeno.frontend.columns.EventTypeColumn;
import com.zendeno.frontend.columns.StartTimeColumn;
import com.zendeno.frontend.columns.ThreadColumn;
import com.zendeno.frontend.columns.ThroughputColumn;

import java.util.ArrayList;
import java.util.List;

public class EventTreeTable extends FilteredTableModel<BaseProbeEvent>
{
  private EventsView view;
  private ProbeItem context;
  /**
   * One span instance starting at column 0, one row high and two columns wide, reused for every
   * spanned cell; only its row changes per call, so a returned span reflects the latest call.
   */
  private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

  public EventTreeTable(EventsView view, ProbeItem context)
  {
    super(view);
    this.view = view;
    this.context = context;
    initColumns();
  }

  public ProbeItem getContext()
  {
    return context;
  }

  @Override
  protected boolean hasColumns()
  {
    return false;
  }

  @Override
  protected void addColumns(List<DataColumn<BaseProbeEvent>> columns)
  {
    super.addColumns(columns);

    PayloadEntry control = context.getControl();

    MainWindow mainWindow = view.getMainWindow();
    columns.add(new StartTimeColumn(mainWindow, context).setVisible(true).setSummed(true));
    columns.add(new EventTypeColumn(context));
    columns.add(new DurationColumn());
    // The throughput column is added only for throughput-category probes, and the control object
    // id column only for control object views.
    if (control.getEventType() == EventCategory.THROUGHPUT) {
      columns.add(new ThroughputColumn());
    }
    if (control.isControlObjectView()) {
      columns.add(addFilterColumn(new ControlObjectIdColumn(context)));
    }
    columns.add(addFilterColumn(new DescriptionColumn()));
    columns.add(addFilterColumn(new ThreadColumn(mainWindow)));
    // i is each descriptor's position in the additional-data list and is passed to its column;
    // every descriptor gets a column, but only string-valued ones are also registered as filter
    // columns.
    int i = 0;
    for (AdditionalDataDescriptor dataType : (List<AdditionalDataDescriptor>) context.getControl().getAdditionalData()) {
      AdditionalDataColumn column = new AdditionalDataColumn(dataType, i);
      if (ProbeTableView.isStringValue(dataType)) {
        addFilterColumn(column);
      }
      columns.add(column);
      i++;
    }
  }

  @Override
  protected BaseProbeEvent getRowItem(Object item)
  {
    return (BaseProbeEvent) item;
  }

  @Override
  protected boolean passesFilter(BaseProbeEvent item)
  {
    int selectedType = view.getSelector().getSelectedItem().getTypeId();
    // Id 0 is the "All types" option and lets every event through; any positive id, such as 10 for
    // the first custom type, needs an exact type match.
    if (selectedType > 0 && item.getType() != selectedType) {
      return false;
    }
    return super.passesFilter(item);
  }

  @Override
  protected boolean isCompact()
  {
    return true;
  }

  @Override
  public CellSpan getCellSpanAt(int row, int col)
  {
    // The row is looked up in the view's table, so row is a view row index; other cells and
    // non-child rows get null.
    if (col == 0 && ((EventRow) view.getTable().getRowAt(row)).getProbe() instanceof ChildEvent) {
      cellSpan.setRow(row);
      return cellSpan;
    }
    return null;
  }

  @Override
  public boolean isCellSpanOn()
  {
    return true;
  }

  @Override
  public void setRows(ArrayList<?> rows)
  {
    super.setRows(rows);
  }
}
