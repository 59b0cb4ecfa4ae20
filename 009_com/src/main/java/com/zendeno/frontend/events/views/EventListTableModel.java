/*
 * Table model for the flat event list. It builds its columns from the probe in the context and
 * routes selection, filtering and sorting to its EventTableView. Columns are appended after the
 * base set in a fixed order: time with date and default sort, then description, then duration,
 * throughput and control object only when the probe calls for them, followed by the probe's own
 * columns. Setting events refreshes the model right away.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.probe.events.EventValueType;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.gui.components.table.SortHandler;
import com.zendeno.frontend.gui.components.table.handlers.FilterHandler;
import com.zendeno.frontend.gui.components.table.handlers.SelectionHandler;
import com.zendeno.frontend.toplevel.probe.ProbeContext;
import com.zendeno.frontend.toplevel.probe.eventtable.columns.ControlObjectColumn;
import com.zendeno.frontend.toplevel.probe.eventtable.columns.EventDescriptionColumn;
import com.zendeno.frontend.toplevel.probe.eventtable.columns.EventDurationColumn;
import com.zendeno.frontend.toplevel.probe.eventtable.columns.EventThroughputColumn;
import com.zendeno.frontend.toplevel.probe.eventtable.columns.EventTimeColumn;

import java.util.List;

public class EventListTableModel extends EventTableModel {

  public EventListTableModel(EventTableView view, ProbeContext context) {
    super(view, context);
  }

  public EventTableView getEventTableView() {
    return (EventTableView)super.getEventView();
  }

  /**
   * Example: a timed probe whose value type is throughput and that has no control object view gets
   * time, description, duration and throughput columns, then its probe columns.
   */
  @Override
  protected void addColumns(List<Column<ProbeEvent>> list) {
    super.addColumns(list);
    ProbeContext context = getContext();
    ProbeDefinition probe = context.getProbe();
    // The cast requires the table view to sit in a FrontendFrame.
    FrontendFrame mainFrame = (FrontendFrame)getEventTableView().getFrame();
    list.add(new EventTimeColumn(mainFrame, context).setShowDate(true).setDefaultSort(true));
    list.add(new EventDescriptionColumn(context));
    if (!probe.isUntimed()) {
      list.add(new EventDurationColumn(getEventTableView()));
    }
    if (probe.getEventMetaData().getValueType() == EventValueType.THROUGHPUT) {
      list.add(new EventThroughputColumn(getEventTableView()));
    }
    if (probe.isControlObjectView()) {
      list.add(new ControlObjectColumn(context));
    }
    addProbeColumns(list, mainFrame, context.getProbe(), context.getProbe().getEventMetaData());
  }

  @Override
  public void setEvents(List<? extends ProbeEvent> list) {
    // refresh follows the base update, so the table reflects the new list at once.
    super.setEvents(list);
    refresh();
  }

  @Override
  public String getNameColumnTitle() {
    return FrontendMessages.getMessage("events.column");
  }

  /**
   * The same EventTableView serves as event view and as selection, filter and sort handler.
   */
  @Override
  public AbstractEventView getEventView() {
    return getEventTableView();
  }

  @Override
  public SelectionHandler getSelectionHandler() {
    return getEventTableView();
  }

  @Override
  public FilterHandler getFilterHandler() {
    return getEventTableView();
  }

  @Override
  public SortHandler getSortHandler() {
    return getEventTableView();
  }
}
