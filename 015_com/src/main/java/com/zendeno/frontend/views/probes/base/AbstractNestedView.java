/*
 * Provides the shared base for a probe's nested table views: it ties a view context to a row
 * model, a selection-driven action, the toolbar and the menu. The constructor registers the view
 * for keys and ProbeUpdate responses on the host's action host. Once the view is displayed it
 * listens for data events, and only updates whose probe name matches this view are passed to the
 * subclass through onProbeUpdate. The GraphTabHelper action is created in initComponents, so
 * toolbar, menu, refresh, filter-count and hide handling all depend on that method having run
 * first.
 */
package com.zendeno.frontend.views.probes.base;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.structures.EventAttribute;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.config.view.ViewBase;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.responses.ProbeUpdate;
import com.zendeno.core.comm.responses.StateEvents;
import com.zendeno.core.model.ProbeData;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.data.view.DataPresenter;
import com.zendeno.frontend.data.view.DataSource;
import com.zendeno.frontend.data.view.GraphContainer;
import com.zendeno.frontend.data.view.table.ColumnBase;
import com.zendeno.frontend.data.view.table.ColumnType;
import com.zendeno.frontend.data.view.table.DataPanel;
import com.zendeno.frontend.data.view.table.RowModel;
import com.zendeno.frontend.data.view.table.RowsBase;
import com.zendeno.frontend.data.view.table.ViewItem;
import com.zendeno.frontend.views.ProbeView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.ProbeListener;
import com.zendeno.frontend.views.probes.ViewContext;
import com.zendeno.frontend.views.shared.actions.GraphTabHelper;

import java.util.List;
import java.util.Properties;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * T is the row type, M the row model that createModel builds and getTableModel exposes, and S the
 * data panel type.
 */
public abstract class AbstractNestedView<T, M extends RowModel<T>, S extends DataPanel> extends ViewItem implements
        DataListener, ProbeListener, ViewKeys, ListSelectionListener
{
    /**
     * Returns true for STRING, INTERNED_STRING and OBJECT attributes; EventTableModel registers
     * argument columns of these types with the model.
     */
    public static boolean isReferenceType(EventAttribute attribute)
    {
        DataType type = attribute.getType();
        return type == DataType.STRING || type == DataType.INTERNED_STRING || type == DataType.OBJECT;
    }

    /**
     * Maps INT and LONG to INTEGER_NUMBER and FLOAT and DOUBLE to FRACTIONAL_NUMBER; every other
     * data type falls through to STRING.
     */
    public static ColumnType classifyType(EventAttribute attribute)
    {
        DataType type = attribute.getType();
        if (type == DataType.INT || type== DataType.LONG) {
            return ColumnType.INTEGER_NUMBER;
        } 
        else if (type == DataType.FLOAT || type == DataType.DOUBLE) {
            return ColumnType.FRACTIONAL_NUMBER;
        }
        else {
            return ColumnType.STRING;
        }
    }

    /**
     * Supplies the parent view, container and probe info for the whole lifetime of the view.
     */
    private ViewContext context;
    /**
     * Stays null until initComponents runs, and is dereferenced without a check in refreshValue,
     * getFilteredCount, configureToolBar, configureMenu and onHidden.
     */
    private GraphTabHelper enableAction;
    /**
     * Last event count read from the action host; refreshValue writes it while holding the rows
     * lock.
     */
    private int cachedValue;

    /**
     * The host view must be a FrontendContext, because the cast to reach the action host would
     * otherwise throw.
     */
    protected AbstractNestedView(ViewContext context, String name)
    {
        super(context.getParentView());
        this.context = context;
        setTitle(name);

        ActionHost actionHost = ((FrontendContext)getHostView()).getActionHost();
        actionHost.registerKeys(this);
        actionHost.addListener(ProbeUpdate.class, this);
    }

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        // Selection events that fire while the rows are being rebuilt are ignored, so that
        // transient selections do not toggle the actions.
        if (!getRows().isUpdating()) {
            // Reads the selection from the primary table when one exists, and from the fallback
            // table otherwise; a selected row of -1 means nothing is selected and disables the
            // actions.
            if (getTable() != null) {
                updateActionState(getTable().getSelectedRow() > -1);
            }
            else {
                updateActionState(getFallbackTable().getSelectedRow() > -1);
            }
        }
    }

    protected abstract void onProbeUpdate(ProbeUpdate update);

    public ViewContext getContext()
    {
        return context;
    }

    @Override
    protected GraphContainer getContainer()
    {
        return context.getContainer();
    }

    protected GraphTabHelper getAction()
    {
        return enableAction;
    }

    protected ProbeInfo getProbeInfo()
    {
        return getContext().getProbeInfo();
    }

    @Override
    public ViewBase getSummary()
    {
        return null;
    }

    @Override
    protected void onDetach()
    {
    }

    /**
     * Casts the base data source, so the source given to this view must be a ProbeView.
     */
    public ProbeView getProbeView()
    {
        return (ProbeView) super.getDataSource();
    }

    @Override
    public synchronized void refreshValue()
    {
        ActionHost actionHost = ((FrontendContext)getHostView()).getActionHost();
        // Refreshes only while connected and while the action is inactive; otherwise cachedValue
        // keeps its previous count.
        if (actionHost.isConnected() && !enableAction.isActive()) {
            // Shares the rows model's lock, so the count is not replaced halfway through a row
            // update that holds the same lock.
            synchronized (getRows().getLock()) {
                cachedValue = actionHost.getEventCount(getProbeName());
            }
        }
    }

    @Override
    public boolean isRefreshable()
    {
        return true;
    }

    public int getCachedValue()
    {
        return cachedValue;
    }

    @Override
    public DataPresenter asView()
    {
        return this;
    }

    @Override
    public boolean acceptsProperties(Properties info)
    {
        return true;
    }

    @Override
    public void onStateChanged(StateEvents.StateChange change, boolean connected)
    {
    }

    protected ProbeData findProbeData(SessionData session)
    {
        // Looks the probe data up by this view's probe name together with the probe's metadata.
        return session.getProbeData(getProbeName(), getContext().getProbeInfo().getMetaData());
    }

    @Override
    public boolean accepts(String componentName)
    {
        // Accepts only the "probeTimeLine" component, and only while the timeline is enabled and
        // the view is showing; a null name would throw on the equals call.
        return componentName.equals("probeTimeLine") && getContext().isTimelineEnabled() && isShowing();
    }

    @Override
    public void onDisplayed()
    {
        // Updates are stopped before the base display logic runs; afterwards the key registration
        // made in the constructor is removed and the view subscribes to data events.
        stopUpdates();
        super.onDisplayed();

        ActionHost actionHost = ((FrontendContext)getHostView()).getActionHost();
        actionHost.unregisterKeys(this);
        actionHost.addDataListener(this);
    }

    @Override
    public void profilingDataAvailable(DataEvent e)
    {
        ProfilingData response = e.getResponse();
        // Ignores every response that is not a ProbeUpdate, as well as updates for other probes;
        // for example, an update named "jdbc" reaches onProbeUpdate only if this view's probe is
        // also named "jdbc".
        if (response instanceof ProbeUpdate) {
            ProbeUpdate update = (ProbeUpdate) response;
            if (update.getProbeName().equals(getProbeName())) {
                onProbeUpdate(update);
            }
        }
    }

    protected String getProbeName()
    {
        return context.getProbeInfo().getName();
    }

    /**
     * Returns null by default, and getTableModel hands back whatever this returns, so subclasses
     * that need a model override it.
     */
    protected M createModel()
    {
        return null;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        enableAction = new GraphTabHelper(this);
        // Starts enabled unless the host's action host reports that it is locked.
        enableAction.setEnabled(!((FrontendContext)getHostView()).getActionHost().isLocked());
    }

    @Override
    protected void initStyle()
    {
        super.initStyle();
        getComponent().setBackground(EditorUiUtils.getPanelBackground());
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Attaches this view as selection listener to whichever table valueChanged later reads
        // from, so both methods must pick the same table.
        if (getTable() != null) {
            getTable().getSelectionModel().addListSelectionListener(this);
        }
        else {
            getFallbackTable().getSelectionModel().addListSelectionListener(this);
        }
    }

    @Override
    protected void configureToolBar(MenuBuilder builder)
    {
        builder.add(enableAction, MenuBuilder.PRIORITY_HIGH);
        super.configureToolBar(builder);
    }

    @Override
    protected void configureMenu(LayoutLevels levels)
    {
        super.configureMenu(levels);
        levels.addAction(enableAction, LayoutLevels.PRIORITY_NORMAL + 10);
    }

    @Override
    protected boolean hasAnyFilters()
    {
        for (Object o : getRows().getColumns()) {
            ColumnBase columnBase = (ColumnBase) o;
            if (columnBase.getSortOrder() != ColumnBase.SortOrder.NONE) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected RowsBase getTableModel()
    {
        return createModel();
    }

    @Override
    public void onRowsChanged(List rows)
    {
        // The container receives the new rows before the base class handles the change.
        getContext().getContainer().updateRows(rows);

        super.onRowsChanged(rows);
    }

    @Override
    public int getFilteredCount()
    {
        // Counts through the action, using the host's current filter state.
        return enableAction.countFiltered(((FrontendContext)getHostView()).getFilterState());
    }

    @Override
    protected String getViewName()
    {
        return "nestedView";
    }

    @Override
    public DataSource getDataSource()
    {
        return getProbeView();
    }

    @Override
    public void onHidden()
    {
        super.onHidden();
        // Disables the action whenever the view is hidden.
        enableAction.setEnabled(false);
    }
}
