/*
 * A probe view that keeps a list of control-object frames, merges incoming probe data into it and
 * shows it in a hierarchical table whose rows expand into ControlObjectDetailTable panels. Data
 * arrives in handleProbeData, which trims and merges the shared controlObjects list under the
 * model lock. It then rebuilds the table on the event dispatch thread, carrying selection and
 * expanded rows across the reload by object ID. createTable puts the main table's selection model
 * and each detail table's selection model into one group, adding a model when a child panel is
 * created and removing it when the panel is destroyed. Action, menu, toolbar, CSV and tracker
 * support build on the same selection.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.swing.JideSwingUtilities;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.events.EventCategory;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.response.ProbeEventDataResponse;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.views.probes.controlobjects.actions.ShowEventsAction;
import com.zendeno.frontend.columns2.IdColumn;
import com.zendeno.frontend.probe.tracker.actions.AddSelectionToTrackerMenu;
import com.zendeno.frontend.probe.tracker.actions.AddToTrackerAction;
import com.zendeno.frontend.probeviews.ProbeTableView;
import com.zendeno.frontend.probeviews.TrackingInfoProvider;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.ui.components.table.TableSelector;
import com.sylanex.ui.widgets.TableWrapper;
import com.sylanex.ui.widgets.menus.ToolbarLayout;
import com.sylanex.ui.widgets.tables.SortableTable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * Probe view that shows control objects in a hierarchical table.
 */
public class ControlObjectsView extends ProbeTableView<TimedFrame,ControlObjectTableModel,ControlObjectsTable> implements TrackingInfoProvider {
   private static final String VIEW_ID = "zendeno.views.probes.controlObjects";

   /**
    * Shared with the table model through setRows, and changed under the model lock in
    * reloadObjects, loadState and handleProbeData.
    */
   private ArrayList<TimedFrame> controlObjects = new ArrayList<>();

   private ShowEventsAction selectAction;
   /**
    * Stays null unless the probe can track control objects by ID, so every use checks for null
    * first.
    */
   private AddSelectionToTrackerMenu eventChartPanel;

   /**
    * Holds the main table's selection model plus one model per expanded detail table, added and
    * removed as child panels come and go.
    */
   private ListSelectionModelGroup selectionGroup;

   public ControlObjectsView(ProbeCard probe) {
      super(probe, "Control Objects");
   }

   @Override
   public String getViewId() {
      return VIEW_ID;
   }

   public ShowEventsAction getSelectAction() {
      return selectAction;
   }

   public AddSelectionToTrackerMenu getEventChartPanel() {
      return eventChartPanel;
   }

   @Override
   protected ControlObjectsTable createSelector() {
      return new ControlObjectsTable(this);
   }

   @Override
   protected String getTitle() {
      return getProbeItem().getProbeName();
   }

   @Override
   protected ControlObjectTableModel createModel() {
      return new ControlObjectTableModel(this, getProbeItem());
   }

   @Override
   public void onVisibilityChanged(boolean visible) {
      if (visible) {
         reloadObjects();
      }
   }

   protected void reloadObjects() {
      // Emptying the list and handing it to the model leaves the table empty when the view becomes
      // visible.
      synchronized (getModel().getLock()) {
         controlObjects.clear();
         getModel().setRows(controlObjects);
      }
   }

   @Override
   public void saveState(AnalysisSettings file) {
      createQuery(file).save(new ArrayList<TimedFrame>(controlObjects));
   }

   @Override
   public void loadState(AnalysisSettings file) {
      synchronized (getModel().getLock()) {
         controlObjects = createQuery(file).load();
      }
   }

   @Override
   protected boolean supportsDetails() {
      return true;
   }

   @Override
   protected TableSelector createDetailSelector() {
      return new ControlObjectsDetailTable(this);
   }

   @Override
   protected void handleProbeData(ProbeEventDataResponse rsp) {
      synchronized (getModel().getLock()) {
         // Trims before merging to bound the list size during the merge, and again after, because
         // new objects can push it past the limit. New objects are merged before updates, so an
         // update for an object added in the same response replaces that entry.
         trimOldest();
         mergeObjects(rsp.getNewObjects());
         mergeObjects(rsp.getUpdatedObjects());
         trimOldest();
      }

      // Rebuild the table on the event dispatch thread, restoring selection and expanded rows
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            HierarchicalTable table = (HierarchicalTable)getMainTable();

            // Find selection and expanded state
            int rowCount = table.getRowCount();
            int[] selectedRows = table.getSelectedRows();
            int detailSelectionIndex = -1;
            ControlObjectTableModel g = getModel();

            List<Long> selected = new ArrayList<>();
            if (selectedRows.length > 0) {
               for (int i : selectedRows) {
                  // Rows are remembered by object ID, not index, because setRows below can reorder
                  // rows or drop them through trimming.
                  selected.add(g.getItemAt(i).getThreadId2());
               }
            } else {
               // With nothing selected in the main table, it looks for an expanded row whose
               // detail table has a selection. Its minimum selected index is kept for restoring,
               // and if several match, the last one wins.
               for (int i = 0; i < rowCount; i++) {
                  if (table.isExpanded(i)) {
                     ListSelectionModel selectionModel =
                             getSelectionModel2(table.getChildComponentAt(i));
                     int selectionIndex = selectionModel.getMinSelectionIndex();
                     if (selectionIndex > -1) {
                        detailSelectionIndex = selectionIndex;
                        selected.add(g.getItemAt(i).getThreadId2());
                     }
                  }
               }
            }
            List<Long> expanded = new ArrayList<>();
            for (int i = 0; i < rowCount; i++) {
               if (table.isExpanded(i)) {
                  expanded.add(g.getItemAt(i).getThreadId2());
               }
            }

            // Collapsing first destroys the child panels, which also removes their selection
            // models from the group before the rows are replaced.
            table.collapseAllRows();
            g.setUpdating(true);
            table.clearSelection();
            g.setRows(controlObjects);
            for (Long objectId : selected) {
               // IDs whose object was trimmed away get index -1 and are skipped.
               int index = g.indexOfId(objectId);
               if (index > -1) {
                  table.getSelectionModel().addSelectionInterval(index, index);
               }
            }
            for (Long objectId : expanded) {
               int index = g.indexOfId(objectId);
               if (index > -1) {
                  table.expandRow(index);
               }
            }
            // Re-read after expanding, because expanded child rows change the table's row count.
            int childCount = table.getRowCount();
            for (int i = 0; i < childCount; i++) {
               if (table.isExpanded(i)) {
                  table.refreshRow(i);
                  // Selects the same index in each re-expanded detail table whose object was
                  // recorded as selected, and focuses it.
                  if (detailSelectionIndex > -1 && !selected.isEmpty() &&
                      selected.contains(g.getItemAt(i).getThreadId2())) {
                     JTable childTable = getTable(table.getChildComponentAt(i));
                     childTable.getSelectionModel().setSelectionInterval(detailSelectionIndex, detailSelectionIndex);
                     childTable.requestFocusInWindow();
                  }
               }
            }

            updateActionState(getMainTable().getSelectedRow() > -1);
            updateStatus();
         }
      });
   }

   private void trimOldest() {
      // Each time the list exceeds the maximum, the list is sorted and trimmed.
      int max = getMainWindow().getSettings().getMaxObjects();
      if (controlObjects.size() > max) {
         // Sort according to end time, then remove half of the oldest completed objects
         Collections.sort(controlObjects, new Comparator<TimedFrame>() {
            public int compare(TimedFrame o1, TimedFrame o2) {
               int t1 = o1.getEndTimeMillis();
               int t2 = o2.getEndTimeMillis();
               // An end time of 0 sorts after every nonzero end time. Nonzero end times sort
               // ascending, so frames with the earliest end come first.
               if ((t1 > 0) && (t2 == 0)) {
                  return -1;
               } else if ((t1 == 0) && (t2 > 0)) {
                  return 1;
               } else if ((t1 == 0) && (t2 == 0)) {
                  return 0;
               } else {
                  return compareLongs(t1, t2);
               }
            }

            protected int compareLongs(long first, long second) {
               if (first > second) {
                  return 1;
               } else if (first < second) {
                  return -1;
               } else {
                  return 0;
               }
            }
         });
         // Worked example: with 120 objects where the first zero-duration frame sits at index 80,
         // indexes 0 to 39 (40 objects) are removed. If no frame has zero duration, half the list
         // goes. If index 0 has zero duration, nothing is removed. Odd counts round down, so 81
         // gives 40.
         int i = controlObjects.size();   // index of the first object with zero duration
         for (int j = 0; j < controlObjects.size(); j++) {
            if (controlObjects.get(j).getDuration() == 0) {
               i = j;
               break;
            }
         }
         controlObjects.subList(0, i / 2).clear();
      }
   }

   /**
    * Matching is by ID through a linear scan, so each merge costs the current list size times the
    * number of incoming objects.
    */
   private void mergeObjects(List<TimedFrame> objects) {
      for (TimedFrame object : objects) {
         int index = indexOfObject(object);
         if (index < 0) {
            controlObjects.add(object);
         } else {
            controlObjects.set(index, object);
         }
      }
   }

   private int indexOfObject(TimedFrame object) {
      int index = 0;
      for (TimedFrame frame : controlObjects) {
         // Stored frames need a non-null ID, because equals is called on the stored value.
         if (frame.getThreadId2().equals(object.getThreadId2())) {
            return index;
         }
         index++;
      }
      return -1;
   }

   @Override
   protected void initActions() {
      super.initActions();

      selectAction = new ShowEventsAction(this);

      PayloadEntry control = getProbeItem().getControl();

      // Tracker actions exist only when the probe can track control objects by ID. Otherwise
      // eventChartPanel stays null.
      if (control.getTrackableObjects().contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID)) {
         List trackerActions = new ArrayList<>();
         ProbeCard probe = getContext();
         trackerActions.add(new AddToTrackerAction(probe, this, ProbeValueType.TIMES, "Event Durations"));
         trackerActions.add(new AddToTrackerAction(probe, this, ProbeValueType.COUNT, "Event Counts"));
         // The throughput chart action is offered only for probes whose events are of the
         // throughput category.
         if (control.getEventType() == EventCategory.THROUGHPUT) {
            trackerActions.add(new AddToTrackerAction(probe, this, ProbeValueType.THROUGHPUT, "Event Throughputs"));
         }
         eventChartPanel = new AddSelectionToTrackerMenu(trackerActions, getProbeName2());
         // In live mode the menu starts disabled, and updateActionState never enables it there.
         eventChartPanel.setEnabled(!getMainWindow().getConfig().isLive());
      }
   }

   @Override
   protected void addMenuItems(MenuBuilder menu) {
      super.addMenuItems(menu);

      if (eventChartPanel != null) {
         menu.addMenu(eventChartPanel.getMenu(), MenuBuilder.PRIORITY_NORMAL);
      }

      menu.addAction(selectAction, MenuBuilder.PRIORITY_NORMAL);

      menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
   }

   @Override
   protected void addToolbarItems(ToolbarLayout toolbar) {
      super.addToolbarItems(toolbar);

      if (eventChartPanel != null) {
         toolbar.addItem(eventChartPanel, ToolbarLayout.SECTION);
      }
      toolbar.addItem(selectAction, ToolbarLayout.SECTION);
   }

   /**
    * Opens the first selected row's object through the probe context by its ID. With no selection,
    * nothing happens.
    */
   public void openSelectedObject() {
      int row = getMainTable().getSelectedRow();
      if (row > -1) {
         TimedFrame frame = getModel().getItemAt(row);
         getContext().openObject(frame.getThreadId2());
      }
   }

   @Override
   protected void updateActionState(boolean valueAdjusting) {
      super.updateActionState(valueAdjusting);
      // The event action needs exactly one selected row, while the tracker menu only needs the
      // flag, so several rows can be added to the tracker at once.
      selectAction.setEnabled(valueAdjusting && getMainTable().getSelectedRowCount() == 1);
      if (eventChartPanel != null &&
          !getMainWindow().getConfig().isLive()) {
         eventChartPanel.setEnabled(valueAdjusting);
      }
   }

   public void openObjectById(Long id) {
      // Selects by matching the ID's string form against the ID column, which
      // ControlObjectTableModel registers as a filter column.
      DataColumn column = getModel().findColumn(IdColumn.class);
      getSelector().selectColumn(column, id.toString());
   }

   @Override
   public String getContextName() {
      return "ProbeControlObjects";
   }

   @Override
   protected JTable createTable() {
      SortableTable result = new SortableTable();
      result.setSortable(false);
      // Column 0 carries the expand control. Sorting is off, so row order follows the
      // controlObjects list that handleProbeData restores by index.
      result.setHierarchicalColumn(0);
      result.setMarginBackground(result.getBackground());
      result.setAutoRefreshOnRowUpdate(true);

      selectionGroup = new ListSelectionModelGroup();
      selectionGroup.add(result.getSelectionModel());
      result.setComponentFactory(new HierarchicalTableComponentFactory() {
         public Component createChildComponent(HierarchicalTable table, Object row, int row2) {
            ControlObjectDetailTable detailTable =
                    new ControlObjectDetailTable((TimedFrame)row, ControlObjectsView.this);
            HierarchicalPanel panel = new HierarchicalPanel(new TableWrapper(detailTable));
            panel.setBackground(table.getBackground());
            ListSelectionModel selectionModel =
                    ControlObjectsView.this.getSelectionModel2(panel);
            selectionGroup.add(selectionModel);
            return panel;
         }

         public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
            // Removing the child's model keeps the group from holding selection models of
            // destroyed panels.
            selectionGroup.remove(ControlObjectsView.this.getSelectionModel2(component));
         }
      });
      return result;
   }

   private ListSelectionModel getSelectionModel2(Component child) {
      return getTable(child).getSelectionModel();
   }

   private JTable getTable(Component child) {
      // Finds the first JTable inside a child panel, which is the wrapped
      // ControlObjectDetailTable.
      return (JTable)JideSwingUtilities.getFirstChildOf(JTable.class, child);
   }

   @Override
   public void reloadData() {
      ((SortableTable)getMainTable()).refreshRows();
   }

   @Override
   public void clearSelection2() {
      ((HierarchicalTable)getMainTable()).collapseAllRows();
      super.clearSelection2();
   }

   @Override
   protected void addCsvHeaders(List<String> columnHeaders) {
      super.addCsvHeaders(columnHeaders);

      // Child column headers come after the base headers, matching the order in which addCsvRow
      // appends their values.
      for (DataColumn column : getModel().getChildColumns()) {
         columnHeaders.add(column.getHeader());
      }
   }

   @Override
   protected boolean addCsvRow(int row, List<String> csvLine) {
      if (!super.addCsvRow(row, csvLine)) {
         return false;
      }

      TimedFrame frame = getModel().getItemAt(row);

      for (DataColumn column : getModel().getChildColumns()) {
         TableCellRenderer cellRenderer = column.getRenderer();
         // Each nested value is rendered as in the table and its label text exported. A renderer
         // that is not a JLabel produces a message on standard error and contributes no cell.
         JComponent component = (JComponent)cellRenderer.getTableCellRendererComponent(
                 getMainTable(), column.getValue(frame), false, false, row, column.getIndex());
         if (component instanceof JLabel) {
            csvLine.add(((JLabel)component).getText());
         } else {
            System.err.println(component.getClass().getName() + " not handled for CSV export");
         }
      }

      return true;
   }

   @Override
   protected boolean isExportable() {
      return true;
   }

   /**
    * A linear scan by ID over the current list. Returns null when no frame matches.
    */
   public TimedFrame findObjectById(Long objectId) {
      for (TimedFrame frame : controlObjects) {
         if (frame.getThreadId2().equals(objectId)) return frame;
      }
      return null;
   }

   public String getProbeName2() {
      return getProbeItem().getProbeName();
   }

   @Override
   public TrackingInfo getTrackingInfo(ProbeValueType valueType) {
      int[] rows = getMainTable().getSelectedRows();
      // Returns null with no selection. Otherwise every selected row's ID, as a string, is handed
      // to the tracker as a control object tracked by ID.
      if (rows.length == 0) {
         return null;
      } else {
         List<String> selectedIds = new ArrayList<>();
         for (int row : rows) {
            selectedIds.add(String.valueOf(getModel().getItemAt(row).getThreadId2()));
         }
         return new TrackingInfo(selectedIds.toArray(new String[selectedIds.size()]),
                 ProbeObjectType.CONTROL_OBJECT_FROM_ID, valueType);
      }
   }

}
