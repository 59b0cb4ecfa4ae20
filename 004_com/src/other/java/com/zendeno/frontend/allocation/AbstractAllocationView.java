/*
 * Runs an allocation view as a card layout with three cards: a record notice, a delayed
 * "preparing" indicator, and a default card holding the tree panel that a subclass supplies
 * through createTreePanel. Opening the view, or a filter change that takes effect, starts a
 * pending refresh; this marks the host busy and shows the wait card if the refresh is still
 * pending after 300 ms. Resuming while allocation data exists and the host is idle does three
 * things: it pushes the host's allocation settings into the panel, requests data and switches back
 * to the default card. The record action is enabled by the recording model's "record" event, or on
 * activation when recording started at startup, the session is a snapshot, or the model is already
 * recording.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.actions.ActionBinder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.data.DataRequest;
import com.zendeno.core.comm.data.classes.ClassDescriptor;
import com.zendeno.core.comm.data.classes.ClassEntry;
import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.core.comm.request.SelectionModel;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.ViewSpec;
import com.zendeno.frontend.display.base.panels.AbstractCardView;
import com.zendeno.frontend.display.base.panels.ActionBar;
import com.zendeno.frontend.display.base.panels.PreparingPanel;
import com.zendeno.frontend.display.base.panels.actions.CalculateAction;
import com.zendeno.frontend.views.ViewAvailability;
import com.zendeno.frontend.views.ViewDescriptor;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewLifecycle;
import com.zendeno.frontend.views.memory.RecordNotice;
import com.zendeno.frontend.views.memory.RecordNoticePanel;
import com.zendeno.frontend.views.memory.actions.AllocationRecordingModel;
import com.zendeno.frontend.views.shared.calltree.filter.NodeFilter;
import com.zendeno.frontend.views.shared.panels.DeferredPanel;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public abstract class AbstractAllocationView
        extends AbstractCardView<MainWindow>
        implements ExportView.ViewProvider<MainWindow>, ViewAvailability, ViewLifecycle {

    /**
     * Card names passed to addPanel and showCard. They are separate from the
     * "enabled"/"recordNotice" strings given to setState.
     */
    private static final String WAIT_PANEL = "wait";
    private static final String RECORD_NOTICE_PANEL = "recordNotice";
    private static final String DEFAULT_PANEL = "default";

    private TreeViewPanel treePanel;
    private PreparingPanel preparingIndicator;
    private RecordNotice statusPanel;
    private CalculateAction recordAction;
    private Timer waitTimer;
    /**
     * Set by startPendingRefresh and cleared only through setPendingRefresh. The wait timer reads
     * it under the treePanel monitor to decide whether the wait card still applies.
     */
    private boolean pendingRefresh = false;


    private String viewName;
    private boolean supportsFilter;

    /**
     * Marks the descriptor as deferred. The cast assumes the host's view factory produces a
     * ViewDescriptor.
     */
    private static ViewSpec<MainWindow> buildDescriptor(ViewHost host) {
        ViewDescriptor descriptor = (ViewDescriptor)host.getViewFactory().createDescriptor();
        descriptor.setDeferred(true);
        return descriptor;
    }

    public AbstractAllocationView(ViewHost host) {
        super(host, buildDescriptor(host));
        initialize();
        // initialize must already have run initComponents, because the view name is taken from the
        // freshly created tree panel.
        setName(treePanel.getName());
    }

    public void setPendingRefresh(boolean pending) {
        pendingRefresh = pending;
    }

    @Override
    public ExportView<MainWindow> getView() {
        return treePanel;
    }

    protected abstract TreeViewPanel createTreePanel();

    protected TreeViewPanel getTreePanel() {
        return treePanel;
    }

    @Override
    public boolean isAvailableFor(String protocol) {
        // All five conditions must hold. Recording counts as enabled only when the state is
        // "enabled" and the default card is showing, so the view refuses "allocations" requests
        // while the notice or wait card is up.
        SessionConfig sessionConf = getWindow().getSessionConf();
        return protocol.equals("allocations")
                && isShowing()
                && isRecordingEnabled()
                && sessionConf != null
                && sessionConf.isAllocationDataAvailable();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a "record" event whose new value is true is handled here. A false value, and every
        // other property, goes to the base class.
        if (evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
            enableRecordAction();
        } else {
            super.propertyChange(evt);
        }
    }

    private void enableRecordAction() {
        setState("enabled");
        recordAction.setEnabled(true);
    }

    public CalculateAction getRecordAction() {
        return recordAction;
    }

    /**
     * Returns true only when the selection change took effect, and only then is a refresh started.
     * For example, re-applying an identical selection that applySelection reports as unchanged
     * leaves the view as it is.
     */
    public boolean applyFilter(HeapNode2[] nodes, LivenessType mode) {
        prepareFilter();
        boolean changed = getFilterModel().applySelection(nodes, mode, getOwnerWindow());
        if (changed) {
            startPendingRefresh();
            return true;
        }
        return false;
    }

    public boolean applyFilter(String filter, LivenessType mode) {
        prepareFilter();
        boolean changed = getFilterModel().applySelection(filter, mode, getOwnerWindow());
        if (changed) {
            startPendingRefresh();
            return true;
        }
        return false;
    }

    @Override
    public boolean canOpen() {
        MainWindow mainWindow = getWindow();
        ProfilingSession session = mainWindow.getSession();
        // Snapshots whose session properties contain the "disableAllocationsMonitor" key cannot
        // open this view. The user gets an alert and the open is refused.
        if (session.isSnapshot() && mainWindow.getSessionConf().getProperties().containsKey("disableAllocationsMonitor")) {
            MessageDialogs.showMessage(getOwnerWindow(), FrontendMessages.getMessage("feature.disabled.for.snapshot.alert"), null, 2);
            return false;
        }
        session.activate();
        AllocationViewSettings filterModel = getFilterModel();
        // When the application is offline, the settings switch to offline mode before any refresh
        // decision is made.
        if (!FrontendApplication.getInstance().isOnline()) {
            filterModel.setOfflineMode(true);
        }
        // A refresh is scheduled only when the settings have not been calculated yet, so reopening
        // an already calculated view shows its existing data.
        if (!filterModel.isCalculated()) {
            startPendingRefresh();
        }
        getWindow().getViewRegistry().register(treePanel);
        return true;
    }

    public void updateFromModel() {
        AllocationViewSettings filterModel = getFilterModel();
        // Invalid settings leave the panel's current filter and selection untouched.
        if (filterModel.isInvalid()) {
            return;
        }
        treePanel.applyFilterSettings(filterModel.getFilter());
        if (filterModel.hasNoSelection()) {
            treePanel.setSelection((SelectionModel)null);
        } else {
            SelectionModel selection = filterModel.getSelection();
            // For a class selection, the class is looked up by id and its descriptor is attached
            // only if the entry found is a ClassDescriptor. Other entry kinds leave the selection
            // unchanged.
            if (selection.isClassSelection()) {
                ClassEntry object = filterModel.findClass(selection.getClassId());
                if (object instanceof ClassDescriptor) {
                    selection.setClassDescriptor((ClassDescriptor)object);
                }
            }
            treePanel.setSelection(selection);
        }
        // Deferred with runLater so the panel refreshes after the current event has finished. The
        // filter mode and filter are read from the settings when the task runs.
        SwingUtils.runLater(() -> {
            treePanel.refreshFilter(filterModel.getFilterMode(), filterModel.getFilter());
        });
    }

    @Override
    public String getTitle() {
        return treePanel.getTitle();
    }

    public String getDescription() {
        return treePanel.getDescription();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        treePanel.onActivate();
        MainWindow window = getWindow();
        // Any one of the three conditions enables recording. Otherwise the record notice state is
        // set and the action stays disabled until a "record" event arrives.
        if (window.getSessionConf().isRecordingOnStartup() || window.getSession().isSnapshot() || getCallTreeModel().isRecording()) {
            enableRecordAction();
        } else {
            setState("recordNotice");
            recordAction.setEnabled(false);
        }
        // The tree is disabled on every activation. It is enabled again only when resetToDefault
        // switches to the default card.
        treePanel.setEnabled(false);
    }


    public boolean isRecordingEnabled() {
        return getState().equals("enabled") && getCard().equals(DEFAULT_PANEL);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        treePanel.onDeactivate();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        treePanel.onSuspend();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainWindow window = getWindow();
        // Skipped while the host is busy, which is the case while a refresh started by
        // startPendingRefresh is still pending.
        if (window.getSessionConf().isAllocationDataAvailable() && !getSessionView().isBusy()) {
            updateFromModel();
            setExpandState(true);
            resetToDefault();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        treePanel.onHide();
    }

    public void resetToDefault() {
        // Does nothing when the default card is already shown, so the panel's controls are not
        // re-enabled in that case.
        if (!getCard().equals(DEFAULT_PANEL)) {
            showCard(DEFAULT_PANEL);
            treePanel.setControlsEnabled(true);
            treePanel.setEnabled(true);
        }
    }

    @Override
    protected void initActions() {
        super.initActions();
        // Created here because initComponents later calls recordAction.init and the toolbar is
        // built around it, so initActions has to run first.
        recordAction = new CalculateAction(this);
    }


    @Override
    protected void bindComponents(ActionBinder binder) {
        super.bindComponents(binder);
        binder.add(getCallTreeModel(), ActionBinder.DEFAULT_GROUP);
        binder.add(getRecordAction(), ActionBinder.DEFAULT_GROUP);
    }

    @Override
    protected void configureBindings(MenuBuilder options) {
        super.configureBindings(options);
        // The separator and both entries share the same priority, which places them together in
        // the options menu.
        options.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        options.addAction(getCallTreeModel(), MenuBuilder.PRIORITY_NORMAL + 50);
        options.addAction(getRecordAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    }

    public AllocationRecordingModel getCallTreeModel() {
        return getSessionView().getRecordingModel();
    }

    @Override
    protected void initComponents() {
        // The tree panel has to exist first, because the view name, the filter flag and the
        // preparing text below are all derived from it.
        treePanel = createTreePanel();

        viewName = treePanel.getName().toLowerCase();
        supportsFilter = treePanel.isFiltering();

        recordAction.init();

        preparingIndicator = new PreparingPanel<MainWindow>(this, " Preparing " + viewName);

        super.initComponents();
        statusPanel = new RecordNoticePanel(this);
        // shows the wait card only if the refresh is still pending after the delay
        waitTimer = new Timer(300, e -> {
            synchronized (treePanel) {
                if (pendingRefresh) {
                    showCard(WAIT_PANEL);
                }
            }
        });
        waitTimer.setRepeats(false);
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();

        // Registering with the recording model is what delivers the "record" property events
        // handled in propertyChange.
        getCallTreeModel().addPropertyChangeListener(this);
        getWindow().getSession().addViewListener(this);
    }

    protected ViewHost getSessionView() {
        // Assumes the parent view is the ViewHost. The recording model and the allocation settings
        // are both read from it.
        return (ViewHost)getParentView();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        statusPanel.update();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        addPanel((JComponent)statusPanel, RECORD_NOTICE_PANEL);
        addPanel(preparingIndicator, WAIT_PANEL);
        // The default card wraps the tree panel in a deferred panel that is never cached. Its
        // initialize first tells the tree panel it was detached and then runs the normal deferred
        // initialization.
        DeferredPanel deferredPanel = new DeferredPanel<MainWindow>(this, treePanel) {
            @Override
            public void initialize() {
                AbstractAllocationView.this.treePanel.onDetached();
                super.initialize();
            }

            @Override
            protected boolean isCacheable() {
                return false;
            }
        };
        addPanel(deferredPanel, DEFAULT_PANEL);

        // initDefaults runs after all three cards have been added.
        initDefaults();
    }


    private void startPendingRefresh() {
        // Holds the same monitor as the wait timer, so the timer never sees the flag half-set
        // relative to the timer start. The one-shot timer shows the wait card 300 ms later only if
        // the flag is still set.
        synchronized (treePanel) {
            pendingRefresh = true;
            waitTimer.start();
            getSessionView().setBusy(true);
        }
    }

    public void setExpandState(boolean expand) {
        // Passes expand as the refresh flag and never accepts the filter on this path.
        treePanel.requestData(expand, false);
    }

    private AllocationViewSettings getFilterModel() {
        return getSessionView().getAllocationSettings();
    }

    @Override
    protected ActionBar createToolbar() {
        return createActionBar(recordAction);
    }

    public void setCallTreeNodes(List<FrameLocation> keys) {
        treePanel.setSelectedKeys(keys);
    }

    public void setFilter(NodeFilter filter) {
        treePanel.setFilter(filter);
    }

    public void setSearchText(String text) {
        treePanel.setSearchText(text);
    }

    @Override
    public boolean acceptRequest(DataRequest.Mode mode) {
        return treePanel.acceptRequest(mode);
    }
}
