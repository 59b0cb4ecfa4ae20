/*
 * Swing table view of monitor entries that also shows, for the selected entry, a waiting call-tree
 * list and an owning call-tree list. The constructor registers the view with the session for the
 * subclass's response class and for session events. When data arrives, profilingDataAvailable
 * stores its record filter and hands the data to applyProfilingData; subclasses replace
 * waitingStacks and call scheduleRefresh. scheduleRefresh then copies the entries into the table
 * on the Swing thread and restores the selection. valueChanged rebuilds both lists from the
 * selected entry using the stored filter. Build order matters: beforeBuild creates stackView,
 * createComponents creates the lists, and layoutComponents creates owningLabel, all before
 * anything that uses them.
 */
package com.zendeno.frontend.j.f.monitors;

import com.welneria.framework.gui.ComponentUtils;
import com.welneria.framework.gui.actionbar.ActionBarLayout;
import com.welneria.framework.gui.actionbar.PlacementBuilder;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.model.ComparisonConfig;
import com.zendeno.backend.model.MonitorInfo;
import com.zendeno.core.config.listeners.ProfilingDataEvent;
import com.zendeno.core.config.listeners.ProfilingDataListener;
import com.zendeno.core.config.responses.ProfilingData;
import com.zendeno.core.config.responses.Response;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.core.events.RecordFilter;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;
import com.zendeno.frontend.display.base.ViewDescriptor;
import com.zendeno.frontend.display.base.table.Renderer;
import com.zendeno.frontend.display.base.table.TableView;
import com.zendeno.frontend.display.base.table.ValueKind;
import com.zendeno.frontend.display.base.table.ViewContext;
import com.zendeno.frontend.views.HistoryModel;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.views.SessionListener;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.stacks.AbstractStackProvider;
import com.zendeno.frontend.views.stacks.StackProvider;
import com.zendeno.frontend.views.stacks.StackProviderSource;
import com.zendeno.frontend.actions4.ShowInHeapWalkerAction;
import com.zendeno.frontend.threaddump.ThreadTableView;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;
import com.zendeno.frontend.views.toolbar.freeze.FreezeAction;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for the monitor table views.
 */
public abstract class AbstractMonitorView extends TableView 
    implements ProfilingDataListener, StackProviderSource, SessionListener, ListSelectionListener {

    /**
     * Component names given to the waiting and owning lists in createComponents.
     */
    public static final String WAITING_STACK_NAME = "waitingStack";
    public static final String OWNING_STACK_LIST_NAME = "owningStackList";

    /**
     * Entries shown in the table, shared with the data thread; subclasses replace it under
     * getLock, and restoreSelection copies it into the model with setEntries.
     */
    protected ArrayList<MonitorEntry> waitingStacks = new ArrayList<MonitorEntry>();
    /**
     * Record filter from the latest profiling data, passed to getWaiters and getOwners in
     * valueChanged; it stays null until the first data arrives.
     */
    private RecordFilter monitorData; 
    private CallTreeList waitingList; 
    private CallTreeList owningList; 
    /**
     * Whether stacks are shown; createTableModel reads it when the model is built, and
     * setStacksVisible updates it later.
     */
    private boolean showStacks = true;
    private JLabel owningLabel;
    private ShowInHeapWalkerAction stackView;

    /**
     * Used by the public constructor; the cast requires the history's model provider to create a
     * HistoryModel, otherwise a ClassCastException is thrown before the view exists.
     */
    private static ViewDescriptor<MainWindow> buildModel(MonitorHistory history, boolean show) {
        HistoryModel model = (HistoryModel) history.getModelProvider().create();
        model.setDetailed(true);
        model.setStacksVisible(show);
        return model;
    }

    protected abstract void applyProfilingData(ProfilingData data);

    /**
     * getResponseClass is called here, during construction, so a subclass's override runs before
     * that subclass's own field initializers and must not depend on them.
     */
    protected AbstractMonitorView(MonitorHistory history, ViewType viewType, ViewDescriptor<MainWindow> model) {
        super(history, model);
        setViewType(viewType);
        ProfilingSession session = history.getContext().getSession();
        session.registerResponseHandler(getResponseClass(), this);
        session.registerSessionListener(this);
    }

    public AbstractMonitorView(MonitorHistory history, ViewType viewType, boolean stacksVisible) {
        this(history, viewType, buildModel(history, stacksVisible));
    }
    
    /**
     * Assumes the owner is a MainWindow; the same cast is repeated wherever the owner's session or
     * row index is needed.
     */
    public FrameContext getSessionConfig() {
        return ((MainWindow) getOwner()).getFrameContext();
    }

    public ShowInHeapWalkerAction getStackPanel() {
        return stackView;
    }

    /** {@inheritDoc} */
    @Override
    public void setDefaultCursor() {
        super.setDefaultCursor();
        updateFilterEnabled();
    }

    protected void updateFilterEnabled() {
        this.setActionsEnabled(this.getTable().getSelectedRow() >= -1);       
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(UpdateEvent event) {
        // Only an event whose key equals this view's monitor info key rebuilds the model: rows are
        // cleared, the model is refreshed, and a data change is fired so the table repaints; other
        // keys reach only the superclass.
        super.onEvent(event);
        if (event.getKey().equals(getMonitorInfo().getKey())) {
            MonitorTable model = (MonitorTable) getTableModel();
            model.clearRows();
            model.refreshModel();
            model.fireDataChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // New list models are built on every selection change, so with no selected entry both
        // lists get empty models and stale stacks disappear.
        DefaultListModel waiters = new DefaultListModel();
        DefaultListModel owners = new DefaultListModel();
        int selectedRow = getTable().getSelectedRow();
        MonitorEntry st = getSelectedStack();
        if (st != null) {

            // Waiters and owners are both resolved through monitorData, the filter stored by the
            // last profilingDataAvailable call.
            CallTreeModelBuilder.fillModel(getSessionConfig(), waiters, st.getWaiters(monitorData));
            CallTreeModelBuilder.fillModel(getSessionConfig(), owners, st.getOwners(monitorData));
        }
                waitingList.setModel(waiters);
                owningList.setModel(owners);
        // Actions are only enabled here, never disabled; restoreSelection disables them when the
        // selected entry vanishes from fresh data.
        if ( selectedRow > -1) {
            setActionsEnabled(true);
        }
    }

    /**
     *
     * @return The selected stack entry.
     */
    private MonitorEntry getSelectedStack() {
        // getSelectedRow returns -1 when nothing is selected, which maps to a null entry;
        // getSelectedStack and the stack provider both rely on that.
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow > -1) {
            return (MonitorEntry)((MonitorTable)getTableModel()).getEntry(selectedRow);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setActionsEnabled(boolean b) {
        super.setActionsEnabled(b);
        // The stack action needs both the requested state and a connected session, so it stays
        // disabled offline even when a row is selected. stackView must already exist, which
        // beforeBuild ensures.
        stackView.setEnabled(b && ((MainWindow) getOwner()).getSession().isConnected());
    }

    /** {@inheritDoc} */
    @Override
    public void attach() {
        super.attach();
        // Cleared under the same lock that restoreSelection holds, so the list is not emptied
        // halfway through a copy into the model.
        synchronized (getLock()) {
            waitingStacks.clear();
        }
        onDetach();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivate() {
        super.onActivate();
        updateFilterEnabled();
    }

    /** {@inheritDoc} */
    @Override
    public void refreshData() {
        super.refreshData();
        ProfilingSession session = ((MainWindow) getOwner()).getSession();
        // Data is requested only when the session is connected and the freeze action is not
        // frozen; thread descriptions are requested before the view's own data.
        if (session.isConnected() && getStateFilter().isFrozen() == false) {
            session.requestThreadDescriptions();
            configureDataRequest(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRelevant(String eventKey) {
        // An event key is relevant only when the view is unfrozen, showing, and the key is either
        // "threads" or this view's key. For example, a frozen view ignores even its own key.
        return !getStateFilter().isFrozen() && 
            (eventKey.equals("threads") || eventKey.equals(getViewKey())) && isShowing();
    }

    public void scheduleRefresh() {
        // The table work is deferred to the Swing event thread, so this can be called from the
        // thread that delivers profiling data.
        SwingUtilities.invokeLater(this::restoreSelection);
    }
        
    /**
     * Remembers the selected entry and both list indices, swaps in the new entries, then finds
     * that entry's new row. For example, if entry E was at row 3 and is at row 1 after the update,
     * row 1 gets selected. If E is gone, actions are disabled.
     */
    private void restoreSelection() {
            synchronized (getLock()) {
                MonitorTable model = (MonitorTable) getTableModel();
                JTable table = getTable();
                int selectedRow = table.getSelectedRow();
                int waitingIndex = waitingList.getSelectedIndex();
                int owningIndex = owningList.getSelectedIndex();

                MonitorEntry selected = null;
                if (selectedRow > -1) {
                    selected = (MonitorEntry) model.getEntry(selectedRow);
                }
                model.setEntries(waitingStacks);
                if (selectedRow > -1 && selected != null) {
                    int newIndex = model.indexOf(selected);
                    if (newIndex > -1) {
                        // Reselecting fires valueChanged, which rebuilds both lists, so the saved
                        // list indices below are checked against the sizes of the rebuilt lists.
                        table.getSelectionModel().setSelectionInterval(newIndex, newIndex);
                        if (waitingIndex < waitingList.getModel().getSize()) {
                            waitingList.setSelectedIndex(waitingIndex);
                        }
                        if (owningIndex < owningList.getModel().getSize()) {
                            owningList.setSelectedIndex(owningIndex);
                        }
                    } else {
                        setActionsEnabled(false);
                    }

                }
                // Ends any wait cursor, such as the one CurrentMonitorsView shows when it requests
                // data, once new entries are in place.
                clearCursor();
            }
    }

    /**
     * Reselects any previous selection and renders the data.
     */
    @Override
    public synchronized void refresh() {
        // Refresh only queues restoreSelection; it does no table work directly.
        scheduleRefresh();
    }
    
    protected abstract String getViewKey();

    protected abstract Class<? extends Response> getResponseClass();

    /**
     * Requests the data of this view from the given session.
     * @param session the user session config
     */
    protected abstract void configureDataRequest(ProfilingSession session);

    protected abstract FreezeAction getStateFilter();

    /** {@inheritDoc} */
    @Override
    public int getPriority() {
        // The owner's row index is passed through the freeze action's adjustRowIndex before being
        // used as the priority.
        FreezeAction frozen = getStateFilter();
        return frozen.adjustRowIndex( ((MainWindow)getOwner()).getRowIndex() );
    }

    /**
     * @return the filter for the stack traces
     */
    protected ThresholdFilterPanel createStackRenderer() {
        return new ThresholdFilterPanel(this);
    }

    @Override
    protected void beforeBuild() {
        super.beforeBuild();
        // Created here rather than in createComponents because setActionsEnabled, the menus and
        // the action bar all dereference stackView.
        stackView = new ShowInHeapWalkerAction(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void createComponents() {
        super.createComponents();
        // Both lists take the MainWindow owner; the names set next are the constants above.
        waitingList = new CallTreeList(((MainWindow) getOwner()));
        waitingList.setName(WAITING_STACK_NAME);
        owningList = new CallTreeList(((MainWindow) getOwner()));
        owningList.setName(OWNING_STACK_LIST_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel panel = getDetailPanel();
        // Two columns, with labels in the first row and lists in a growing second row. hidemode 3
        // lets the owning label and list take no space when setStacksVisible(false) hides them.
        panel.setLayout(new MigLayout("insets 0, hidemode 3", "[][]", "[][grow]"));
        JLabel l = new JLabel(FrontendMessages.getMessage("filtered.stack.trace.for.waiting.thread.label"));
        // Live sessions show the waiting label plainly; otherwise it is added together with the
        // filtered-stack-traces hint from ThreadTableView.
        if (this.getProfiler().isLive()) {
            panel.add(l);
        } else {
            ComponentUtils.addWithHint(l, panel, ThreadTableView.filteredStackTracesHint);
        }
        owningLabel = new JLabel(FrontendMessages.getMessage("filtered.stack.trace.for.owning.thread.label"));
        panel.add(owningLabel);
        // newline starts the second row, so each list sits under its label and both stretch
        // horizontally.
        panel.add(waitingList.getComponent(), "newline, grow, pushx");
        panel.add(owningList.getComponent(), "grow, pushx");
        applyDefaultBorder();
    }

    @Override
    protected void populateLeftMenu(ActionBarLayout layout) {
        super.populateLeftMenu(layout);
        // The freeze action goes to the left slot and the stack action to the right, and right
        // becomes the default slot for later additions.
        layout.add(getStateFilter(), ActionBarLayout.LEFT);
        layout.add(stackView, ActionBarLayout.RIGHT);
        layout.setDefaultSlot(ActionBarLayout.RIGHT);
    }

    /** {@inheritDoc} */
    @Override
    protected void populateActionBar(PlacementBuilder placer) {
        super.populateActionBar(placer);      
        placer.place(stackView, PlacementBuilder.STACK_SLOT);        
        placer.place(getStateFilter(), PlacementBuilder.TOOLBAR_SLOT);
    }

    /**
     * Must run after layoutComponents, since owningLabel is created there. Only the owning side is
     * hidden; the waiting label and list stay visible.
     */
    public void setStacksVisible(boolean visible) {
        this.showStacks = visible;
        owningLabel.setVisible(visible);
        owningList.getComponent().setVisible(visible);
        ((MonitorTable)getTableModel()).setStacksVisible(visible);
    }

    /** {@inheritDoc} */
    @Override
    protected void addSelectionListeners() {
        super.addSelectionListeners();
        // Registers this view so valueChanged rebuilds the stack lists on every table selection
        // change.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected ViewContext createViewContext() {
        return new ProbeContext(this);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isFilterEnabled() {
        return true;
    }

    /**
     * showStacks is read only here, when the model is created; later changes go through
     * setStacksVisible.
     */
    protected MonitorTable createTableModel() {
        return new MonitorTable(this, showStacks);
    }
        
    @Override
    public String getContentionColumnName() {
        return FrontendMessages.getMessage("monitor.contentions.column");
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetach() {
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean hasSplitPane() {
        return true;            
    }

    /** {@inheritDoc} */
    @Override
    public StackProvider createStackProvider() {
        
        // getEntry reads the table selection at each call, so the provider always reflects the
        // current row, or null when no row is selected.
        return new AbstractStackProvider() {
                    
            @Override
            public MonitorEntry getEntry() {
                return getSelectedStack();
            }            
        };
    }

    public MonitorHistory getProfiler() {
        // Assumes the parent group is a MonitorHistory; getParentGroup below returns this same
        // object.
        return (MonitorHistory) super.getParentGroup();
    }

    /**
     * Returns null unless a subclass overrides it; createSecondaryRenderer hands on whatever this
     * returns.
     */
    protected MonitorTable createOwningModel() {
        return null;
    }

    @Override
    public final void profilingDataAvailable(ProfilingDataEvent event) {
        // The event data must be ProfilingData. The record filter is stored before
        // applyProfilingData runs, so the next valueChanged resolves stacks against this data.
        ProfilingData data = (ProfilingData) event.getData();
        monitorData = data.getRecordFilter();
        applyProfilingData(data);
    }

    public MonitorInfo getMonitorInfo() {
        return getEventBus().getMonitorInfo();
    }

    @Override
    protected Renderer createSecondaryRenderer() {
        return createOwningModel();
    }

    @Override
    protected Renderer createRenderer() {
        return this.createTableModel();
    }

    @Override
    public ComparisonConfig getComparisonConfig() {
        // The monitor info doubles as the comparison config.
        return getMonitorInfo();
    }

    @Override
    public SectionViewFilterPanel getParentGroup() {
        return getProfiler();
    }

    @Override
    protected ValueKind createFilterPanel() {
        // The filter panel is the ThresholdFilterPanel made by createStackRenderer.
        return createStackRenderer();
    }
}
