/*
 * Shows a probe's control objects in a hierarchical table whose rows are the ProbeEntry objects
 * held in the rows list. On each probe change event, added and updated entries are merged into
 * that list by id under the data model's lock, and the list is trimmed against the session's row
 * cap. restoreSelection then passes the list to the model on the Swing thread and reselects and
 * re-expands rows by id. Each expanded row gets a RowDetailView child, and the child's table joins
 * one selection group. initActions decides whether the optional chart panel and heap-walker action
 * exist, and the menu, toolbar and enablement code check for them.
 */
package com.zendeno.frontend.controlobjects.ui;

import com.welneria.framework.gui.AutoSizeScrollPane;
import com.welneria.framework.gui.tables.FrameworkHierarchicalTable;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.swing.JideSwingUtilities;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.probe.AgentProbe;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.calltree.ProbeEntry;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.snapshot.ProbeChangeEvent;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.probes.views.controlobjects.actions.ActionBar;
import com.zendeno.frontend.probes.views.controlobjects.columns.ControlObjectColumn;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.probes.views.base.EnableablePanel;
import com.zendeno.frontend.probes.views.base.ProbeView;
import com.zendeno.frontend.probes.views.base.charts.ChartPanel;
import com.zendeno.frontend.probes.views.base.charts.ProbeChart;
import com.zendeno.frontend.recordedobjects.DetailPanel;
import com.zendeno.frontend.recordedobjects.DetailProvider;
import com.zendeno.frontend.recordedobjects.Refreshable;
import com.zendeno.frontend.recordedobjects.actions.ShowInHeapWalkerAction;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.ColumnFilterButton;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ControlObjectsView extends ProbeView implements Refreshable, EnableablePanel {

	public static final String CONTROL_OBJECTS_PROBE = "ProbeControlObjects";

	protected ControlObjectsModel createFilterModel() {
		return new ControlObjectsModel(this);
	}

	@Override
	public String getPanelTitle() {
		return getProbeConfig().getProbeName();
	}

	private ChartPanel chartPanel;
	private ListSelectionModelGroup selectionGroup;
	/**
	 * The working list is shared with ControlObjectsData and changed only under the model's lock.
	 * reloadRows and restoreSelection pass it to the model.
	 */
	private ArrayList<ProbeEntry> rows = new ArrayList<ProbeEntry>();
	private ShowInHeapWalkerAction heapWalkerPanel;
	private ActionBar actionBar;

	public ControlObjectsView(ProbeContainer container) {
		super(container, "Control Objects");
	}

	public ArrayList<ProbeEntry> getRows() {
		return rows;
	}

	@Override
	public DetailProvider getDetailProvider() {
		// Each call builds a new SelectedRowSource with showAll false. Probes that are not
		// heap-walker control objects get no detail provider.
		return getProbeConfig().getAgentProbe().isHeapWalkerControlObject() ? new SelectedRowSource(false) : null;
	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public ChartPanel getChartPanel() {
		return chartPanel;
	}
	
	public ShowInHeapWalkerAction getHeapWalkerPanel() {
		return heapWalkerPanel;
	}

	protected ControlObjectsData createDataModel() {
		return new ControlObjectsData(this, getProbeConfig());
	}

	@Override
	public void onActivated(boolean initial) {
		if (initial) {
			// Only the first activation empties the list; later activations keep the rows gathered
			// so far.
			reloadRows();
		}
	}

	protected void reloadRows() {
		// Clearing the list and passing it to the model happen in the same lock that
		// onProbeChanged holds, so a merge cannot run between the two steps.
		synchronized (((ControlObjectsData) getModel()).getLock()) {
			rows.clear();
			((ControlObjectsData) getModel()).setRows(rows);
		}
	}


	@Override
	public void saveState(DataSet dataSet) {
		// The store receives a copy, not the live list that later merges and caps keep changing.
		getRowStore(dataSet).save(new ArrayList<ProbeEntry>(rows));
	}

	@Override
	public void loadState(DataSet dataSet) {
		synchronized (((ControlObjectsData) getModel()).getLock()) {
			// The loaded list replaces the field and is not copied into it; if no stored list
			// exists, an empty one is used. The model gets the new list only on the next
			// reloadRows or restoreSelection.
			rows = getRowStore(dataSet).load();
			if (rows == null)
				rows = new ArrayList<ProbeEntry>();
		}
	}
	
	@Override
	protected boolean isRefreshable() {
		return true;
	}	
	
	@Override
	protected ContextMenuBuilder createContextMenuBuilder() {
		return new ControlObjectsToolbar(this);
	}
	
	@Override
	protected void onProbeChanged(ProbeChangeEvent e) {
		synchronized (((ControlObjectsData) getModel()).getLock()) {
			// Capping before the merge limits how many rows the id lookups scan, and capping again
			// afterwards keeps the new additions from leaving the list over the cap.
			capRows();
			mergeRows(e.getAddedRows());
			mergeRows(e.getUpdatedRows());
			capRows();
		}
		
		// Runs outside the lock; the table update itself is queued on the Swing thread.
		restoreSelection();
	}

	protected void restoreSelection() {
		SwingUtilities.invokeLater(() -> {
			HierarchicalTable table = (HierarchicalTable) getTable();
			int rowCount = table.getRowCount();
			int[] selectedRows = table.getSelectedRows();
			int childRow = -1;
			ControlObjectsData model = (ControlObjectsData) getModel();
			// Selection is remembered by entry id, not row index, because setRows and sorting
			// below can move every row.
			List<Long> selectedRowIds = new ArrayList<Long>();
			if (selectedRows.length > 0) {
				for (int row : selectedRows) {
					selectedRowIds.add(((ProbeEntry) model.getRowValue(row)).getId());
				}
			} else {
				for (int row = 0; row < rowCount; ++row) {
					if (table.isExpanded(row)) {
						ListSelectionModel selectionModel = selectionModelOf((Component) table.getChildComponentAt(row));
						int selectionIndex = selectionModel.getMinSelectionIndex();
						if (selectionIndex > -1) {
							childRow = selectionIndex;
							selectedRowIds.add(((ProbeEntry) model.getRowValue(row)).getId());
						}
					}
				}
			}
			List<Long> expandedRowIds = new ArrayList<Long>();
			for (int row = 0; row < rowCount; ++row) {
				if (table.isExpanded(row)) {
					expandedRowIds.add(((ProbeEntry) model.getRowValue(row)).getId());
				}
			}
			// Rows are collapsed and deselected before the new rows are set, so no old child
			// component or index survives the model change. Expansion and selection are then
			// rebuilt from the saved ids, skipping any id whose index comes back as -1, such as
			// rows removed by capRows.
			table.collapseAllRows();
			model.setSorting(true);
			table.clearSelection();
			model.setRows(rows);
			for (Long id : selectedRowIds) {
				int index = model.indexOfRow(id);
				if (index > -1) { table.getSelectionModel().addSelectionInterval(index, index); }
			}
			for (Long id : expandedRowIds) {
				int index = model.indexOfRow(id);
				if (index > -1) { table.expandRow(index); }
			}
			// The row count is read again because new model contents and re-expansion change it.
			rowCount = table.getRowCount();
			for (int row = 0; row < rowCount; ++row) {
				if (table.isExpanded(row)) {
					table.refreshRow(row);
					// The one saved childRow index is applied to the detail table of every
					// expanded row whose id was recorded, and that table then takes focus.
					if (childRow > -1 && !selectedRowIds.isEmpty() && selectedRowIds.contains(((ProbeEntry) model.getRowValue(row)).getId())) {
						JTable tbl = tableOf((Component) table.getChildComponentAt(row));
						tbl.getSelectionModel().setSelectionInterval(childRow, childRow);
						tbl.requestFocusInWindow();
					}
				}
			}
			updateEnabled(getTable().getSelectedRow() > -1);
			updateRowState();
		});
	}	
	
	// Once the row cap is exceeded, sorts by sort key (zero keys last) and drops
	// the first half of the rows that precede the first row with a zero count.
	private void capRows() {
		// Probes with uncapped events keep every row.
		if (getProbeConfig().getAgentProbe().isUncappedEvents()) {
			return;
		}
		SessionFrame sessionFrame = (SessionFrame) getSessionFrame();
		if (rows.size() > sessionFrame.getMaxEventRows()) {
			// Positive sort keys come first in ascending order and zero keys go last; List.sort is
			// stable, so rows with zero keys keep their relative order.
			rows.sort((first, second) -> {
				int sortKey1 = first.getSortKey();
				int sortKey2 = second.getSortKey();
				if (sortKey1 > 0 && sortKey2 == 0) { return -1; }
				if (sortKey1 == 0 && sortKey2 > 0) { return 1; }
				if (sortKey1 == 0 && sortKey2 == 0) { return 0; }
				return Long.compare(sortKey1, sortKey2);
			});
			// Example: 12 rows over a cap of 10, with the first zero-count row at index 6, give
			// cutoff 6, so indices 0 to 2 are cleared and 9 rows remain. If no row has count zero,
			// cutoff is 12 and the first 6 rows go.
			int cutoff = rows.size();
		    for (int index = 0; index < rows.size(); index++) {
		    	if (rows.get(index).getCount() == 0) {
		    		cutoff = index;
		    		break;
		    	}
		    }
			rows.subList(0, cutoff / 2).clear();
		}
	}	
	
	/**
	 * Entries are matched by id: an existing entry is replaced where it stands, and an unknown one
	 * is appended. Each lookup scans the whole list, and a repeated id within changedRows ends as
	 * its last occurrence.
	 */
	protected void mergeRows(List<ProbeEntry> changedRows) {
		for (ProbeEntry row: changedRows) {
			int idx = indexOfRow(row);
			if (idx < 0)
				rows.add(row);
			else
				rows.set(idx, row);
		}
	}
	
	/**
	 * Returns the position of the first entry with an equal id, or -1 if there is none.
	 */
	private int indexOfRow(ProbeEntry row) {
		int idx = 0;
		for (ProbeEntry rowEntry: rows) {
			if (rowEntry.getId().equals(row.getId()))
				return idx;
			idx++;
		}
		return -1;
	}
	
	@Override
	protected void initActions() {
		super.initActions();

		// The action bar is always created, so the menu, toolbar and updateEnabled use it without
		// a null check. The chart panel and heap-walker action stay null unless the probe supports
		// them.
		actionBar = new ActionBar(this);

		AgentProbe probe = getProbeConfig().getAgentProbe();
		if (probe.getTrackableObjects().contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID)) {
			List<ProbeChart> charts = new ArrayList<ProbeChart>();
			ProbeContainer container = getContainer();
			// Example: an untimed probe whose events are COUNTED gets the Event Counts and Event
			// Throughputs charts, but no Event Durations chart.
			if (!probe.isUntimed())
				charts.add(new ProbeChart(container, this, ProbeValueType.TIMES, "Event Durations"));
			charts.add(new ProbeChart(container, this, ProbeValueType.COUNT, "Event Counts"));
			if (probe.getEventMetaData().getType() == EventType.COUNTED) {
				charts.add(new ProbeChart(container, this, ProbeValueType.THROUGHPUT, "Event Throughputs"));
			}
			chartPanel = new ChartPanel(charts, getProbeName());
			// In a read-only session the chart panel starts disabled, and updateEnabled never
			// enables it.
			chartPanel.setEnabled(!((SessionFrame) getSessionFrame()).getController().isReadOnly());
		}
		if (probe.isHeapWalkerControlObject()) {
			heapWalkerPanel = new ShowInHeapWalkerAction(this);
		}
	}	
	
	@Override
	protected void populateContextMenu(MenuBuilder menu) {
		// Adds the same optional items, in the same order, as ControlObjectsToolbar.populate.
		super.populateContextMenu(menu);

		if (chartPanel != null)
			menu.add(chartPanel.getComponent(), MenuBuilder.PRIORITY_NORMAL);
				
		if (heapWalkerPanel != null)
			menu.add(heapWalkerPanel, MenuBuilder.PRIORITY_NORMAL);
		
		menu.add(actionBar, MenuBuilder.PRIORITY_NORMAL);
		
		menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void populateToolbar(ToolBarBuilder toolbar) {
		super.populateToolbar(toolbar);
		if (chartPanel != null)
			toolbar.add(chartPanel, ToolBarBuilder.PRIORITY_NORMAL);
		if (heapWalkerPanel != null) {
			toolbar.add(heapWalkerPanel, ToolBarBuilder.PRIORITY_NORMAL);
		}
		toolbar.add(actionBar, ToolBarBuilder.PRIORITY_NORMAL);
	}
	
	public void openSelectedRow() {
		// Does nothing when no row is selected.
		ProbeEntry entry = getSelectedProbeEntry();
		if (entry != null)
			getContainer().openEntry(entry.getId());
	}
	
	protected ProbeEntry getSelectedProbeEntry() {
		int rowNo = getTable().getSelectedRow();
		if (rowNo > -1) {
			return (ProbeEntry) ((ControlObjectsData)getModel()).getRowValue(rowNo);
		} else {
			return null;
		}
	}
	
	@Override
	protected void updateEnabled(boolean enabled) {
		super.updateEnabled(enabled);
		// The action bar needs exactly one selected row, while the chart and heap-walker items
		// follow only the enabled flag passed in.
		this.actionBar.setEnabled(enabled && getTable().getSelectedRowCount() == 1);
		if (chartPanel != null && !((SessionFrame) getSessionFrame()).getController().isReadOnly()) {
			chartPanel.setEnabled(enabled);
		}
		if (heapWalkerPanel != null)
			heapWalkerPanel.setEnabled(enabled);
	}

	public void showDetailsFor(Long entry) {
		// Details are shown by filtering the table on the control-object column with the id
		// written as a decimal string.
		ColumnDefinition column = ((ControlObjectsData)getModel()).findColumn(ControlObjectColumn.class);
		((ControlObjectsModel)getFilterButton()).applyFilter(column, entry.toString());
	}
	
	@Override
	public String getProbeKey() {
		return CONTROL_OBJECTS_PROBE;
	}
	
	/**
	 * Detail panel whose Info reads the probe settings and the selected entry from the view on
	 * each call instead of storing them.
	 */
	protected class SelectedRowSource extends DetailPanel {
		private boolean showAll;
		protected SelectedRowSource(boolean showAll) {
			this.showAll = showAll;
		}
		@Override
		public DetailProvider.Info createInfo() {
			return new DetailProvider.Info() {
				@Override
				public String getProbeId() {
					return getProbeConfig().getProbeId();
				}
				
				@Override
				public ProbeEntry getSelectedEntry() {
					return getSelectedProbeEntry();
				}
				
				@Override
				public boolean isShowAll() {
					return showAll;
				}
				
				@Override
				public String getLabelKey() {
					return getProbeConfig().getLabel().toLowerCase();
				}
			};
		}
	}
	
	@Override
	protected JTable createTable() {
		FrameworkHierarchicalTable table = new FrameworkHierarchicalTable();
		// The table's own sorting is off; row order comes from the data model, which
		// restoreSelection switches on with setSorting.
		table.setSortable(false);
		table.setHierarchicalColumn(0);
		table.setMarginBackground(table.getBackground());
		table.setAutoRefreshOnRowUpdate(true);
		// The group starts with the top-level selection model. Each child detail table's model is
		// added when its component is created and removed when it is destroyed, so the group holds
		// only models of child tables that still exist.
		selectionGroup = new ListSelectionModelGroup();
		selectionGroup.add(table.getSelectionModel());
		table.setComponentFactory(new HierarchicalTableComponentFactory() {
			@Override
			public Component createChildComponent(HierarchicalTable table, Object row, int level) {
				// Each expanded row gets a child component: a RowDetailView for that entry,
				// wrapped in an auto-sizing scroll pane.
				ProbeEntry entry = (ProbeEntry) row;
					
				RowDetailView rdv = new RowDetailView(entry, ControlObjectsView.this);
				HierarchicalPanel panel = new HierarchicalPanel(new AutoSizeScrollPane(rdv));
				panel.setBackground(table.getBackground());

				ListSelectionModel listSelectionModel = selectionModelOf(panel);
				selectionGroup.add(listSelectionModel);
				return panel;
			}
			
			@Override
			public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
				selectionGroup.remove(selectionModelOf(component));
			}
			
		});

		return table;
	}

	private ListSelectionModel selectionModelOf(Component component) {
		return tableOf(component).getSelectionModel();
	}

	private JTable tableOf(Component component) {
		// Returns the first JTable inside the component; callers rely on the detail panel
		// containing one.
		return (JTable) JideSwingUtilities.getFirstChildOf(JTable.class, component);
	}
	
	@Override
	public void resetTable() {
		((FrameworkHierarchicalTable)getTable()).resetState();
	}
	
	@Override
	public void collapseAndReset() {
		((HierarchicalTable)getTable()).collapseAllRows();
		super.collapseAndReset();		
	}	
	
	@Override
	protected void addHeaderNames(List<String> line) {
		super.addHeaderNames(line);
		ControlObjectsData model = (ControlObjectsData)getModel();
		for (ColumnDefinition column : model.getExportColumns()) {
			line.add(column.getName());
		}
	}	

	@Override
	protected boolean addRowForExport(int rowIndex, List<String> values) {
		if (!super.addRowForExport(rowIndex, values))
			return false;
		
		ControlObjectsData model = (ControlObjectsData)getModel();
		ProbeEntry entry = (ProbeEntry) model.getRowValue(rowIndex);
		for (ColumnDefinition column: model.getExportColumns()) {
			// Each export cell comes from running the column's renderer on the entry's value and
			// taking the label text, so the CSV matches what the table shows. Renderers that
			// return another component type add no value and print a message to stderr.
			JComponent component = (JComponent) column.getRenderer().getTableCellRendererComponent(
					getTable(), column.getValue(entry), false, false, rowIndex, column.getIndex());
			if (component instanceof JLabel) {
				values.add(((JLabel) component).getText());
			} else
				System.err.println(component.getClass().getName() + " not handled for CSV export");
		}
		return true;
	}

	@Override
	protected boolean supportsExport() {
		return true;
	}
	
	public ProbeEntry findRow(Long entryId) {
		// Searches the working list by id and returns null when no entry matches.
		for (ProbeEntry entry: rows) {
			if (entry.getId().equals(entryId))
				return entry;
		}
		return null;
	}

	public String getProbeName() {
		return getProbeConfig().getProbeName();
	}	

	@Override
	public TrackingInfo getTrackingInfo(ProbeValueType valueType) {
		// With no selection there is nothing to track, so null is returned. Otherwise each
		// selected entry's id becomes one string parameter of a CONTROL_OBJECT_FROM_ID request for
		// the given value type.
		int[] selectedRows = getTable().getSelectedRows();
		if (selectedRows.length == 0)
			return null;

		List<String> parameters = new ArrayList<String>();
		for (int row : selectedRows) {
			parameters.add(String.valueOf((((ProbeEntry) ((ControlObjectsData)getModel()).getRowValue(row)).getId())));
		}

		return new TrackingInfo(
			parameters.toArray(new String[parameters.size()]),
			ProbeObjectType.CONTROL_OBJECT_FROM_ID,
			valueType);
	}
	
	@Override
	protected ColumnFilterButton createFilterButton() {
		return createFilterModel();
	}
	
	@Override
	protected SortableTableModel createTableModel() {
		return createDataModel();
	}	
}
