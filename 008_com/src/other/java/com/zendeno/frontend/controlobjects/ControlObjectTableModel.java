/*
 * Builds the columns of the control object main table from the probe's PayloadEntry and marks
 * every row as expandable into a detail view. addColumns adds fixed ID, name, start and end
 * columns, then one ProbeFieldColumn per additional data descriptor. Nested descriptors go into a
 * separate childColumns list instead of the table, and a single hasChildren flag then turns on the
 * child rows for all rows. After that come an optional type column and event columns, one set per
 * sum name.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.agent.probe.events.EventCategory;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.columns2.ProbeFieldColumn;
import com.zendeno.frontend.columns2.CountColumn;
import com.zendeno.frontend.columns2.DurationColumn;
import com.zendeno.frontend.columns2.EndTimeColumn;
import com.zendeno.frontend.columns2.IdColumn;
import com.zendeno.frontend.columns2.StartTimeColumn;
import com.zendeno.frontend.columns2.SumColumn;
import com.zendeno.frontend.columns2.TextColumn;
import com.zendeno.frontend.columns2.ThroughputColumn;
import com.zendeno.frontend.columns2.TypeColumn;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probeviews.ProbeTableView;
import com.zendeno.frontend.views.probes.timeline.ProbeStateFilter;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.table.FilteredTableModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Table model for the control objects view.
 */
public class ControlObjectTableModel extends FilteredTableModel<TimedFrame> implements HierarchicalTableModel {

  private ControlObjectsView view;
  private ProbeItem probeSession;
  /**
   * Set once any nested descriptor is seen and not cleared again here, so hasChild gives the same
   * answer for every row.
   */
  private boolean hasChildren;
  /**
   * Columns for nested descriptors. They are shown in the expanded detail view and added to CSV
   * export rather than shown as main-table columns.
   */
  private List<DataColumn<TimedFrame>> childColumns;

  public ControlObjectTableModel(ControlObjectsView view, ProbeItem probeSession) {
    super(view);
    this.view = view;
    this.probeSession = probeSession;
     initColumns();
  }

  public boolean hasChild(int rowIndex) {
     return hasChildren;
  }

  public boolean isHierarchical(int columnIndex) {
     return true;
  }

  public Object getChildValueAt(int rowIndex) {
     // The child value handed to the hierarchical table is the row's TimedFrame itself, which
     // ControlObjectsView passes to a new ControlObjectDetailTable.
     return getRow(rowIndex);
  }

  public boolean isExpandable(int rowIndex) {
     return true;
  }

  @Override
  protected boolean hasColumns() {
     return false;
  }

  @Override
  public void rebuildColumns() {
     // Recreated before the base rebuild so that addColumns, which appends nested columns here,
     // starts from an empty list and does not append to a null one.
     childColumns = new ArrayList<DataColumn<TimedFrame>>();
     super.rebuildColumns();
  }

  public List<DataColumn<TimedFrame>> getChildColumns() {
     return childColumns;
  }

  @Override
  protected void addColumns(List<DataColumn<TimedFrame>> columns) {
    super.addColumns(columns);

    // The ID column is registered as a filter column, and ControlObjectsView.openObjectById finds
    // and selects rows through it.
    columns.add(addFilterColumn(new IdColumn().setSummed(true)));
    columns.add(addFilterColumn(
            new TextColumn(probeSession.getNameLabel()).setVisible(true)));

    MainWindow mainWindow = view.getMainWindow();
    columns.add(new StartTimeColumn(mainWindow));
    columns.add(new EndTimeColumn(mainWindow));

    PayloadEntry control = probeSession.getControl();

    // Counts every descriptor, nested or not, so each ProbeFieldColumn's index is the descriptor's
    // position in the payload's data list.
    int index = 0;
    for (AdditionalDataDescriptor info : (List<AdditionalDataDescriptor>)control.getAdditionalControlObjectData()) {
      ProbeFieldColumn column = new ProbeFieldColumn(index, info);
      // String-valued descriptors are filterable even when nested, so a nested field can be
      // filtered on although it gets no main-table column.
      if (ProbeTableView.isStringValue(info)) {
         addFilterColumn(column);
      }
      if (info.isNested()) {
        hasChildren = true;
        childColumns.add(column);
      } else {
        columns.add(column);
      }
      index++;
    }

    String[] customOpenTypeNames = control.getCustomOpenTypeNames();
    // The type column is added only when custom type names exist and no descriptor is nested.
    if (customOpenTypeNames != null && customOpenTypeNames.length > 0 && !hasChildren) {
      columns.add(new TypeColumn(control));
    }

    String[] sumNames = control.getSumNames();
    // Each sum name gets its own event columns, with eventType equal to the name's position. For
    // names {"A","B"}, A gets type 0 and B gets type 1. With no sum names, a single set labeled
    // "Event" gets type 0.
    if (sumNames.length > 0) {
      int eventType = 0;
      for (String name : sumNames) {
        addEventColumns(control, eventType, name, columns);
        eventType++;
      }
    } else {
      addEventColumns(control, 0, "Event", columns);
    }
  }

  private void addEventColumns(PayloadEntry control, int eventType, String name, List<AdditionalDataDescriptor> unused, List<DataColumn<TimedFrame>> columns) {
  }
}
