/*
 * Shows garbage collections in a nested table, where each expanded row holds that collection's
 * phases table beside a memory panel. The constructor subscribes to GcUpdateData on the event bus.
 * Each update is kept as lastEvent, and its collections replace the table rows on the Swing event
 * thread. Snapshots are handled in both directions: attach stores lastEvent into a snapshot, and
 * applyState loads rows from one. When one phases table changes its sort, updateSelection records
 * the sort and applies it to every other expanded phases table.
 */
package com.zendeno.frontend.gcview;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.swing.JideSwingUtilities;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.GcUpdateData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailContent;
import com.zendeno.frontend.d.b.grid.NestedTable;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.gui.components.table.filter.GridView;
import com.zendeno.frontend.gui.components.table.filter.TimeLineView;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.phase.view.PhasesTableModel;
import com.zendeno.frontend.phase.view.PhasesView;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class GcView extends GridView implements DataListener, ProfileObserver, FeatureKeys
{
    private GcTabContainer context;

    /**
     * Together with compact, this holds the sort last reported to updateSelection: the sorted
     * column here and the ascending flag in compact. It is -1 until then.
     */
    private int selectedRow = -1;
    private boolean compact;
    /**
     * The latest update, kept so attach can give it to a snapshot. It is null before the first
     * update arrives.
     */
    private GcUpdateData lastEvent;

    public GcView(GcTabContainer container)
    {
        super(container.getParentContext());
        context = container;
        setViewTitle(ToolbarAction.unescapeMnemonics(ProbeMessages.getString("garbage.collections.view.action")));
        EventBus bus = ((FrontendContext) getApplicationContext()).getEventBus();
        // Registers the view both as a FeatureKeys provider and as a GcUpdateData listener, so
        // updates reach profilingDataAvailable from construction on.
        bus.register((FeatureKeys) this);
        bus.addListener(GcUpdateData.class, this);
    }

    public GcTabContainer getContext()
    {
        return context;
    }

    public ViewSettings getSelection()
    {
        return null;
    }

    protected SortableTableModel2 createFilterModel()
    {
        return createGridModel();
    }

    protected SortableTableModel2 createDataModel()
    {
        return createTreeModel();
    }

    protected GcTableModel createTreeModel()
    {
        return new GcTableModel(this);
    }

    protected GcTableModel createGridModel()
    {
        return null;
    }

    protected TimeLineView createTimeLineView()
    {
        return createTableView();
    }

    protected GcTableView createTableView()
    {
        return new GcTableView(this);
    }

    public boolean isFeatureEnabled(String key)
    {
        // Only probeTimeLine can be enabled, and only when the superclass also enables it. Every
        // other key is off.
        return super.isFeatureEnabled(key) && key.equals("probeTimeLine");
    }

    public void requestRefresh()
    {
        context.triggerRefresh();
    }

    //----------------------------------------------------------------------------------------------
    //region Data events
    public void profilingDataAvailable(DataEvent event)
    {
        ProfilingData data = event.getData();
        if (data instanceof GcUpdateData) {
            setChartData((GcUpdateData) data);
        }
    }

    public void onActivate(boolean active)
    {
        // Reloads the table model each time the view becomes active. Deactivation does nothing.
        if (active) {
            ((GcTableModel) getDataModel()).reload();
        }
    }

    public void attach(GcSnapshot snapshot)
    {
        snapshot.setUpdateData(lastEvent);
    }

    public void applyState(GcSnapshot snapshot)
    {
        setRows(snapshot.getGarbageCollections());
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    //region Overrides
    @Override
    protected JTable createTable()
    {
        return createTableComponent();
    }

    public BasePanel getModelView()
    {
        return this;
    }

    public boolean canLoad(Properties table)
    {
        return false;
    }

    protected boolean isTreeEnabled()
    {
        return false;
    }
    //endregion

    //----------------------------------------------------------------------------------------------
    //region Table
    protected NestedTable<GarbageCollection> createTableComponent()
    {
        // Each expanded row shows a PhasesView for its collection, wrapped with a GcMemoryPanel on
        // the right.
        return new NestedTable<GarbageCollection>(this) {
            @Override
            protected JComponent createChildWrapper(JTable childTable, GarbageCollection item)
            {
                JComponent child = super.createChildWrapper(childTable, item);

                // The growing first column and pushy let the phases table take the spare space,
                // while the memory panel keeps its natural size at the top.
                JPanel wrapper = new JPanel(new MigLayout("insets 0", "[grow][]"));
                wrapper.setOpaque(false);
                wrapper.add(child, "grow, pushy");
                wrapper.add(new GcMemoryPanel(item), "aligny top");
                return wrapper;
            }

            protected JTable getChildTable(GarbageCollection item)
            {
                return new PhasesView(item, GcView.this);
            }

            protected GarbageCollection castItem(Object obj)
            {
                return (GarbageCollection) obj;
            }

            protected DetailContent getValueAt(JTable table, int rowIndex)
            {
                return null;
            }

            // Rows match by GC id, so fresh objects for the same collection in a new update count
            // as the same item. Null never matches.
            protected boolean isSameItem(GarbageCollection item1, GarbageCollection item2)
            {
                return item1 != null && item2 != null && item1.getGcId() == item2.getGcId();
            }
        };
    }

    public NestedTable<GarbageCollection> getTable()
    {
        // The cast holds because createTable supplies the component built by createTableComponent.
        return (NestedTable<GarbageCollection>) super.getTableComponent();
    }

    @Override
    public JTable getTableComponent()
    {
        return getTable();
    }

    public boolean isColumnResizable()
    {
        return true;
    }

    public boolean hasTotalLineTable()
    {
        return true;
    }
//endregion

    private void setChartData(GcUpdateData evt)
    {
        // lastEvent is set at once on the calling thread, while the row replacement is queued onto
        // the event dispatch thread, where Swing components are changed.
        lastEvent = evt;
        EventQueue.invokeLater(() -> {
            setRows(evt.getCollections());
        });
    }

    private void setRows(Collection<GarbageCollection> collections)
    {
        // Passes a new ArrayList built from the given collection, rather than the update's or
        // snapshot's collection itself.
        getTable().replaceItems(new ArrayList<GarbageCollection>(collections));
    }

    public void updateSelection(PhasesTableModel source)
    {
        selectedRow = source.getSortedColumn();
        compact = source.isSortAscending();

        NestedTable<GarbageCollection> table = getTable();
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Only expanded rows are visited. The source model is skipped because it already has
            // this sort.
            if (!table.isExpanded(i)) {
                continue;
            }
            Component c = table.getChildComponentAt(i);
            PhasesView phasesTable = findTable(c);
            if (phasesTable == null) {
                continue;
            }
            PhasesTableModel model = phasesTable.getPhasesModel();
            if (model != source) {
                model.applySort(selectedRow, compact);
            }
        }
    }

    private PhasesView findTable(Component c)
    {
        // Searches the wrapper's component tree for the first PhasesView, or yields null if there
        // is none.
        return (PhasesView) JideSwingUtilities.getFirstChildOf(PhasesView.class, c);
    }

    public int getSelectedRow()
    {
        return selectedRow;
    }

    public boolean isCompact()
    {
        return compact;
    }

    @Override
    public void init()
    {
        super.init();
    }
}
