/*
 * Probe view that keeps a list of control objects, merges incoming updates into it by id, caps its
 * size and shows it in a nested table whose rows expand into per-object child tables. Updates
 * reach applyUpdate, which trims the list, merges method events and then class events, and trims
 * again, all under the view lock. It then schedules refreshView on the Swing event thread to push
 * the list into the table. Snapshots store a copy of the list and append loaded entries. The
 * actions built in initActions, the tracking info, export and CSV output all work from the
 * selected rows and their ids.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.metadata.ProbeType;
import com.zendeno.agent.probe.structures.ProbeObject;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.model.HotspotSource;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.util.collections.primitive.CountMap;
import com.zendeno.core.util.collections.primitive.CountTable;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.ControlObjectsSettingsPanel;
import com.zendeno.frontend.ui.components.ViewSupport;
import com.zendeno.frontend.d.display.DetailContent;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.ui.components.grid.GridTableModel;
import com.zendeno.frontend.d.b.grid.NestedTable;
import com.zendeno.frontend.views.export.ExportSpec;
import com.zendeno.frontend.views.export.Exportable;
import com.zendeno.frontend.allocation2.NullResultSet;
import com.zendeno.frontend.actions2.ShowInHeapWalkerAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.views.probes.ObjectsProvider;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.probe.AbstractProbeView;
import com.zendeno.frontend.k.h.probe.TrackingInfoProvider;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerAction;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerMenu;
import com.zendeno.frontend.toolbar.actions2.SelectedEventsAction;
import com.zendeno.frontend.controlobjects.columns.IdColumn;
import com.zendeno.view.settings.ControlObjectsSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class ControlObjectsView extends AbstractProbeView implements Exportable, TrackingInfoProvider, ObjectsProvider
{
    public static final String probeKey = "ProbeControlObjects";
	/**
	 * Live list that backs the table. Changes to it happen under getLock(), and reloadObjects
	 * hands this same instance to the table model.
	 */
	private List<HotspotSource> objects = new ArrayList<HotspotSource>();
	private SelectedEventsAction selectionAction;
    private AddToTrackerMenu trackerActions;
    private ShowInHeapWalkerAction heapWalkerAction;

	public ControlObjectsView(GcTabContainer tabView)
	{
        super(tabView, ProbeMessages.getString("control.objects.view.title"));
	}

    public List<HotspotSource> getObjects()
	{
		return objects;
	}

	/**
	 * Export is offered only when the probe's objects can be shown in the heap walker; otherwise
	 * null means no export. The spec covers all rows, not only the selected ones.
	 */
	@Override
    public ExportSpec createExportSpec()
	{
        ProbeConfig probe = getDataModel().getProbeConfig();
		if( probe.isHeapWalkerControlObject() )
		{
			return new ExportSource(false);
		}
		return null;
	}

	public SelectedEventsAction getSelectionAction()
	{
		return selectionAction;
	}

    public AddToTrackerMenu getTrackerActions()
    {
        return trackerActions;
    }

    public ShowInHeapWalkerAction getHeapWalkerAction()
    {
        return heapWalkerAction;
    }

    @Override
    protected ControlObjectFilter createColumnModel()
	{
		return new ControlObjectFilter(this);
	}

    @Override
    protected EventTreeModel createSorter()
	{
		return new EventTreeModel(this, getDataModel());
	}

    /**
     * Does nothing before initialization. Hiding the view leaves the list alone, while showing it
     * calls reloadObjects, which empties the list.
     */
    @Override
    public void onActivated(boolean visible)
	{
		if( !isInitialized() )
		{
			return;
		}

		if( visible )
		{
			reloadObjects();
		}
	}

	/**
	 * Clears the live list and passes the same, now empty, instance to the table model while
	 * holding the lock.
	 */
	protected void reloadObjects()
	{
		synchronized(getLock())
		{
			objects.clear();
			((EventTreeModel) getTableModel()).setRows(objects);
		}
	}

	@Override
	public void persistObjects(GcSnapshot snapshot)
	{
        // Stores a copy, so later merges and trims of the live list do not change the snapshot.
        getSnapshotData(snapshot).setObjects(new ArrayList<HotspotSource>(objects));
	}

	/**
	 * Appends the snapshot's objects without matching ids, unlike mergeObjects; a null list from
	 * the snapshot is skipped.
	 */
	@Override
    protected void loadObjects(GcSnapshot snapshot)
	{
		super.loadObjects(snapshot);
		synchronized(getLock())
		{
            List<HotspotSource> newEvents = getSnapshotData(snapshot).getObjects();
			if( newEvents != null )
			{
				objects.addAll(newEvents);
			}
		}
	}

    @Override
    protected EventToolbar createRowListModel()
    {
        return new EventToolbar(this);
    }

	/**
	 * Method events are merged before class events. Each mergeObjects call rebuilds its id map, so
	 * a class event with the same id as a method event replaces it. No refresh is scheduled before
	 * initialization, because doInitialize calls refreshView itself.
	 */
	@Override
	protected void applyUpdate(ProbeSetupData update)
	{
		synchronized(getLock())
		{
            trimEvents();

			mergeObjects(update.getMethodEvents());
            mergeObjects(update.getClassEvents());
			trimEvents();
		}
		if( isInitialized() )
		{
			refreshView();
		}
	}

	@Override
    protected void doInitialize()
	{
		super.doInitialize();
		refreshView();
	}

    @Override
    public ControlObjectsSettings getTrackingSource()
    {
        return getEventBus().getControlObjectsSettings();
    }

    @Override
    public ViewSupport.ViewDataSource<ControlObjectsSettingsPanel> createDataSource()
    {
        ProbeConfig config = getDataModel().getProbeConfig();
        if( config.isUntimed() )
        {
            return null;
        }
        else
        {
            return () -> new ControlObjectsSettingsPanel((FrontendContext) getOwner(), getDataModel());
        }
    }

    /**
     * Runs later on the Swing event thread. It first gives the table the full list, then the rows
     * that the model's quick search returns.
     */
    protected void refreshView()
	{
        SwingUtilities.invokeLater(() -> {
            NestedTable<HotspotSource> table = getProbeTable();
            table.replaceItems(objects);
            table.replaceItems(((EventTreeModel) getTableModel()).refreshQuickSearch());
        });
	}

	/**
	 * Does nothing when the probe allows uncapped events or when the list is within the owner's
	 * maximum number of events.
	 */
	private void trimEvents()
	{
        ProbeConfig probe = getDataModel().getProbeConfig();
		if( probe.isUncappedEvents() )
		{
			return;
		}

		if( objects.size() <= ((FrontendContext)getOwner()).getMaxEvents() )
		{
			return;
		}

		// finished objects first, ordered by end time; unfinished objects last
		objects.sort((o1, o2) -> {
            int end1 = o1.getEndTime();
            int end2 = o2.getEndTime();
            // Finished objects, with an end time above zero, sort before unfinished ones, whose
            // end time is zero. Two unfinished objects compare equal and keep their order, because
            // List.sort is stable.
            if( end1 > 0 && end2 == 0 )
            {
                return -1;
            }
            if( end1 == 0 && end2 > 0 )
            {
                return 1;
            }
            if( end1 == 0 && end2 == 0 )
            {
                return 0;
            }
            return Long.compare(end1, end2);
        });

		// Finds the first object with zero duration; if there is none, the whole list counts.
		// Example: 10 objects where index 6 is the first with duration 0 give trimCount 6, halved
		// to 3, so indices 0 to 2, the three earliest-ending objects, are removed. If index 0 has
		// zero duration, nothing is removed.
		int trimCount = objects.size();
		for( int i = 0; i < objects.size(); i++ )
		{
			HotspotSource event = objects.get(i);
			if( event.getDuration() == 0 )
			{
				trimCount = i;
				break;
			}
		}

		// drop the older half of the objects that come before the first one without a duration
		trimCount /= 2;

		// subList(0, n).clear() removes the first n entries in place; an n of 0 removes nothing.
		objects.subList(0, trimCount).clear();
	}

    /**
     * Each new object replaces the entry with the same id at its old position; otherwise it is
     * appended. Ids are mapped from the list as it stood before this call, so two new objects that
     * share an id not yet in the list are both appended.
     */
    protected void mergeObjects(List<HotspotSource> newObjects)
	{
        // maps object ids to their list index plus one, so that a missing id yields -1 below
        CountMap oldObjectIds = new CountTable();
		for( int i = 0; i < objects.size(); i++ )
		{
            oldObjectIds.put(objects.get(i).getId(), i + 1);
		}

		for( HotspotSource item : newObjects )
		{
            // The offset keeps index 0 distinct from a missing id: the object at index 0 is stored
            // as 1 and comes back here as 0.
            int existingIndex = oldObjectIds.getIndex(item.getId()) - 1;

			if( existingIndex < 0 )
			{
				objects.add(item);
			}
			else
			{
				objects.set(existingIndex, item);
			}
		}
	}

    /**
     * Builds the actions that the toolbar, the menu and setActionsEnabled use. Tracker actions
     * exist only when the probe can track control objects by id, and the heap walker action only
     * for heap-walker control objects, so either field can stay null. Durations are offered only
     * for timed probes and throughputs only for throughput probes, while counts are offered
     * whenever tracking is possible. In read-only client mode the tracker menu starts disabled.
     */
    @Override
    protected void initActions()
	{
		super.initActions();

        selectionAction = new SelectedEventsAction(this, true, true);
        ProbeConfig probeConfig = getDataModel().getProbeConfig();
        if( probeConfig.getTrackableObjects().contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID) )
        {
            List actions = new ArrayList<>();
            GcTabContainer tabView = getTabContainer();

            if( !probeConfig.isUntimed() )
            {
                actions.add(new AddToTrackerAction(tabView, this, ProbeValueType.TIMES, ProbeMessages.getString("event.durations.tracker.action")));
            }
            actions.add(new AddToTrackerAction(tabView, this, ProbeValueType.COUNT, ProbeMessages.getString("event.counts.tracker.action")));

            if( probeConfig.getEventMetaData().getProbeType() == ProbeType.THROUGHPUT )
            {
                actions.add(new AddToTrackerAction(tabView, this, ProbeValueType.THROUGHPUT, ProbeMessages.getString("event.throughputs.tracker.action")));
            }
            trackerActions = new AddToTrackerMenu(actions, getTrackerName());
            trackerActions.setEnabled(!((FrontendContext) getOwner()).getClientOptions().isReadOnly());
        }
        if( probeConfig.isHeapWalkerControlObject() )
        {
            heapWalkerAction = new ShowInHeapWalkerAction(this);
        }
	}

	/**
	 * The null checks follow initActions, which can leave the tracker and heap walker actions
	 * unset; the selection action and a spacer are always added.
	 */
	@Override
    protected void addToolBarButtons(MenuBuilder builder)
    {
        super.addToolBarButtons(builder);
        if( trackerActions != null )
        {
            builder.addAction(trackerActions.createMenu(), MenuBuilder.PRIORITY_LOW);
        }
        if( heapWalkerAction != null )
        {
            builder.addAction(heapWalkerAction, MenuBuilder.PRIORITY_LOW);
        }
        builder.addAction(selectionAction, MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected void addMenuItems(ToolBarBuilder builder)
    {
        super.addMenuItems(builder);
        if( trackerActions != null )
        {
            builder.addToggleButton(trackerActions, ToolBarBuilder.PRIORITY_MEDIUM);
        }
        if( heapWalkerAction != null )
        {
            builder.addPlainButton(heapWalkerAction, ToolBarBuilder.PRIORITY_MEDIUM);
        }
        builder.addPlainButton(selectionAction, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    /**
     * Passes the object ids of the selected rows, not the row indices, to the tab container; an
     * empty selection does nothing.
     */
    @Override
    public void copySelectedObjects()
    {
        int[] selectedRows = getSelectedIds();
        if( selectedRows.length > 0 )
        {
            getTabContainer().trackSelection(selectedRows);
        }
    }

    /**
     * Maps each selected row through the table model to its object and takes that object's id.
     */
    protected int[] getSelectedIds()
    {
        int[] selectedRows = getProbeTable().getSelectedRows();
        return Arrays.stream(selectedRows)
            .mapToObj(((EventTreeModel) getTableModel())::getRow)
            .mapToInt(ProbeObject::getObjectId)
            .toArray();
    }

	/**
	 * The selection action also needs at least one selected row. In read-only mode the tracker
	 * actions are left untouched, so they keep the disabled state set in initActions.
	 */
	@Override
    protected void setActionsEnabled(boolean enabled)
	{
		super.setActionsEnabled(enabled);
		selectionAction.setEnabled(enabled && getProbeTable().getSelectedRowCount() > 0);
        if( trackerActions != null && !((FrontendContext)getOwner()).getClientOptions().isReadOnly() )
        {
            trackerActions.setEnabled(enabled);
        }
        if( heapWalkerAction != null )
        {
            heapWalkerAction.setEnabled(enabled);
        }
    }

	/**
	 * Finds the id column by its class and passes it, with the ids, to the filter model's
	 * applySelection.
	 */
	public void trackSelection(int[] ids)
	{
		ColumnBase idColumn = ((EventTreeModel) getTableModel()).getColumnOfType(IdColumn.class);
		((ControlObjectFilter) getFilterModel()).applySelection(idColumn, ids);
	}

    @Override
    public String getProbeKey()
    {
        return probeKey;
    }

    /**
     * Each row expands into a ControlObjectTable for its object. Two rows count as the same item
     * only when both are non-null and their ids match.
     */
    @Override
    protected NestedTable<HotspotSource> createProbeTable()
    {
        return new NestedTable<HotspotSource>(this)
        {
            @Override
            protected JTable getChildTable(HotspotSource event)
            {
                return new ControlObjectTable(event, ControlObjectsView.this);
            }

            @Override
            protected HotspotSource castItem(Object item)
            {
                return (HotspotSource)item;
            }

            // Detail text comes from column 1 of the child table. String values are shown as they
            // are. Other values use the renderer's label text when the renderer is a JLabel, and
            // toString otherwise.
            @Override
            protected DetailContent getValueAt(JTable table, int row)
            {
                Object value = table.getModel().getValueAt(row, 1);
                TableCellRenderer cellRenderer = table.getCellRenderer(row, 1);
                Component renderer = cellRenderer.getTableCellRendererComponent(table, value, false, false, 0, 0);
                String displayValue = value instanceof String || !(renderer instanceof JLabel) ? value.toString() : ((JLabel) renderer).getText();
                return new DetailContent(displayValue);
            }

            @Override
            protected boolean isSameItem(HotspotSource thisItem, HotspotSource thatItem)
            {
                return thisItem != null && thatItem != null && thisItem.getId() == thatItem.getId();
            }
        };
    }

    @Override
    public NestedTable<HotspotSource> getProbeTable()
    {
        return (NestedTable<HotspotSource>)super.getProbeTable();
    }

    /**
     * Adds one header per child column after the base headers, in the same order addCsvRow writes
     * the cells.
     */
    @Override
    protected void addCsvHeaders(List<String> row)
    {
        super.addCsvHeaders(row);
        for( ColumnBase column : ((EventTreeModel) getTableModel()).getChildRows() )
        {
            row.add(column.getHeaderName());
        }
    }

    /**
     * Rows the base class rejects are skipped whole. Each child column's value is drawn through
     * that column's renderer and the label text is exported, so CSV cells read as the table shows
     * them. A renderer that is not a label adds no cell and prints a note to standard error.
     */
    @Override
    protected boolean addCsvRow(int rowIndex, List<String> row)
    {
        if( !super.addCsvRow(rowIndex, row) )
        {
            return false;
        }

        HotspotSource entry = ((GridTableModel<HotspotSource>) getTableModel()).getRow(rowIndex);
        for( ColumnBase column : ((EventTreeModel) getTableModel()).getChildRows() )
        {
            TableCellRenderer cellRenderer = column.getRenderer();
            JComponent component = (JComponent) cellRenderer.getTableCellRendererComponent(getProbeTable(), column.getValue(entry), false, false, rowIndex, column.getColumnIndex());
            if( component instanceof JLabel )
            {
                row.add(((JLabel) component).getText());
            }
            else
            {
                System.err.println(component.getClass().getName() + " not handled for CSV export");
            }
        }
        return true;
    }

    @Override
	public boolean isCsvExportable()
	{
		return true;
	}

    /**
     * Searches the current list in order and returns the first object with the id, or null when no
     * object has it.
     */
    public HotspotSource findById(long id)
    {
        for( HotspotSource event : objects )
        {
            if( event.getId() == id )
            {
                return event;
            }
        }
        return null;
    }

    public String getTrackerName()
    {
        return getDataModel().getKey();
    }

    /**
     * Returns null when nothing is selected. Otherwise it returns the ids of the selected objects
     * as strings, tagged as control objects by id, with the requested value kind.
     */
    @Override
    public TrackingInfo getTrackingInfo(ProbeValueType valueKind)
    {
        int[] selectedRows = getProbeTable().getSelectedRows();
        if( selectedRows.length == 0 )
        {
            return null;
        }
        List<String> ids = new ArrayList<String>();
        for( int row : selectedRows )
        {
            HotspotSource entry = ((GridTableModel<HotspotSource>) getTableModel()).getRow(row);
            ids.add(String.valueOf(entry.getId()));
        }
        return new TrackingInfo(ids.toArray(new String[0]), ProbeObjectType.CONTROL_OBJECT_FROM_ID, valueKind);
    }

    /**
     * Export source whose options take their name, lower-cased display name and key from the data
     * model, and their ids from the view's current selection.
     */
    protected class ExportSource extends NullResultSet
	{
		private boolean selectedOnly;

		protected ExportSource(boolean selectedOnly)
		{
			this.selectedOnly = selectedOnly;
		}

		@Override
        public ExportSpec.Options getSortOrder()
		{
			return new ExportSpec.Options()
			{
				@Override
				public String getName()
				{
                    return getDataModel().getName();
				}

				@Override
				public int[] getSelectedIds()
				{
					return ControlObjectsView.this.getSelectedIds();
				}

				@Override
				public boolean isSelectedOnly()
				{
					return selectedOnly;
				}

				@Override
				public String getDisplayName()
				{
                    return getDataModel().getDisplayName().toLowerCase();
				}

				@Override
				public String getKey()
				{
                    return getDataModel().getKey().toLowerCase();
				}
			};
		}
	}
}
