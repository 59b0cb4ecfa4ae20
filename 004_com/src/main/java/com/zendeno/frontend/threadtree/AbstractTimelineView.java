/*
 * Adds a thread selector, a thread status filter and an aggregation level to a call tree view, and
 * passes them into data requests, saved tree state, displayed parameters and command-line options.
 * initModels builds the selector from getThreadManager and registers this view as a listener, then
 * creates the optional record button and the footer. layoutComponents places these components, and
 * onDeactivate tears them down, so initModels must run before either. The status filter is read
 * from the selector and stored in the timeline memento on prepare and refresh, then copied back
 * into the selector when a memento is applied. Structure and data changes both lead to
 * reload(false, false).
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ComponentRefresher;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.header.HeaderView;
import com.welneria.framework.gui.layout.ContentElement;
import com.welneria.framework.gui.layout.LayoutBuilder;
import com.welneria.framework.util.ModeContext;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.backend.request.BaseDataRequest;
import com.zendeno.backend.request.DataRequest;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.config.filter.ColumnValue;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.config.listener.SessionListener;
import com.zendeno.core.config.threads.ThreadIdHolder;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.util.collection.primitive.LongObjectMap;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.display.base.FooterView;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.mode.TreeViewMode;
import com.zendeno.frontend.display.base.record.RecordToggleButton;
import com.zendeno.frontend.display.base.record.ValueKind;
import com.zendeno.frontend.display.base.selection.SelectionFilter;
import com.zendeno.frontend.display.base.selection.StatusFilter;
import com.zendeno.frontend.display.base.selection.ThreadSelectionFilter;
import com.zendeno.frontend.monitor.settings.SettingsComponent;
import com.zendeno.frontend.monitor.settings.TreeSettingsDialog;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.views.DataVersionService;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.backtrace.view.NodeBuilder;
import com.zendeno.frontend.views.cpu.backtrace.actions.BacktraceActions;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.FoundThreadsDialog;
import com.zendeno.frontend.calltree2.PayloadListener;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.cpu.calltree.ToolbarPanel;
import com.zendeno.frontend.views.cpu.calltree.TreeContainer;
import com.zendeno.frontend.calltree2.TreeModelBase;
import com.zendeno.frontend.calltree2.ViewSettings;
import com.zendeno.frontend.calltree2.ViewSettings.ThreadSelector;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.tree.hidden.ObjectRefKey;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * Base class for call tree views that filter by thread selection, thread status and aggregation level.
 */
public abstract class AbstractTimelineView extends CallTreeView implements ThreadStatusSource, PayloadListener, NodeBuilder {

    /**
     * Set in the static block to one below ContentElement.PRIMARY_INDEX, for subclasses that place
     * content elements.
     */
    protected static final Integer SECONDARY_INDEX;

    /**
     * Key passed to showNotice when recording is off; layoutComponents registers the record button
     * under this same key.
     */
    private static final String RECORD_NOTICE = "recordNotice";

    static {
        SECONDARY_INDEX = ContentElement.PRIMARY_INDEX - 1;
    }

    /**
     * Created lazily by getDataNavigator, and only once isDataComplete is true; onDeactivate
     * closes it only if it was created.
     */
    private TreeSettingsDialog settingsDialog;
    private BacktraceActions backtraceActions;
    private FooterView footer;
    /**
     * Stays null when getRecordControl returns null; then no component is added under
     * RECORD_NOTICE and updateRecordState only ever shows "enabled".
     */
    private RecordToggleButton recordButton;
    /**
     * Built in initModels; getStatusFilter, layoutComponents, onDeactivate and applyProperties all
     * read it, and only getStatusFilter checks it for null.
     */
    private ThreadSelector threadFilter;

    public AbstractTimelineView(ViewContext ctx) {
        super(ctx);
    }

    public abstract BaseDataRequest createBaseRequest();

    protected abstract ViewSettings getThreadManager();

    protected abstract void reload(boolean f, boolean b);

    protected abstract CommonNameAction getRecordControl();

    public abstract boolean isInvocationBased();

    protected abstract FooterView createChartPanel();

    protected abstract HeaderView createHeaderView();

    public abstract ResetRootAction getButtonFactory();

    @Override
    public void onStructureChanged() {
        reload(false, false);
    }

    @Override
    public ValueKind getSortMode() {
        return ValueKind.TIME;
    }

    public boolean hasThreadStatus() {
        return true;
    }

    @Override
    public ThreadStatus2 getStatusFilter() {
        // Before initModels has created the selector, the default status (RUNNING unless
        // overridden) is returned instead.
        ThreadSelector fs = getThreadSelector();
        if (fs == null) {
            return getDefaultThreadStatus();
        } else {
            return fs.getThreadStatus();
        }
    }

    @Override
    public void onActivate() {
        super.onActivate();

        backtraceActions.refresh();
    }

    @Override
    public void updateRecordState() {
        super.updateRecordState();

        MainWindow context = (MainWindow) getContext();
        // Shows RECORD_NOTICE only when a record button exists and recording is disabled, no
        // snapshot is opening and nothing has been recorded yet; if any of the three holds,
        // "enabled" is shown.
        if (recordButton != null
                && !(context.getSessionConf().isRecordingEnabled() || context.getProfilingSession().isSnapshotOpening() || getRecordControl()
                        .isRecorded())) {
            showNotice(RECORD_NOTICE);
        } else {
            showNotice("enabled");
        }

        // After the notice changes, the detail panel is refreshed with the current selector.
        scrollToPendingSelection();
    }

    private void scrollToPendingSelection() {
        // getDetailPanel returns null here, so nothing happens unless a subclass supplies a panel.
        ComponentRefresher pp = getDetailPanel();
        if (pp != null) {
            ThreadSelector threadSelection = getThreadSelector();
            pp.refreshComponents(threadSelection);
        }
    }

    @Override
    public void onDeactivate() {
        // Unregisters from the view settings first, then refreshes the backtrace actions, resets
        // the selector, disposes the footer and closes any settings dialog, and only then runs the
        // superclass teardown.
        getThreadManager().removeListener(this);

        backtraceActions.refresh();

        threadFilter.reset();

        footer.dispose();

        if (settingsDialog != null) {
            settingsDialog.close();
        }

        super.onDeactivate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a "record" change to true is handled here: the notice switches to "enabled" and the
        // getCurrentSettings hook runs. All other events, including record turning false, go to
        // the superclass.
        if (evt.getPropertyName().equals("record") && (Boolean) evt.getNewValue()) {
            showNotice("enabled");
            getCurrentSettings();
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    protected boolean supportsLegend() {
        return true;
    }

    @Override
    protected void onDataChanged() {
        reload(false, false);
    }

    /**
     * Empty hook that runs when recording is switched on, for subclasses to override.
     */
    protected void getCurrentSettings() {
    }

    @Override
    protected ObjectRefKey createHiddenNodesDialog() {
        // The key covers both the aggregation level and the current status, so the same level
        // under two different statuses gives keys that are not equal.
        return new StatusRowModel(getStoreModel(), getStatusFilter());
    }

    public TreeSettingsDialog getDataNavigator() {
        if (settingsDialog == null && isDataComplete()) {
            settingsDialog = createDataSettings();
        }
        return settingsDialog;
    }

    @Override
    public boolean hasEventData() {
        // Event data exists only when the view is invocation based and the current status supports
        // invocations.
        return isInvocationBased() && getStatusFilter().supportsInvocations();
    }

    @Override
    public AggregationLevel getStoreModel() {
        return getThreadManager().getAggregationLevel();
    }

    @Override
    protected String getTimeColumnName() {
        return FrontendMessages.getMessage("time.column");
    }

    @Override
    protected String getHeaderLabel() {
        // Uses the invocations label only for an invocation-based view that is not in event count
        // mode; otherwise it uses the events label.
        return isInvocationBased() && !isEventCountMode() ? FrontendMessages.getMessage("invocations.column") : FrontendMessages
                .getMessage("events.column");
    }

    protected abstract TreeSettingsDialog createDataSettings();

    @Override
    public int getRowCount() {
        MainWindow mw = (MainWindow) getContext();
        return mw.getRowCountLimit();
    }

    @Override
    protected void initModels() {
        // The selector is created and this view registered with the settings before the superclass
        // models are built; the record button and footer come after.
        threadFilter = getThreadManager().createState(this, getDetailPanel());
        getThreadManager().registerListener(this);

        super.initModels();

        CommonNameAction recordControl = getRecordControl();
        if (recordControl != null) {
            recordButton = new RecordToggleButton<>(this, recordControl, FrontendMessages.getMessage("press.button.prefix"), FrontendMessages
                    .getMessage("press.record.cpu.suffix"));
        }

        footer = createChartPanel();
    }

    @Override
    public FooterView<?> getCalculationParameter() {
        return footer;
    }

    @Override
    protected void addCustomItems(List<CliOption> options) {
        super.addCustomItems(options);
        // After the superclass options come the thread selection and thread status options, then a
        // column option for the default status that configureColumn has given the export and
        // advanced settings.
        options.add(threadSelectionParameter);
        options.add(threadStatusParameter);
        options.add(configureColumn(getDefaultThreadStatus()));
    }

    @Override
    public boolean applyProperties(Properties properties, ConsoleInput validate) {
        if (!super.applyProperties(properties, validate)) {
            return false;
        }

        // Installs a new ThreadTreeModel, then restores status, threads and aggregation in that
        // order, returning false at the first restore that fails.
        getTreeContainer().getPanel().getTree().setModel(new ThreadTreeModel(this));
        // A missing "threadstatus" property falls back to the key of the default status.
        String status = properties.getProperty("threadstatus", getDefaultThreadStatus().getKey());
        if (!threadFilter.restoreStatus(status)) {
            return false;
        }
        // Either property may be absent; null is then passed to restoreThreads.
        String threads = properties.getProperty("thread", null);
        String threadNames = properties.getProperty("threadgroup", null);
        if (!threadFilter.restoreThreads(threadNames, threads)) {
            return false;
        }

        String sort = properties.getProperty("aggregation", null);
        if (!threadFilter.restoreAggregation(sort)) {
            return false;
        }

        return true;
    }

    protected ThreadSelector getThreadSelector() {
        return threadFilter;
    }

    protected ComponentRefresher getDetailPanel() {
        return null;
    }

    @Override
    protected void initPanels() {
        super.initPanels();
        backtraceActions = new BacktraceActions(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        if (recordButton != null) {
            addComponent(recordButton, RECORD_NOTICE);
        }

        JPanel ct = getContentPanel();
        // The selector goes north and the footer south in the content panel, unless a subclass
        // turns either off.
        if (isNorthVisible()) {
            ct.add(threadFilter, BorderLayout.NORTH);
        }
        if (isSouthVisible()) {
            ct.add(footer, BorderLayout.SOUTH);
        }
    }

    protected boolean isNorthVisible() {
        return true;
    }

    protected boolean isSouthVisible() {
        return true;
    }

    @Override
    protected void configureOptions(ContentElement pb) {
        super.configureOptions(pb);
        // The position is set to DETAIL_INDEX + 1; the button factory, the backtrace panel and a
        // third default element are added in every mode except tree map.
        pb.setPosition(ContentElement.DETAIL_INDEX + 1);

        if (getViewMode() != TreeViewMode.TREE_MAP) {
            addPanelOptions(pb);
        }
    }

    protected void addPanelOptions(ContentElement pb) {
        pb.addElement(getButtonFactory(), ContentElement.DEFAULT_FLAGS);
        pb.addElement(backtraceActions.getPanel(), ContentElement.DEFAULT_FLAGS);
        pb.addElement(ContentElement.DEFAULT_FLAGS);
    }

    @Override
    protected void addBottomItems(LayoutBuilder builder) {
        super.addBottomItems(builder);
        // The full-width backtrace panel is added only when there are backtrace actions.
        if (!backtraceActions.isEmpty()) {
            builder.add(backtraceActions.createPanel(true), LayoutBuilder.FULL_WIDTH);
        }
    }

    @Override
    public BacktraceActions getBacktraceActions() {
        return backtraceActions;
    }

    @Override
    public boolean isSelectableNode() {
        return true;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        CommonNameAction rr = getRecordControl();
        if (rr != null) {
            // Registering here sends "record" changes from the record control to propertyChange.
            rr.addPropertyChangeListener(this);
        }
    }

    @Override
    protected void populateDataSource(List<ParameterEntry> pb) {
        super.populateDataSource(pb);

        // Three entries follow the superclass ones: the thread selection with its threads and
        // label, the status label with a StatusFilter set to that status, and the aggregation
        // level label.
        Object ts = getThreadManager().getThreadSelection();
        ThreadStatus2 status = getStatusFilter();
        AggregationLevel sort = getThreadManager().getAggregationLevel();

        StatusFilter statusFilter = new StatusFilter();
        statusFilter.setStatus(status);

        pb.add(new ParameterEntry(FrontendMessages.getMessage("thread.selection.parameter.label"), "threadSelection", ThreadSelectionFilter
                .getThreads(ts), ThreadSelectionFilter.getLabel(ts)));
        pb.add(new ParameterEntry(FrontendMessages.getMessage("thread.status.parameter.label"), "threadStatus", status.getLabel(), statusFilter));
        pb.add(new ParameterEntry(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", sort.getLabel4()));
    }

    @Override
    public TreeModelBase createTreeView(JTree tree) {
        return new ThreadTreeView(this, tree);
    }

    protected ThreadTreeTimeMemento createTimelineState() {
        return new ThreadTreeTimeMemento(this);
    }

    public ThreadTreeTimeMemento getTimelineState() {
        // The cast holds because createDataSource returns createTimelineState, which gives a
        // ThreadTreeTimeMemento.
        return (ThreadTreeTimeMemento) super.getDataSource();
    }

    @Override
    protected void prepareDataSource(SelectionFilter selection) {
        super.prepareDataSource(selection);
        // The status is stored in the memento so that applyDataSource can later copy it back into
        // the selector.
        getTimelineState().setThreadStatusSelection(getStatusFilter());
    }

    @Override
    public void refreshDataSource() {
        super.refreshDataSource();
        getTimelineState().setThreadStatusSelection(getStatusFilter());
    }

    @Override
    protected void onDataUpdated(SelectionFilter selection) {
        super.onDataUpdated(selection);
        // Passes the new selection to the thread selector after the superclass has handled it.
        threadFilter.setSelectionFilter(selection);
    }

    @Override
    public void applyDisplaySettings(AggregationLevel sort) {
        threadFilter.setAggregationLevel(sort);
    }

    @Override
    protected void applyDataSource(ThreadTreeMemento dataSource) {
        super.applyDataSource(dataSource);

        ThreadSelector fs = threadFilter;
        // Copies the status saved in the memento back into the selector; the data source must be a
        // ThreadTreeTimeMemento.
        fs.setThreadStatusSelection(((ThreadTreeTimeMemento) dataSource).getThreadStatusSelection());
    }

    @Override
    protected void loadTreeForDataSource(ThreadTreeMemento dataSource) {
        super.loadTreeForDataSource(dataSource);

        // First the thread selection is reset to getDefaultSort, then the current status filter is
        // restored into the memento.
        dataSource.setThreadSelection(getDefaultSort());
        ((ThreadTreeTimeMemento) dataSource).restoreThreadStatusSelection(getStatusFilter());
    }

    @Override
    public String getAbbreviation() {
        // Returns the events abbreviation unless the view is invocation based and the status
        // supports invocations; in that case the view's event-based flag decides.
        if (!isInvocationBased() || !getStatusFilter().supportsInvocations()) {
            return FrontendMessages.getMessage("events.abbreviation");
        } else {
            return getView().isEventBased() ? FrontendMessages.getMessage("events.abbreviation") : FrontendMessages
                    .getMessage("invocations.abbreviation");
        }
    }

    @Override
    public void onSelection(SelectionFilter ts) {
    }

    @Override
    public void onRefresh() {
        // Refreshes only while the view is showing; onClose does the same check.
        if(this.isShowing()){
            refreshView();
        }
    }

    @Override
    public void onClose() {
        if(this.isShowing()){
            refreshView();
        }
    }

    @Override
    public void setDataVersion(long version) {
        // Passes the version to the DataVersionService together with a new context from
        // createTimeContext.
        getFrontendServices().getService(DataVersionService.class).setContext(version, createTimeContext());
    }

    protected ModeResolver createTimeContext() {
        return new ModeResolver("", new ModeContext());
    }

    public ThreadStatus2 getDefaultThreadStatus() {
        return ThreadStatus2.RUNNING;
    }

    /**
     * Gives the column the current export settings and advanced tree settings, and returns the
     * same object so calls can be chained.
     */
    protected <T extends ColumnValue> T configureColumn(T column) {
        column.setExportSettings(getExportOptions().getSettings());
        column.setAdvancedSettings(getTreeAdvancedSettings());

        return column;
    }

    protected void attachModels() {
        MainWindow mw = (MainWindow) getContext();
        ProfilingSession ps = mw.getProfilingSession();

        // Adds this view to the profiling session both as a listener and as its session listener;
        // the cast requires a subclass that implements SessionListener.
        ps.addListener(this);
        ps.setListener((SessionListener) this);

        ViewSettings ts = getThreadManager();
        // Removes this view from the settings' listeners and gives the settings the current
        // selector as their state.
        ts.removeListener(this);
        ts.setState(getThreadSelector());
    }

    protected void applyBackground() {
        setBackground(SwingLafUtils.getPanelBackground());
        getCalculationParameter().setBackground(SwingLafUtils.getPanelBackground());
        getThreadSelector().setBackground(SwingLafUtils.getPanelBackground());
    }

    protected ToolbarPanel createToolbarPanel() {
        return new ToolbarPanel(this);
    }

    public boolean isCollapsible() {
        return true;
    }

    protected void showThreadSelectionDialog(ThreadIdHolder threadIds, String title, String message) {
        List<ThreadInfo2> threads = resolveThreads(threadIds.getThreadIds());
        FoundThreadsDialog selectionDialog = new FoundThreadsDialog(getOwner(), title, message);
        selectionDialog.setThreads(threads);
        selectionDialog.setVisible(true);
        // The dialog's selection is applied only when isConfirmed returns false after setVisible:
        // it becomes a new selection filter, and the tree is reloaded.
        if (!selectionDialog.isConfirmed()) {
            ThreadInfo2 threadSelection = selectionDialog.getSelectedThread();
            onDataUpdated(new SelectionFilter(threadSelection));
            reload(false, false);
        }
    }

    /**
     * Looks up each ID in the session's thread map and keeps the input order. IDs that are not
     * found are reported on stderr and skipped, so with IDs [5, 9] and only 5 known, the list has
     * one entry.
     */
    private List<ThreadInfo2> resolveThreads(List<Long> threadIds) {
        List<ThreadInfo2> resolved = new ArrayList<ThreadInfo2>(threadIds.size());
        MainWindow mainWindow = (MainWindow) getContext();
        LongObjectMap threadMap = mainWindow.getProfilingSession().getThreadMap();
        for (Long id : threadIds) {
            ThreadInfo2 thread = (ThreadInfo2) threadMap.get(id.longValue());
            if(thread != null){
                resolved.add(thread);
            }else{
                System.err.println("Thread with thread ID "+id+" not found");
            }
        }
        return resolved;
    }

    @Override
    public ValueSelector getDataNavigatorSelector() {
        return getDataNavigator();
    }

    @Override
    protected TreeContainer createTreeContainer() {
        return createToolbarPanel();
    }

    @Override
    public DataRequest createDataRequest() {
        return createBaseRequest();
    }

    @Override
    public ThreadTreeMemento getDataSource() {
        return getTimelineState();
    }

    @Override
    protected ThreadTreeMemento createDataSource() {
        return createTimelineState();
    }

    @Override
    public SettingsComponent getSettingsDialog() {
        return getDataNavigator();
    }
}
