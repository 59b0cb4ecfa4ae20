/*
 * Shows a probe's control objects as a hierarchical table of SampleCounter rows, each of which can
 * be expanded into a child ProbeTable. onProbeData takes each incoming response and, while holding
 * the model's lock, trims the shared rows list and merges the new counters into it by record id.
 * It then queues a TableRefreshTask on the Swing thread, which hands the list to the model and
 * restores selection and expansion. onInit builds the actions that configureMenu, configureToolbar
 * and updateSelectionState use afterwards. Rows are saved to and loaded from ProfileData under the
 * probe name.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.hover.HoverHierarchicalTable;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.swing.JideSwingUtilities;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.memory.controls.ViewMouseHelper;
import com.zendeno.frontend.i.f.probeview.AbstractProbeView;
import com.zendeno.frontend.view.probe.tracking.ValueSource;
import com.zendeno.frontend.views.probe.controlobjects.actions.ShowEventsAction;
import com.zendeno.frontend.view.probe.controlobjects.columns.CountColumn;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.actions.AddToTrackerMenu;
import com.zendeno.frontend.probe.actions.TrackProbeValueAction;
import com.zendeno.frontend.tree2.AggregationHost;
import com.zendeno.frontend.tree2.HostProvider;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ControlObjectsView extends AbstractProbeView implements HostProvider, ValueSource {

  private static final String VIEW_ID = "zendeno.views.probes.controlObjects";
  /**
   * Working list of SampleCounter rows, changed here only while the model lock is held.
   * TableRefreshTask, export and tracking read it. loadResults can swap in a different list
   * object, so don't keep a reference to it elsewhere.
   */
  ArrayList rows;
  private ShowEventsAction summaryPanel;
  private AddToTrackerMenu eventCharts;
  private ViewMouseHelper heapWalkerPanel;
  /**
   * Holds the selection model of the main table and of each open child table.
   * DetailComponentFactory adds and removes the child entries as rows expand and collapse.
   */
  ListSelectionModelGroup selectionGroup;

  public ControlObjectsView(ProbeDetailView probeDetailView) {
    super(probeDetailView, "Control Objects");
    this.rows = new ArrayList();
  }

  public ArrayList getRows() {
    return this.rows;
  }

  @Override
  public String getPanelTitle() {
    return "zendeno.views.probes.controlObjects";
  }

  @Override
  public AggregationHost getHostView() {
    // Only heap-walker control-object probes get a host view, and it is built non-detailed. For
    // every other probe callers get null.
    if (getProbeInfo().getAgentProbe().isHeapWalkerControlObject())
      return new DetailDialogSource(this, false);
    return null;
  }

  public ShowEventsAction getSummaryPanel() {
    return this.summaryPanel;
  }

  public AddToTrackerMenu getEventCharts() {
    return this.eventCharts;
  }

  public ViewMouseHelper getHeapWalkerPanel() {
    return this.heapWalkerPanel;
  }

  protected ProbeTableSettings createRowHelper() {
    return new ProbeTableSettings(this);
  }

  @Override
  protected String getSortLabel() {
    return getProbeInfo().getName();
  }

  @Override
  protected ProbeHierarchicalModel createModel() {
    return new ProbeHierarchicalModel(this, getProbeInfo());
  }

  @Override
  public void setHighlighted(boolean visible) {
    if (visible)
      reloadRows();
  }

  protected void reloadRows() {
    synchronized (((ProbeHierarchicalModel)getDataModel()).getLock()) {
      // Clears the list while holding the lock, so a merge in onProbeData cannot interleave, then
      // gives the now-empty list to the model.
      this.rows.clear();
      ((ProbeHierarchicalModel)getDataModel()).setRows(this.rows);
    }
  }

  @Override
  public void applyResults(ProfileData profileData) {
    // Saves a copy, so later trimming or merging of rows doesn't change the stored samples.
    profileData.getProbeData(getProbeName(), getProbeInfo().getAgentProbe()).setSamples(new ArrayList(this.rows));
  }

  @Override
  public void loadResults(ProfileData profileData) {
    synchronized (((ProbeHierarchicalModel)getDataModel()).getLock()) {
      // Swaps in the list held by the profile data. Nothing here refreshes the table.
      this.rows = profileData.getProbeData(getProbeName(), getProbeInfo().getAgentProbe()).getSamples();
    }
  }

  @Override
  protected boolean hasColumnFooter() {
    return true;
  }

  @Override
  protected BaseTableView createPopupMenu() {
    return new ProbeTableToolbar(this);
  }

  @Override
  protected void onProbeData(TrackedProbeResponse response) {
    synchronized (((ProbeHierarchicalModel)getDataModel()).getLock()) {
      // Trims before merging so the list starts under the cap, and again after in case new
      // counters pushed it over. The model lock is held throughout, so reloadRows and loadResults,
      // which take the same lock, cannot run in between.
      trimRows();
      mergeRows(response.getPrimaryEntries());
      mergeRows(response.getSecondaryEntries());
      trimRows();
    }
    // Called after the lock is released. The table update itself runs later on the event thread.
    scheduleRefresh();
  }

  public void scheduleRefresh() {
    SwingUtilities.invokeLater(new TableRefreshTask(this));
  }

  // Above the cap, sorts the rows and drops half of those before the first row with a zero offset
  private void trimRows() {
    // Probes flagged for uncapped events keep every row.
    if (getProbeInfo().getAgentProbe().isUncappedEvents())
      return;
    // The cap comes from getRowHeight on the session frame. Example: cap 8 and ten rows with end
    // values 5, 2, 9, 0, 7, 0, 3, 1, 0, 4. Sorting gives 1, 2, 3, 4, 5, 7, 9, 0, 0, 0. The first
    // zero is at index 7, so 7/2 = 3, and the rows ending 1, 2 and 3 are removed, leaving seven.
    if (this.rows.size() > ((FrontendFrame)getSession()).getRowHeight()) {
      Collections.sort(this.rows, new ValueComparator(this));
      // If no row has a zero end value, size stays at the full count and half of all rows are
      // dropped.
      int size = this.rows.size();

      for (int j = 0; j < this.rows.size(); j++) {
        if (((SampleCounter)this.rows.get(j)).getEndMillis() == 0) {
          size = j;
          break;
        }
      }

      this.rows.subList(0, size / 2).clear();
    }
  }

  /**
   * A counter whose record id is already present replaces that row in place, keeping its position;
   * otherwise it is appended. If a batch repeats an id, the last counter for that id wins.
   */
  protected void mergeRows(List counters) {
    for (SampleCounter counter : (List<SampleCounter>)counters) {
      int index = indexOfCounter(counter);
      if (index < 0)
        this.rows.add(counter);
      else
        this.rows.set(index, counter);
    }
  }

  /**
   * Linear scan comparing record ids with equals. Returns the position in rows, or -1.
   */
  private int indexOfCounter(SampleCounter counter) {
    int index = 0;
    for (SampleCounter row : (ArrayList<SampleCounter>)this.rows) {
      if (row.getRecordId().equals(counter.getRecordId()))
        return index;
      index += 1;
    }
    return -1;
  }

  @Override
  protected void onInit()
  {
    super.onInit();
    this.summaryPanel = new ShowEventsAction(this);
    Probe3 probe = getProbeInfo().getAgentProbe();
    // Tracking actions exist only when the probe can track control objects by id. Durations are
    // offered for non-throughput events, throughput for throughput events, and counts for both.
    if (probe.getTrackableObjects().contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID)) {
      List actions = new ArrayList();
      ProbeDetailView detailView = getDetailView();
      if (probe.getEventType() != EventType.THROUGHPUT)
        actions.add(new TrackProbeValueAction(detailView, this, ProbeValueType.TIMES, "Event Durations"));
      actions.add(new TrackProbeValueAction(detailView, this, ProbeValueType.COUNT, "Event Counts"));
      if (probe.getEventType() == EventType.THROUGHPUT)
        actions.add(new TrackProbeValueAction(detailView, this, ProbeValueType.THROUGHPUT, "Event Throughputs"));
      this.eventCharts = new AddToTrackerMenu(actions, getMetricName());
      // In a read-only session the tracker menu starts disabled, and updateSelectionState never
      // enables it.
      this.eventCharts.setEnabled(!((FrontendFrame)getSession()).getSessionControl().isReadOnly());
    }

    if (probe.isHeapWalkerControlObject())
      this.heapWalkerPanel = new ViewMouseHelper(this);
  }

  @Override
  protected void configureMenu(MenuBuilder menuBuilder)
  {
    super.configureMenu(menuBuilder);
    // eventCharts and heapWalkerPanel stay null unless onInit created them for this probe, so each
    // is added only when present.
    if (this.eventCharts != null) {
      menuBuilder.addItem(this.eventCharts.buildMenu(), MenuBuilder.PRIORITY_LOW);
    }
    if (this.heapWalkerPanel != null) {
      menuBuilder.addAction(this.heapWalkerPanel, MenuBuilder.PRIORITY_LOW);
    }
    menuBuilder.addAction(this.summaryPanel, MenuBuilder.PRIORITY_LOW);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
  }

  @Override
  protected void configureToolbar(ButtonBarBuilder buttonBar)
  {
    super.configureToolbar(buttonBar);
    // Same null checks as configureMenu. Here the summary action goes into the view group rather
    // than the low-priority slot.
    if (this.eventCharts != null) {
      buttonBar.addAction(this.eventCharts, ButtonBarBuilder.PRIORITY_LOW);
    }
    if (this.heapWalkerPanel != null) {
      buttonBar.addAction(this.heapWalkerPanel, ButtonBarBuilder.PRIORITY_LOW);
    }
    buttonBar.addAction(this.summaryPanel, ButtonBarBuilder.GROUP_VIEW);
  }

  public void openDetailsForSelected()
  {
    // Does nothing when no row is selected.
    SampleCounter counter = getSelectedObject();
    if (counter != null)
      getDetailView().showEvents(counter.getRecordId());
  }

  protected SampleCounter getSelectedObject()
  {
    // The selected view index is passed to the model unchanged. Sorting is switched off in
    // createTable.
    int selectedRow = getTable().getSelectedRow();
    if (selectedRow > -1) {
      return (SampleCounter)((ProbeHierarchicalModel)getDataModel()).getRow(selectedRow);
    }
    return null;
  }

  @Override
  protected void updateSelectionState(boolean enabled)
  {
    super.updateSelectionState(enabled);
    // The summary action needs exactly one selected row. With two or more it is disabled even when
    // enabled is true.
    this.summaryPanel.setEnabled((enabled) && (getTable().getSelectedRowCount() == 1));
    // In a read-only session the tracker menu keeps the disabled state set in onInit.
    if ((this.eventCharts != null) && (!((FrontendFrame)getSession()).getSessionControl().isReadOnly())) {
      this.eventCharts.setEnabled(enabled);
    }
    if (this.heapWalkerPanel != null)
      this.heapWalkerPanel.setEnabled(enabled);
  }

  public void showObjectDetails(Long id)
  {
    // Filters the table on the given id through the row filter, applied to the column of type
    // CountColumn.
    Column column = ((ProbeHierarchicalModel)getDataModel()).findColumnByType(CountColumn.class);
    ((ProbeTableSettings)getRowFilter()).setFilter(column, id.toString());
  }

  @Override
  public String getProbeName()
  {
    return "ProbeControlObjects";
  }

  @Override
  protected JTable createTable() {
    HoverHierarchicalTable hoverHierarchicalTable = new HoverHierarchicalTable();
    // Sorting is off and column 0 holds the expand control. The main table's selection model joins
    // selectionGroup, and DetailComponentFactory builds the child panel for each expanded row.
    hoverHierarchicalTable.setSortable(false);
    hoverHierarchicalTable.setHierarchicalColumn(0);

    hoverHierarchicalTable.setMarginBackground(hoverHierarchicalTable.getBackground());
    hoverHierarchicalTable.setAutoRefreshOnRowUpdate(true);

    this.selectionGroup = new ListSelectionModelGroup();
    this.selectionGroup.add(hoverHierarchicalTable.getSelectionModel());
    hoverHierarchicalTable.setComponentFactory(new DetailComponentFactory(this));
    return hoverHierarchicalTable;
  }

  ListSelectionModel getSelectionModelOf(Component component) {
    return getTableOf(component).getSelectionModel();
  }

  JTable getTableOf(Component component) {
    // Returns the first JTable found inside the component. This is how child panels are mapped
    // back to their table and selection model.
    return (JTable)JideSwingUtilities.getFirstChildOf(JTable.class, component);
  }

  @Override
  public void refreshRowHeights() {
    ((HoverHierarchicalTable)getTable()).dismiss();
  }

  public void collapseAllRows2() {
    ((HierarchicalTable)getTable()).collapseAllRows();
  }

  @Override
  protected void addHeaders(List names) {
    // Adds one header per child column after the base headers, in the same order that fillRow adds
    // the values.
    super.addHeaders(names);
    for (Iterator iterator = ((ProbeHierarchicalModel)getDataModel()).getChildRows().iterator(); iterator.hasNext(); ) {
      Column column = (Column)iterator.next();
      names.add(column.getName());
    }
  }

  @Override
  protected boolean fillRow(int row, List values) {
    // When the base class rejects the row, stops without adding child values.
    if (!super.fillRow(row, values))
      return false;
    SampleCounter counter = (SampleCounter)((ProbeHierarchicalModel)getDataModel()).getRow(row);
    for (Iterator iterator = ((ProbeHierarchicalModel)getDataModel()).getChildRows().iterator(); iterator.hasNext(); ) {
      Column column = (Column)iterator.next();
      // Each value is drawn through the column's own renderer, unselected and unfocused, so the
      // exported text matches what the cell shows. Only JLabel renderers give text; any other
      // renderer is reported on standard error and adds no value.
      JComponent rendererComponent = (JComponent)column.getRenderer().getTableCellRendererComponent(getTable(), column.getCellValue(counter), false, false, row, column.getColumnIndex());
      if ((rendererComponent instanceof JLabel))
        values.add(((JLabel)rendererComponent).getText());
      else
        System.err.println(rendererComponent.getClass().getName() + " not handled for CSV export");
    }
    return true;
  }

  protected boolean isExportEnabled() {
    return true;
  }

  public SampleCounter findRowById(Long id) {
    // Linear search by record id. Returns null when no row matches.
    for (SampleCounter counter : (ArrayList<SampleCounter>)this.rows) {
      if (counter.getRecordId().equals(id)) {
        return counter;
      }
    }
    return null;
  }

  public String getMetricName() {
    return getProbeInfo().getName();
  }

  @Override
  public TrackingInfo getTrackingInfo(ProbeValueType valueType)
  {
    // Returns null when nothing is selected. Otherwise it builds tracking info from the record ids
    // of all selected rows, as strings, tracked as control objects by id with the requested value
    // type.
    int[] selectedRows = getTable().getSelectedRows();
    if (selectedRows.length == 0) {
      return null;
    }
    List ids = new ArrayList();
    for (int i : selectedRows) {
      ids.add(String.valueOf(((SampleCounter)((ProbeHierarchicalModel)getDataModel()).getRow(i)).getRecordId()));
    }
    return new TrackingInfo((String[])ids.toArray(new String[ids.size()]), ProbeObjectType.CONTROL_OBJECT_FROM_ID, valueType);
  }

  @Override
  protected FilterBar createRowFilter()
  {
    return createRowHelper();
  }

  @Override
  protected MonitorTableModel createRowModel() {
    return createModel();
  }
}
