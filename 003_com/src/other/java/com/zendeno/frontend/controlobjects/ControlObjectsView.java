package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.toolbars.FooterBar;
import com.welneria.framework.gui.toolbars.ToolBar;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.events.EventKind;
import com.zendeno.agent.probe.structures.ProbeObject;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collections.LongHashSet;
import com.zendeno.agent.util.collections.LongProcedure;
import com.zendeno.agent.util.collections.LongSet;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.config.views.ProbeViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.core.session.SessionMap;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.heapwalker.session.HeapWalkerSession;
import com.zendeno.frontend.ui.table.GridView;
import com.zendeno.frontend.ui.table.cells.CellText;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.grid.NestedTable;
import com.zendeno.frontend.ui.table.grid.RowSource;
import com.zendeno.frontend.ui.table.grid.models.GridPanel;
import com.zendeno.frontend.ui.table.grid.models.RowListModel;
import com.zendeno.frontend.views.heapwalker.ActionResult;
import com.zendeno.frontend.views.heapwalker.Selectable;
import com.zendeno.frontend.views.heapwalker.ViewBase;
import com.zendeno.frontend.views.heapwalker.links.HeapWalkerLink;
import com.zendeno.frontend.probeview.EventTreeView;
import com.zendeno.frontend.probeview.Messages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;
import com.zendeno.frontend.views.probeview.base.ControlObjectDelta;
import com.zendeno.frontend.views.probeview.base.ProbeDataListener;
import com.zendeno.frontend.views.probeview.base.UpdateBatch;
import com.zendeno.frontend.views.probeview.base.actions.HotSpotTracker;
import com.zendeno.frontend.views.probeview.base.actions.HotSpotTrackerTools;
import com.zendeno.frontend.views.probeview.base.actions.ViewToolbar;
import com.zendeno.frontend.views.probeview.controlobjects.columns.SummaryRow;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * View that displays the {@link ControlObject}s of a probe. Provides toolbar actions to track selected objects and show
 * selected objects in the heap walker.
 */
public class ControlObjectsView extends AbstractDataView implements Selectable, ProbeDataListener, EventTreeView
{
  /** Type name of the view. */
  public static final String TYPE_NAME = "ProbeControlObjects";

  /** List of currently loaded {@link ControlObject}s. */
  private List<ControlObject> controlObjects = new ArrayList<>();

  /** Toolbar at the bottom of the view. */
  private ViewToolbar toolbar;

  /** Toolbar button group to track control objects. */
  private HotSpotTrackerTools trackerButtons;

  /** Heap walker toolbar button, only present for heap walker control objects. */
  private HeapWalkerLink heapWalkerLink;

  /**
   * Constructor.
   * 
   * @param viewContainer the container for this view
   */
  public ControlObjectsView(ProbeViewContainer viewContainer)
  {
    super(viewContainer, Messages.getString("control.objects.view.title"));

    initComponents();
    initListeners();
  }

  /**
   * @return list of currently loaded {@link ControlObject}s
   */
  public List<ControlObject> getControlObjects()
  {
    return controlObjects;
  }

  /**
   * @return action result to open the heap walker
   */
  @Override
  public ActionResult getActionResult()
  {
    if (getProbeState().getProbeHandle().isHeapWalkerControlObject())
    {
      return new HeapWalkerOption(false);
    }
    return null;
  }

  /**
   * @return the toolbar at the bottom of the view
   */
  public ViewToolbar getToolbar()
  {
    return toolbar;
  }

  /**
   * @return tracker buttons to tracks selected control objects
   */
  public HotSpotTrackerTools getTrackerButtons()
  {
    return trackerButtons;
  }

  /**
   * @return heap walker toolbar button, only present for heap walker control objects
   */
  public HeapWalkerLink getHeapWalkerLink()
  {
    return heapWalkerLink;
  }

  protected ControlObjectTableBase createTableModel()
  {
    return new ControlObjectTableBase(this);
  }

  protected ControlObjectTableModel createRowModel2()
  {
    return new ControlObjectTableModel(this, getProbeState());
  }

  @Override
  public void dataChanged(boolean force)
  {
    if (!isViewActive())
      return;
    if (force)
    {
      refreshRows();
      getViewContainer().refreshView();
    }
  }

  /**
   * Clear the old rows and reloads the row model. WARNING:This method does NOT update the UI. You need to call
   * {@link #updateView2()} to do this.
   */
  protected void refreshRows()
  {
    // The list and row model are reset under the view lock so an incoming update cannot merge into
    // a half-cleared list.
    synchronized (getLock())
    {
      controlObjects.clear();
      ((ControlObjectTableModel) getRowModel()).setSourceRows(controlObjects);
    }
  }

  @Override
  public void sessionMapChanged(SessionMap sessionMap)
  {
  }

  protected ControlObjectListModel createListModel()
  {
    return new ControlObjectListModel(this);
  }

  @Override
  public void viewActivated()
  {
    super.viewActivated();
    updateView2();
  }

  /**
   * @return the settings of this probe
   */
  public ProbeViewSettings getMetaData()
  {
    return getProbeContext().getProbeSettings();
  }

  @Override
  protected void refreshData()
  {
    getViewContainer().requestData(false);
  }

  /**
   * Apply an update delta to this view.
   * 
   * @param clear clear the existing contents
   * @param delta the update delta
   * @param updateBatch the batch of the update
   * @param scrollToStart scroll the table to its start
   */
  public void applyUpdate(boolean clear, ControlObjectDelta delta, UpdateBatch<ControlObject> updateBatch,
      boolean scrollToStart)
  {
    // Clear and merge both mutate controlObjects, so they run under the lock; the UI refresh
    // follows outside it.
    synchronized (getLock())
    {
      updateBatch.setCleared(clear);
      ControlObjectTableModel tableModel = (ControlObjectTableModel) getRowModel();
      if (clear)
      {
        List<ControlObject> allObjects = delta.getObjects();
        // On clear the delta's list replaces the current list directly, and the total is taken
        // from the batch count.
        setControlObjects(allObjects);
        tableModel.setTotal(Long.valueOf(updateBatch.getCount()));
      }
      else
        mergeUpdate(delta, updateBatch);
    }

    if (isViewActive())
    {
      updateView2();
      ((ControlObjectTableBase) getGridPanel()).refresh(scrollToStart);
    }
  }

  @Override
  public GridView.ConfigFactory<HeapWalkerSession> getConfigFactory()
  {
    if (!getProbeState().getProbeHandle().isUntimed())
      return () -> new HeapWalkerSession((FrontendSession) getSession(), getProbeState());
    else
      return null;
  }

  /**
   * Sets the current control objects to the table and calculates various view components from the table model.
   */
  protected void updateView2()
  {
    // Table changes run on the Swing event thread; hierarchy is switched on only when the model
    // found detail rows.
    SwingUtilities.invokeLater(() ->
    {
      NestedTable<ControlObject> table = getNestedTable();
      table.setRows(controlObjects);
      table.setHierarchical(((ControlObjectTableModel) getRowModel()).hasChildren());
    });
  }

  /**
   * merges the delta with the current control object list
   * 
   * @param delta the delta to merge
   * @param updateBatch the update batch to merge
   */
  protected void mergeUpdate(ControlObjectDelta delta, UpdateBatch<ControlObject> updateBatch)
  {
    List<ControlObject> objects = delta.getObjects();
    // Every id in the delta's objects is a candidate, since incoming objects replace existing
    // entries with the same id.
    LongSet removedCandidates = new LongHashSet(objects.size());
    for (ControlObject object: objects)
      removedCandidates.add(object.getId());
    // Removed ids are the candidates plus delta removals that are either candidates or listed in
    // the delta's object ids.
    LongSet removedIds = computeRemovedIds(delta, removedCandidates);

    /*
     * first remove all removedIds from calculated sums
     */
    List<ColumnDefinition<ControlObject>> calculatedColumns = ((ControlObjectTableModel) getRowModel()).getColumns().stream()
        .filter(col -> col.getSummaryMode() == ColumnDefinition.SummaryMode.CALCULATE).toList();
    Predicate<ControlObject> objectFilter = delta.getObjectFilter();
    // An object is subtracted only if its id is removed, but dropped from the list if it also
    // matches the filter. Replaced objects are re-added below.
    controlObjects.removeIf(o ->
    {
      int id = o.getId();
      if (removedIds.contains(id))
      {
        // subtract from calculated columns
        for (ColumnDefinition<ControlObject> column: calculatedColumns)
          column.subtract(o);
      }
      // remove by id and since entries can be replaced remove by object filter
      return objectFilter.test(o) || removedCandidates.contains(id);
    });

    /* add remaining objects. */
    controlObjects.addAll(objects);
    ((ControlObjectTableModel) getRowModel()).setTotal(
        Long.valueOf(((ControlObjectTableModel) getRowModel()).getTotal() + updateBatch.getCount() - removedIds.size()));
  }

  /**
   * Computes the resulting set of removed ids from this view after applying the delta.
   * 
   * @param delta the delta to apply
   * @param removedCandidates the removed ids from the delta's object list
   * @return the removed ids after applying the delta
   */
  private LongSet computeRemovedIds(ControlObjectDelta delta, LongSet removedCandidates)
  {
    LongSet removedIds = delta.getRemovedIds();
    LongSet objectIds = delta.getObjectIds();
    // The result starts as a copy of the candidates, so candidates count as removed even if the
    // delta does not list them.
    var lhs = new LongHashSet(removedCandidates);
    removedIds.forEach((LongProcedure) id ->
    {
      if (removedCandidates.contains(id) || objectIds.contains(id))
        lhs.add(id);
    });
    return lhs;
  }

  /**
   * Sets the displayed control objects.
   * 
   * @param allObjects the new list of objects to display
   */
  protected void setControlObjects(List<ControlObject> allObjects)
  {
    controlObjects = allObjects;
  }

  @Override
  public void sortOrderChanged(boolean fireSortChanged)
  {
    super.sortOrderChanged(fireSortChanged);
    if (fireSortChanged)
      refreshAndReload();
  }

  @Override
  public void filterChanged()
  {
    super.filterChanged();
    refreshAndReload();
  }

  /**
   * Invalidates the row model and requests the data again.
   */
  private void refreshAndReload()
  {
    ((ControlObjectTableModel) getRowModel()).invalidate();
    getViewContainer().requestData(true);
  }

  @Override
  protected void createActions()
  {
    super.createActions();
    toolbar = new ViewToolbar(this, true, true);
    ProbeHandle probeHandle = getProbeState().getProbeHandle();
    // Trackers exist only if the probe can track control objects by id; in snapshots the buttons
    // stay disabled.
    if (probeHandle.getTrackableObjects().contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID))
    {
      List<HotSpotTracker> trackers = new ArrayList<>();
      ProbeViewContainer viewContainer = getViewContainer();

      // Duration tracking is offered only for timed probes, throughput only for throughput events.
      if (!probeHandle.isUntimed())
      {
        trackers.add(new HotSpotTracker(viewContainer, this, ProbeValueType.TIMES,
            Messages.getString("event.durations.tracker.action")));
      }
      trackers.add(new HotSpotTracker(viewContainer, this, ProbeValueType.COUNT,
          Messages.getString("event.counts.tracker.action")));
      if (probeHandle.getEventMetaData().getKind() == EventKind.THROUGHPUT)
      {
        trackers.add(new HotSpotTracker(viewContainer, this, ProbeValueType.THROUGHPUT,
            Messages.getString("event.throughputs.tracker.action")));
      }

      trackerButtons = new HotSpotTrackerTools(trackers, getChartName());
      trackerButtons.setEnabled(!((FrontendSession) getSession()).getSessionInfo().isSnapshot());
    }
    if (probeHandle.isHeapWalkerControlObject())
      heapWalkerLink = new HeapWalkerLink(this);
  }

  @Override
  protected void fillToolBar(ToolBar viewToolBar)
  {
    super.fillToolBar(viewToolBar);
    // Tracker and heap walker controls are null when the probe does not support them, so each is
    // added only if created.
    if (trackerButtons != null)
      viewToolBar.add(trackerButtons.getComponent(), ToolBar.RIGHT);
    if (heapWalkerLink != null)
      viewToolBar.add(heapWalkerLink, ToolBar.RIGHT);
    viewToolBar.add(toolbar, ToolBar.RIGHT);
    viewToolBar.addSeparator(ToolBar.RIGHT);
  }

  @Override
  protected void fillFooterBar(FooterBar viewFooterBar)
  {
    super.fillFooterBar(viewFooterBar);
    if (trackerButtons != null)
      viewFooterBar.addGroup(trackerButtons, FooterBar.RIGHT);
    if (heapWalkerLink != null)
      viewFooterBar.add(heapWalkerLink, FooterBar.RIGHT);
    viewFooterBar.add(toolbar, FooterBar.RIGHT);
  }

  @Override
  public void showSelection()
  {
    int[] selectedIds = getSelectedControlObjectIds();
    if (selectedIds.length > 0)
      getViewContainer().showControlObjects(selectedIds);
  }

  /**
   * @return view row indices converted to control object ids array of the current selection selected
   */
  protected int[] getSelectedControlObjectIds()
  {
    ControlObjectTableModel tableModel = (ControlObjectTableModel) getRowModel();
    // Selected view rows are mapped through the row model to the object ids the container expects.
    return Arrays.stream(getNestedTable().getSelectedRows())
        .mapToObj(tableModel::getRowObject)
        .mapToInt(ProbeObject::getId)
        .toArray();
  }

  @Override
  protected boolean isSortedByDefault()
  {
    return false;
  }

  @Override
  protected void setActionsEnabled(boolean enabled)
  {
    super.setActionsEnabled(enabled);

    // The view toolbar needs at least one selected row as well as the enabled flag.
    toolbar.setEnabled(enabled && getNestedTable().getSelectedRowCount() > 0);
    // Tracker buttons are never re-enabled for a snapshot session.
    if (trackerButtons != null && !((FrontendSession) getSession()).getSessionInfo().isSnapshot())
      trackerButtons.setEnabled(enabled);
    if (heapWalkerLink != null)
      heapWalkerLink.setEnabled(enabled);
  }

  public void openRowsInHeapWalker(int[] rows)
  {
    ControlObjectTableModel tableModel = (ControlObjectTableModel) getRowModel();
    ColumnDefinition<ControlObject> summaryColumn = tableModel.getColumn(SummaryRow.class);
    ((ControlObjectTableBase) getGridPanel()).selectRows(summaryColumn, rows);
  }

  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  protected NestedTable<ControlObject> createNestedTable(DefaultListSelectionModel listSelectionModel)
  {
    return new NestedTable<ControlObject>(this, listSelectionModel)
    {
      @Override
      protected JTable getTableFor(ControlObject value)
      {
        return new ControlObjectDetailTable(value, ControlObjectsView.this);
      }

      @Override
      protected ControlObject castItem(Object value)
      {
        return (ControlObject) value;
      }

      @Override
      protected CellText getItemAt(JTable nestedTable, int row)
      {
        // Text is read from model column 1; a String value is used as is, otherwise the label
        // renderer's text when there is one.
        Object value = nestedTable.getModel().getValueAt(row, 1);
        TableCellRenderer cellRenderer = nestedTable.getCellRenderer(row, 1);
        Component renderer = cellRenderer.getTableCellRendererComponent(nestedTable, value, false, false, 0, 0);
        String text;
        if (value instanceof String || !(renderer instanceof JLabel))
          text = value.toString();
        else
          text = ((JLabel) renderer).getText();
        return new CellText(text);
      }

      @Override
      protected boolean isSameItem(ControlObject item1, ControlObject item2)
      {
        // Items match by object id; null on either side never matches.
        return item1 != null && item2 != null && item1.getObjectId() == item2.getObjectId();
      }
    };
  }

  public NestedTable<ControlObject> getNestedTable()
  {
    return (NestedTable<ControlObject>) super.getTable();
  }

  @Override
  protected void addExportHeaders(List dataHeaders)
  {
    super.addExportHeaders(dataHeaders);
    // Child rows are not table columns, so their names are appended to the export headers here.
    for (ColumnDefinition<ControlObject> column: ((ControlObjectTableModel) getRowModel()).getChildRows())
      dataHeaders.add(column.getName());
  }

  @Override
  protected boolean addExportLine(int row, List dataLine)
  {
    if (!super.addExportLine(row, dataLine))
      return false;
    // Each child row value is exported as its rendered label text; other renderers are skipped
    // with an error line, leaving that line shorter.
    ControlObject object = ((ColumnTableModel<ControlObject>) getRowModel()).getRowObject(row);
    for (ColumnDefinition<ControlObject> column: ((ControlObjectTableModel) getRowModel()).getChildRows())
    {
      TableCellRenderer cellRenderer = column.getRenderer();
      JComponent renderer = (JComponent) cellRenderer.getTableCellRendererComponent(getNestedTable(), column.getValue(object),
          false, false, row, column.getModelIndex());
      if (renderer instanceof JLabel)
        dataLine.add(((JLabel) renderer).getText());
      else
        System.err.println(renderer.getClass().getName() + " not handled for CSV export");
    }
    return true;
  }

  @Override
  public boolean canExport()
  {
    return true;
  }

  /**
   * @param id the id to look for
   * @return the control object or <code>null</code> if not found
   */
  public ControlObject findControlObjectById(long id)
  {
    // Linear scan by object id; returns null when nothing matches.
    for (ControlObject object: controlObjects)
    {
      if (object.getObjectId() == id)
        return object;
    }
    return null;
  }

  /**
   * @return name of the control objects
   */
  public String getChartName()
  {
    return getProbeState().getControlObjectsName();
  }

  /**
   * @param valueType the value type to track
   * @return the tracking object for selected control objects
   */
  @Override
  public TrackingInfo getTrackingInfo(ProbeValueType valueType)
  {
    // Returns null when nothing is selected, so no tracking is started.
    int[] selectedRows = getNestedTable().getSelectedRows();
    if (selectedRows.length == 0)
      return null;
    List<String> allIds = new ArrayList<>();
    for (int row: selectedRows)
      allIds.add(String.valueOf(((ColumnTableModel<ControlObject>) getRowModel()).getRowObject(row).getObjectId()));

    return new TrackingInfo(allIds.toArray(new String[0]), ProbeObjectType.CONTROL_OBJECT_FROM_ID, valueType);
  }

  /**
   * @return all non-calculated ids
   */
  public LongSet getNonCalculatedIds()
  {
    // Calculated objects are left out of the result.
    LongSet retval = new LongHashSet();
    for (ControlObject object: controlObjects)
    {
      if (!object.isCalculated())
        retval.add(object.getObjectId());
    }
    return retval;
  }

  @Override
  public void cleanup()
  {
    super.cleanup();
    getViewContainer().cleanup();
  }

  @Override
  public ViewSettings getViewSettings()
  {
    return getMetaData();
  }

  @Override
  protected RowListModel createRowListModel()
  {
    return createListModel();
  }

  @Override
  protected GridPanel createGridPanel()
  {
    return createTableModel();
  }

  @Override
  protected RowSource createRowSource()
  {
    return createListModel();
  }

  @Override
  protected JTable createTable(DefaultListSelectionModel listSelectionModel)
  {
    return createNestedTable(listSelectionModel);
  }

  @Override
  protected ColumnTableModel createColumnTableModel()
  {
    return createRowModel2();
  }

  @Override
  public JTable getTable()
  {
    return getNestedTable();
  }

  /**
   * Handles the open selected in heap walker action.
   */
  protected class HeapWalkerOption extends ViewBase
  {
    /**
     * True selects all instances loaded by the object; false selects the object itself.
     */
    private boolean instancesOnly;

    protected HeapWalkerOption(boolean instancesOnly)
    {
      this.instancesOnly = instancesOnly;
    }

    @Override
    public ActionResult.ViewState getViewState()
    {
      return new ActionResult.ViewState()
      {
        @Override
        public String getClassName()
        {
          return getProbeState().getControlObjectClassName();
        }

        @Override
        public int[] getSelectedIds()
        {
          return getSelectedControlObjectIds();
        }

        @Override
        public boolean isInstancesOnly()
        {
          return instancesOnly;
        }

        @Override
        public String getProbeName()
        {
          // Names are lower-cased for use in the heap walker text.
          return getProbeState().getProbeName().toLowerCase();
        }

        @Override
        public String getObjectsName()
        {
          return getProbeState().getControlObjectsName().toLowerCase();
        }
      };
    }
  }
}
