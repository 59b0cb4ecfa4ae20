/*
 * Table model for a probe's control objects, with one row per object, filtering on and sorting and
 * grouping off. addColumns builds the columns from the probe metadata: id, string, open/close
 * times, event data, type, and a set of count, duration and throughput columns for each sum. Event
 * data marked as shown in details, and then the type column, go to deferredRows instead of the
 * table. That also sets childRowsFound, which makes every row report a child in the hierarchical
 * table. Rows are first checked against the section's state filter, then against the inherited
 * filter.
 */
package com.zendeno.frontend.controlobject.table;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.ProbeMetaData;
import com.zendeno.agent.probe.meta.ValueDisplayMode;
import com.zendeno.agent.probe.structures.AdditionalDataDefinition;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.rows.sections.ObjectTableModel;
import com.zendeno.frontend.views.probes.table.columns.CloseTimeColumn;
import com.zendeno.frontend.k.h.d.columns.CountColumn;
import com.zendeno.frontend.k.h.d.columns.DurationColumn;
import com.zendeno.frontend.k.h.d.columns.EventColumn;
import com.zendeno.frontend.k.h.d.columns.IdColumn;
import com.zendeno.frontend.views.probes.table.columns.OpenTimeColumn;
import com.zendeno.frontend.k.h.d.columns.StringColumn;
import com.zendeno.frontend.k.h.d.columns.ThroughputColumn;
import com.zendeno.frontend.k.h.d.columns.TypeColumn;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ControlObjectTableModel extends ObjectTableModel implements HierarchicalTableModel {

  private ControlObjectHeapWalker walker;

  private ProbeDescriptor probe;

  /**
   * Set true in addColumns when a detail-only event definition exists; reload does not reset it.
   */
  private boolean childRowsFound;

  private List<ColumnDefinition<ControlObject>> deferredRows;

  public ControlObjectTableModel(ControlObjectHeapWalker walker, ProbeDescriptor probe) {
    super(walker);
    this.walker = walker;
    this.probe = probe;
    initialize();
  }

  public boolean hasChild(int row) {
    // The same answer for every row; the row index is ignored.
    return childRowsFound;
  }

  public boolean isHierarchical(int row) {
    return true;
  }

  public Object getChildValueAt(int row) {
    return getObjectAt(row);
  }

  public boolean isExpandable(int row) {
    return true;
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  public boolean hasChildRows() {
    return childRowsFound;
  }

  @Override
  protected boolean isGroupable() {
    return false;
  }

  @Override
  public void reload() {
    // Starts a new list before the inherited reload, so deferred rows from an earlier load are not
    // carried over.
    deferredRows = new ArrayList<>();
    super.reload();
  }

  @Override
  protected boolean isFilterable() {
    return true;
  }

  public List<ColumnDefinition<ControlObject>> getDeferredRows() {
    return deferredRows;
  }

  @Override
  protected void addColumns(List columns) {
    super.addColumns(columns);
    boolean untimed = probe.getMetaData().isCountOnly();
    boolean simple = probe.isSimple();
    // The id column is visible at first only for simple probes that are not count-only; the string
    // column below is visible for the non-simple ones. A count-only probe hides both.
    columns.add(new IdColumn().setPrimary(true).setInitiallyVisible(!untimed && simple));
    columns.add(new StringColumn(probe.getStringColumnName(), probe.getStringColumnType()).setInitiallyVisible(!untimed && !simple));
    Frontend frontend = (Frontend) walker.getApplication();
    if (probe.getMetaData().hasOpenCloseTimes()) {
      columns.add(new OpenTimeColumn(frontend));
      columns.add(new CloseTimeColumn(frontend));
    }
    int eventIndex = 0;
    ProbeMetaData metaData = probe.getMetaData();
    for (AdditionalDataDefinition eventDataDefinition : metaData.getAdditionalControlObjectData()) {
      EventColumn eventColumn = new EventColumn(eventIndex, eventDataDefinition);
      // A detail-only definition becomes a deferred row, not a table column; eventIndex still
      // counts it, so later columns keep their positions.
      if (eventDataDefinition.isShownInDetails()) {
        childRowsFound = true;
        deferredRows.add(eventColumn);
      } else {
          columns.add(eventColumn);
      }
      eventIndex++;
    }
    String[] eventStrings = metaData.getEventMetaData().getTypeNames();
    if (eventStrings != null && eventStrings.length > 0) {
      TypeColumn typeColumn = new TypeColumn(metaData);
      // The type column follows the event data: it is deferred when any event definition was, and
      // is a table column otherwise.
      if (childRowsFound) {
        deferredRows.add(typeColumn);
      }
      else {
        columns.add(typeColumn);
      }
    }
    String[] sumNames = metaData.getSumNames();
    // One set of sum columns per sum name, with indices 0, 1 and so on. With no sum names, a
    // single set at index 0 is named from the event.column message.
    if (sumNames.length > 0) {
      int sumIndex = 0;
      for (String sumName : sumNames) {
        addSumRows(metaData, sumIndex, sumName, columns);
        sumIndex++;
      }
    }
    else {
      addSumRows(metaData, 0, ProbeMessages.getString("event.column"), columns);
    }
  }

  @Override
  protected String getTotalText(long length) {
    return ProbeMessages.getString("total.from.control.objects", length);
  }

  private void addSumRows(ProbeMetaData eventMetaData, int sumIndex, String sumName, List columns) {
    // The count column is always added, but it is visible at first only for index 0 in a
    // count-only probe.
    columns.add(new CountColumn(sumIndex, sumName).setInitiallyVisible(sumIndex == 0 && eventMetaData.isCountOnly()));
    // A duration column needs the probe to be timed overall and this sum index to be timed.
    if (!eventMetaData.isUntimed()) {
      if (eventMetaData.isTimed(sumIndex)) {
        columns.add(new DurationColumn(walker, sumIndex, sumName));
      }
    }
    if (eventMetaData.getEventMetaData().getDisplayMode() == ValueDisplayMode.THROUGHPUT) {
      columns.add(new ThroughputColumn(walker, sumIndex, sumName));
    }
  }

  protected ControlObject acceptRow(ControlObject row) {
    // The state filter runs first; requireNonNull throws if the section has no filter chooser.
    // Returning null rejects the row.
    if (ControlObjectSection.matchesStateFilter(row, Objects.requireNonNull(((ControlObjectSection) walker.getTableSection()).getFilterChooser()).getSelectedValues())) {
      // Calls super.filterRow directly; calling this class's filterRow would loop back into
      // acceptRow.
      return (ControlObject) super.filterRow(row);
    }
    return null;
  }

  @Override
  public String getTableName() {
    return probe.getControlObjectName();
  }

  @Override
  protected Object filterRow(Object row) {
    return acceptRow((ControlObject) row);
  }
}
