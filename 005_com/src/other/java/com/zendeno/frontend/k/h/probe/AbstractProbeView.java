/*
 * Base for table views of one probe inside a GcTabContainer, built lazily: the constructor only
 * subscribes to the event bus, and doInitialize builds the view on first show. Snapshots that
 * arrive before then are held in pendingUpdate and replayed once initialization finishes. Probe
 * setup events reach onProbeSetup only when the probe name matches. A freeze action, created with
 * the trackers and placed in the menu and toolbar, stops refresh while frozen and decides the view
 * index from the freeze limit.
 */
package com.zendeno.frontend.k.h.probe;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.frontend.calltree.legend.Refreshable;
import com.zendeno.agent.probe.structures.ValueDescriptor;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.MetaData;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.ConnectionState;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.toolbar.actions.FreezeAction;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.ui.display.table.filter.FilterTable;
import com.zendeno.frontend.ui.display.table.filter.TableViewPanel;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.ViewSettings;

import java.util.List;
import java.util.Properties;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractProbeView<T, M extends ColumnValueFilter<T>, S extends FilterTable<T>> extends TableViewPanel implements Refreshable, DataListener, ProfileObserver, FeatureKeys, ListSelectionListener {
    /**
     * The owning container; it supplies the probe model, view panel and the views refreshed
     * together.
     */
    private GcTabContainer frontend;
    private final String probeName;
    private FreezeAction toggleButton;
    /**
     * Snapshot received before initialization; each early arrival overwrites it, so only the
     * latest one is replayed.
     */
    private GcSnapshot pendingUpdate;

    /**
     * INT and LONG map to integer columns, FLOAT and DOUBLE to fractional, BOOLEAN to boolean;
     * every other type, including null, maps to string.
     */
    public static ColumnType toValueKind(ValueDescriptor valueDescriptor) {
        DataType type = valueDescriptor.getType();
        if (type == DataType.INT || type == DataType.LONG) {
            return ColumnType.INTEGER_NUMBER;
        } else if (type == DataType.FLOAT || type == DataType.DOUBLE) {
            return ColumnType.FRACTIONAL_NUMBER;
        } else if (type == DataType.BOOLEAN) {
            return ColumnType.BOOLEAN;
        } else {
            return ColumnType.STRING;
        }
    }

    protected AbstractProbeView(GcTabContainer frontend, String probeName) {
        super(frontend.getDockContext());

        this.frontend = frontend;
        this.probeName = probeName;

        // Subscribes as a feature key source and as a listener for ProbeSetupData before
        // initDefaults runs.
        EventBus eventBus = ((FrontendContext) getFrontendContext()).getEventBus();
        eventBus.subscribe((FeatureKeys) this);
        eventBus.subscribe(ProbeSetupData.class, this);
        initDefaults();
    }

    @Override
    public final void onProfileData(GcSnapshot data) {
        // Before initialization the snapshot is stored for later; afterwards it is applied at
        // once.
        if (!isInitialized()) {
            pendingUpdate = data;
        } else {
            applyProfileData(data);
        }
    }

    /**
     * Empty here; called directly once initialized, or from doInitialize with the stored snapshot.
     */
    protected void applyProfileData(GcSnapshot update) {
    }

    @Override
    public void onShow() {
        // Initialization is requested before the superclass show logic runs.
        ensureInitialized();

        super.onShow();
    }

    public void ensureInitialized() {
        if (!isInitialized()) {
            // The guard means doInitialize is handed to lateInit only while the view is
            // uninitialized.
            lateInit(this::doInitialize);
        }
    }

    protected void doInitialize() {
        // Throws if already initialized, so this must be reached only through ensureInitialized.
        if (isInitialized()) {
            throw new IllegalStateException();
        }

        init(probeName);
        ConnectionState.applyState(this);

        // The stored snapshot is applied after init and the connection state, then cleared so it
        // is not applied twice.
        if (pendingUpdate != null) {
            applyProfileData(pendingUpdate);
            pendingUpdate = null;
        }
    }

    @Override
    public Object getData() {
        // Before initialization the base data is returned; afterwards it is the lock of the filter
        // source's filter when a table view is used, else the table model's lock.
        if (isInitialized()) {
            if (hasTableView()) {
                return ((ColumnValueFilter) getFilterSource().getFilter()).getLock();
            } else {
                return getTableModel().getLock();
            }
        } else {
            return super.getData();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Selection events during a table model update are ignored; otherwise any selected row
        // (index above -1) in the filter table, or in the plain table when there is none, marks
        // the selection state.
        if (!getTableModel().isUpdating()) {
            updateSelectionState((getFilterTable() != null ? getFilterTable() : getTable()).getSelectedRow() > -1);
        }
    }

    protected abstract void onProbeSetup(ProbeSetupData setupData);

    @Override
    public GcTabContainer getContainer() {
        return frontend;
    }

    @Override
    protected ViewPanel getViewPanel() {
        return frontend.getViewPanel();
    }

    protected FreezeAction getToggleButton() {
        return toggleButton;
    }

    protected ProbeModel getDataModel() {
        return getContainer().getProbeModel();
    }

    @Override
    public ViewSettings getViewSettings() {
        return null;
    }

    public ProbesSection getDataSource() {
        return (ProbesSection) super.getParentGroup();
    }

    @Override
    public synchronized void refresh() {
        // Does nothing before initialization or while frozen; otherwise the container refreshes
        // its views while this view's monitor and the table model lock are both held.
        if (!isInitialized()) {
            return;
        }

        if (!toggleButton.isFrozen()) {
            synchronized (getTableModel().getLock()) {
                getContainer().refreshViews();
            }
        }
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public BasePanel asSelectionSource() {
        return this;
    }

    @Override
    public boolean acceptsSettings(Properties settings) {
        return true;
    }

    protected MetaData createQuery(GcSnapshot gcSnapshot) {
        // Meta data is looked up by this view's probe name and the probe definition.
        return gcSnapshot.getMetaData(getKeyName(), getContainer().getProbeModel().getProbeDef());
    }

    @Override
    public boolean isFeatureEnabled(String key) {
        // All three must hold: the base enables the key, the key is "probeTimeLine", and the
        // container has a timeline.
        return super.isFeatureEnabled(key) && key.equals("probeTimeLine") && getContainer().isTimelineAvailable();
    }

    @Override
    public void onDispose() {
        super.onDispose();

        destroyBeforeLateInit();
    }

    @Override
    public void destroyBeforeLateInit() {
        EventBus eventBus = ((FrontendContext) getFrontendContext()).getEventBus();
        eventBus.unsubscribe(this);
        eventBus.subscribe((DataListener) this);
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        // Only ProbeSetupData whose probe name equals this view's key name reaches onProbeSetup;
        // all other data is ignored.
        ProfilingData data = event.getData();
        if (data instanceof ProbeSetupData) {
            ProbeSetupData setupData = (ProbeSetupData) data;
            if (setupData.getProbeName().equals(getKeyName())) {
                onProbeSetup(setupData);
            }
        }
    }

    protected String getKeyName() {
        return frontend.getProbeModel().getProbeName();
    }

    @Override
    protected void initializeTrackers() {
        super.initializeTrackers();

        // Created here so refresh, the menu, the toolbar and getViewIndex can use it; it starts
        // disabled when the event bus is feature-locked.
        toggleButton = new FreezeAction(this);
        toggleButton.setEnabled(!((FrontendContext) getFrontendContext()).getEventBus().isFeatureLocked());
    }

    @Override
    protected void initComponents() {
        // The view component is cast to FilterTable and given the control background color.
        super.initComponents();

        ((FilterTable) getViewComponent()).setBackground(SwingUtils.getControlBackgroundColor());
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Listens on the filter table's selection model when there is one, else on the plain
        // table's.
        if (getFilterTable() != null) {
            getFilterTable().getSelectionModel().addListSelectionListener(this);
        } else {
            getTable().getSelectionModel().addListSelectionListener(this);
        }
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        // The freeze action comes before the inherited menu items at low priority.
        menuBuilder.addAction(toggleButton, MenuBuilder.PRIORITY_LOW);

        super.addMenuItems(menuBuilder);
    }

    @Override
    protected void addToolbar(ToolBarBuilder toolBarBuilder) {
        super.addToolbar(toolBarBuilder);

        toolBarBuilder.addPlainButton(toggleButton, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    @Override
    public boolean hasTotalLineTable() {
        return true;
    }

    @Override
    public void addParameters(List parameters) {
        // The container panel's parameters are added before the inherited ones.
        getContainer().getViewPanel().addParameters(parameters);

        super.addParameters(parameters);
    }

    @Override
    public int getViewIndex() {
        // The view index is the value the freeze action returns for the context's freeze limit.
        return toggleButton.applyFreezeLimit(((FrontendContext) getFrontendContext()).getFreezeLimit());
    }

    @Override
    protected String getViewKey() {
        return "nestedView";
    }

    @Override
    public void resetCursor() {
        super.resetCursor();

        // Resetting the cursor also disables the freeze action.
        toggleButton.setEnabled(false);
    }

    /**
     * createTableModel returns this value, which is null here unless a subclass overrides it.
     */
    protected M getModel() {
        return null;
    }

    @Override
    public synchronized void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);

        // Only a change event named after this view's settings identifier resets the custom
        // columns and repaints the table in use.
        if (event.getName().equals(getViewSettings().getIdentifier())) {
            getTableModel().resetCustomColumns();
            if (hasTableView()) {
                getFilterTable().repaint();
            } else {
                getTable().repaint();
            }
        }
    }

    @Override
    protected SortableTableModel2 createTableModel() {
        return getModel();
    }

    @Override
    public FilterSectionPanel getParentGroup() {
        // The parent group is the probes section from getDataSource, which casts the superclass's
        // parent group.
        return getDataSource();
    }
}
