/*
 * Abstract base for a call-tree view whose data is limited by a chosen thread, a thread state or
 * metric, and an aggregation level. Subclasses supply the thread source, the settings, the
 * recording model, the bottom and summary panels and the actual view update. In initComponents the
 * base creates the thread selection panel, registers as a listener and builds an optional record
 * notice card; layoutComponents then places the selection panel north and the bottom panel south
 * of the center panel. The selected state, taken from the selection panel or from the default
 * RUNNING state, drives the data type, scale, column headers, node filter, export parameters and
 * the state kept in the tree adapter. Export properties select state, thread and aggregation in
 * that order and stop at the first one the panel rejects.
 */
package com.zendeno.frontend.threadview;

import com.welneria.framework.gui.Refreshable;
import com.welneria.framework.gui.UiColors;
import com.welneria.framework.gui.actions.ContextMenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.widgets.HeaderPanel;
import com.welneria.framework.util.DefaultSortComparator;
import com.zendeno.agent.probe.structures.MetricType;
import com.zendeno.cli.CliOption;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.config.settings.ProfilingSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.views.options.Scale;
import com.zendeno.core.model.TimedEvent;
import com.zendeno.core.model.metrics.AggregationLevel;
import com.zendeno.core.model.metrics.MetricQuery;
import com.zendeno.core.model.metrics.ProbeValueScope;
import com.zendeno.core.model.threads.ThreadList;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.TreeSortOrder;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.common.components.ScaleFactory;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.threads.ThreadListCellRenderer;
import com.zendeno.frontend.common.components.threads.ThreadSelection;
import com.zendeno.frontend.common.components.threads.ThreadStateRenderer;
import com.zendeno.frontend.common.components.values.DataType;
import com.zendeno.frontend.common.components.values.RecordNoticePanel;
import com.zendeno.frontend.heap.walker.HeapSelection;
import com.zendeno.frontend.views.AnalysisContext;
import com.zendeno.frontend.views.ThreadsNavigator;
import com.zendeno.frontend.views.data.analysis.AnalysisProvider;
import com.zendeno.frontend.analysis.backtrace.action.AnalyzeMenu;
import com.zendeno.frontend.views.data.calltree.AverageCellRenderer;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.views.data.calltree.MetricProvider;
import com.zendeno.frontend.views.data.calltree.ThreadCallTreePanel;
import com.zendeno.frontend.views.data.calltree.ThreadChooser;
import com.zendeno.frontend.views.data.calltree.ThreadSource;
import com.zendeno.frontend.calltree.ThreadTreePanel;
import com.zendeno.frontend.views.data.calltree.TreeAdapter;
import com.zendeno.frontend.calltree.TreeUpdateListener;
import com.zendeno.frontend.views.data.calltree.filter.NodeFilter;
import com.zendeno.frontend.views.data.calltree.summary.SummaryPanel;
import com.zendeno.frontend.views.data.recording.RecordingModel;
import com.zendeno.frontend.view.profiling.statistics.ColumnRenderer;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class ThreadDataView extends CallTreeView implements ThreadStatusView, MetricProvider, TreeUpdateListener, AnalysisProvider {

    /**
     * Card name used both when layoutComponents registers the notice panel and when updateState
     * shows it.
     */
    private static final String RECORD_NOTICE_KEY = "recordNotice";
    /**
     * Created by createBottomPanel at the end of initComponents; dispose releases it only when it
     * is not null.
     */
    private TableModelSource bottomPanel;
    /**
     * Created only when getNoticeSource returns a model; while null the notice card is never added
     * or shown.
     */
    private RecordNoticePanel recordNoticePanel;
    /**
     * Toolbar priority one step below PRIORITY_HIGH, available to subclasses.
     */
    protected static final Integer FIRST_LEVEL_INDEX = ToolBarBuilder.PRIORITY_HIGH - 1;
    /**
     * Built in createActions, so activate, dispose, the toolbar and the context menu all rely on
     * createActions having run first.
     */
    private AnalyzeMenu detailPanel;
    /**
     * Created from the thread source in initComponents; until then it is null and getCurrentState
     * falls back to getDefaultState.
     */
    private ThreadSource.SelectionPanel threadTable;

    public ThreadDataView(AnalysisContext ac) {
        super(ac);
    }

    @Override
    protected ThreadTreePanel createTreeContainer() {
        return createModel();
    }

    /**
     * Factory called by createTreeContainer; subclasses override it to supply a specialized panel.
     */
    protected ThreadCallTreePanel createModel() {
        return new ThreadCallTreePanel(this);
    }

    public boolean isSelectable() {
        return true;
    }

    @Override
    public Scale getStatusModel() {
        return ScaleFactory.create(getStatusType(), getProfileSettings());
    }

    @Override
    public AnalyzeMenu getAnalyzeMenu() {
        return detailPanel;
    }

    @Override
    public boolean showCallTreeTime() {
        return true;
    }

    @Override
    public void onAttach() {
        // Reloads without silencing and without restoring saved state each time the view is
        // attached.
        updateView(false, false);
    }

    public abstract ProfilingSettings getProfileSettings();

    protected abstract void updateView(boolean silent, boolean restoreState);

    protected abstract RecordingModel getNoticeSource();

    public abstract boolean isRecording();

    protected abstract TableModelSource createBottomPanel();

    public abstract SummaryPanel getSummaryPanel();

    protected abstract HeaderPanel createHeader();

    // State used when no thread selection panel is available
    public ProbeValueScope getDefaultState() {
        return ProbeValueScope.RUNNING;
    }

    @Override
    public DataType getStatusType() {
        // Sampling with the RUNNING state gives SAMPLES; any other case maps the state's value
        // type, so with sampling off RUNNING also goes through fromValueType.
        MetricType state = getCurrentState();
        return getRecordingSettings().isSampling() && state == ProbeValueScope.RUNNING ? DataType.SAMPLES : DataType.fromValueType(state.getValueType());
    }

    public boolean hasThreadStatus() {
        return true;
    }

    @Override
    public MetricType getCurrentState() {
        // Reads through getThreadTable so a subclass override is honored; the local name shadows
        // the field.
        ThreadSource.SelectionPanel threadTable = getThreadTable();
        if (threadTable == null) {
            return getDefaultState();
        }

        return threadTable.getSelectedState();
    }

    @Override
    public void activate() {
        super.activate();
        detailPanel.update();
    }

    @Override
    public void updateState() {
        super.updateState();

        FrontendSession session = (FrontendSession)getSession();
        // The notice card appears only if a notice panel exists, the session is not offline
        // profiling, not read-only, and the notice source is not recording; every other
        // combination shows the enabled card.
        if (recordNoticePanel != null && session.getSessionConf().isOfflineProfiling() == false && session.getSessionState().isReadOnly() == false && getNoticeSource().isRecording() == false) {
            showCard(RECORD_NOTICE_KEY);
        }
        else {
            showCard("enabled");
        }

        // Despite its name, this only asks the refreshable, if one is supplied, to refresh the
        // selection panel.
        createSortActions();
    }

    private void createSortActions() {
        Refreshable refreshable = getRefreshable();
        if (refreshable != null) {
            refreshable.refreshComponents(getThreadTable());
        }
    }

    @Override
    public void dispose() {
        // Unhooks from the thread source before cleaning up the selection panel and releasing the
        // bottom panel; superclass disposal comes last.
        getThreadSource().removeListener(this);
        detailPanel.update();
        threadTable.cleanup();

        if (bottomPanel != null) {
            bottomPanel.release();
        }

        super.dispose();
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        String propertyName = pce.getPropertyName();
        // Only a "record" change to true is handled here, by switching to the enabled card and
        // calling onRecordStarted; a change to false and all other properties go to the
        // superclass.
        if (propertyName.equals("record") && (boolean)pce.getNewValue()) {
            showCard("enabled");
            onRecordStarted();
        }
        else {
            super.propertyChange(pce);
        }
    }

    @Override
    protected boolean hasMultipleTrees() {
        return true;
    }

    @Override
    protected void reapplyFilter() {
        updateView(false, false);
    }

    /**
     * Empty hook run after recording starts; subclasses override it to react.
     */
    protected void onRecordStarted() {

    }

    @Override
    protected NodeFilter createNodeFilter() {
        // The filter captures the aggregation level and state current at creation time.
        return new ThreadStateNodeFilter(getAggregationLevel(), getCurrentState());
    }

    @Override
    public ViewComponent.Provider<? extends HeapSelection> getHeapSelectionProvider() {
        return null;
    }

    @Override
    public boolean isAutoExpandable() {
        // Auto-expansion needs both an active recording and a current metric that has invocation
        // counts.
        return isRecording() && getCurrentState().hasInvocations();
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return getThreadSource().getAggregationLevel();
    }

    @Override
    public String getValueColumnHeader() {
        MetricType metric = getCurrentState();
        // Every thread state shares the generic time header; other metrics show their own display
        // name.
        if (metric instanceof ProbeValueScope) {
            return FrontendMessages.getMessage("time.column");
        }

        return metric.getDisplayName();
    }

    @Override
    public String getHotspotHeader() {
        // Invocations only while recording and when recorded calls cannot be shown; otherwise
        // events.
        if (isRecording() && canShowRecordedCalls() == false) {
            return FrontendMessages.getMessage("invocations.column");
        }
        else {
            return FrontendMessages.getMessage("events.column");
        }
    }

    @Override
    public int getDisplayPrecision() {
        return ((FrontendSession)getSession()).getDisplayPrecision();
    }

    @Override
    protected void initComponents() {
        // Created before super.initComponents, so from that point on getCurrentState reads the
        // panel's selection instead of the default state.
        threadTable = getThreadSource().createSelectionPanel(this, getRefreshable());
        getThreadSource().addListener(this);
        super.initComponents();

        RecordingModel noticeSource = getNoticeSource();
        if (noticeSource != null) {
            // The message receives "*" as its only format argument.
            recordNoticePanel = new RecordNoticePanel(this, noticeSource, FrontendMessages.getMessage("press.record.cpu.label", new Object[]{"*"}));
        }

        bottomPanel = createBottomPanel();
    }

    @Override
    public TableModelSource<?> getBottomPanel() {
        return bottomPanel;
    }

    @Override
    protected void addCliOptions(List<CliOption> list) {
        super.addCliOptions(list);
        // threadOption and aggregationOption are inherited; the status option defaults to this
        // view's default state.
        list.add(threadOption);
        list.add(aggregationOption);
        list.add(createThreadStatusOption(getDefaultState()));
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat exportFormat) {
        if (super.applyProperties(properties, exportFormat) == false) {
            return false;
        }

        // Installs a fresh tree model for this view before the thread selections are applied.
        getTreeContainer().getTreePanel().getTree().setModel(new MethodTreeModel(this, null));

        // A missing threadstatus uses the default state's key; a key the panel rejects makes the
        // whole apply return false.
        String status = properties.getProperty("threadstatus", getDefaultState().getKey());
        if (threadTable.selectState(status) == false) {
            return false;
        }

        // Thread and thread group may both be null; the panel decides what that means, and a false
        // result aborts.
        String thread = properties.getProperty("thread", null);
        String threadGroup = properties.getProperty("threadgroup", null);
        if (threadTable.selectThreadByName(threadGroup, thread) == false) {
            return false;
        }

        // A missing aggregation is passed as null; rejection aborts like the other selections.
        String aggregation = properties.getProperty("aggregation", null);
        if (threadTable.selectAggregation(aggregation) == false) {
            return false;
        }

        // Reached only when the superclass and all three selections succeeded.
        return true;
    }

    protected ThreadSource.SelectionPanel getThreadTable() {
        return threadTable;
    }

    /**
     * Default null, so the selection panel is created without one and createSortActions does
     * nothing unless a subclass overrides this.
     */
    protected Refreshable getRefreshable() {
        return null;
    }

    @Override
    protected void createActions() {
        super.createActions();

        detailPanel = new AnalyzeMenu(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // Registered under the same condition that updateState checks before showing it.
        if (recordNoticePanel != null) {
            addCard(recordNoticePanel, RECORD_NOTICE_KEY);
        }

        JPanel centralPanel = getCenterPanel();
        // Subclasses can drop the selection panel or the bottom panel by overriding these two
        // checks.
        if (isNorthVisible()) {
            centralPanel.add(threadTable, BorderLayout.NORTH);
        }
        if (isSouthVisible()) {
            centralPanel.add(bottomPanel, BorderLayout.SOUTH);
        }
    }

    protected boolean isNorthVisible() {
        return true;
    }

    protected boolean isSouthVisible() {
        return true;
    }

    @Override
    protected void setupToolbar(ToolBarBuilder toolbar) {
        super.setupToolbar(toolbar);

        // A separator just after normal priority, followed by summary and analysis controls at low
        // priority.
        toolbar.addSeparator(ToolBarBuilder.PRIORITY_NORMAL + 1);
        addPanels(toolbar);
    }

    protected void addPanels(ToolBarBuilder toolbar) {
        toolbar.add(getSummaryPanel(), ToolBarBuilder.PRIORITY_LOW);
        toolbar.add(detailPanel.getToolbarComponent(), ToolBarBuilder.PRIORITY_LOW);
        toolbar.addSeparator(ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected void setupContextMenu(ContextMenuBuilder menu) {
        super.setupContextMenu(menu);

        // The analysis submenu is added only when it has entries.
        if (detailPanel.isEmpty() == false) {
            menu.add(detailPanel.createMenu(true), ContextMenuBuilder.ANALYSIS_GROUP);
        }
    }

    public boolean isAggregatable() {
        return true;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        RecordingModel noticeSource = getNoticeSource();
        if (noticeSource != null) {
            // Lets this view receive the "record" changes handled in propertyChange.
            noticeSource.addPropertyChangeListener(this);
        }
    }

    @Override
    protected void addExportParameters(List<ColumnSpec> list) {
        super.addExportParameters(list);

        if (hasThreadParameter()) {
            // The label uses the session's thread name format, so exports match what the view
            // shows.
            Object selectedThread = getThreadSource().getSelection();
            list.add(new ColumnSpec(FrontendMessages.getMessage("thread.selection.parameter.label"), "threadSelection",
                                    ThreadListCellRenderer.getLabelText(selectedThread, ((FrontendSession)getSession()).getSessionState().getThreadNameFormat(), false),
                                    ThreadListCellRenderer.getIcon(selectedThread)));
            MetricType currentState = getCurrentState();
            // Thread states get a renderer that draws the state; other metrics are exported only
            // by name under a metric label.
            if (currentState instanceof ProbeValueScope) {
                ThreadStateRenderer chartStateRenderer = new ThreadStateRenderer();
                ProbeValueScope chartState = (ProbeValueScope)currentState;
                chartStateRenderer.setState(chartState);
                list.add(new ColumnSpec(FrontendMessages.getMessage("thread.status.parameter.label"), "threadStatus", chartState.getDisplayName(),
                                        chartStateRenderer));
            }
            else {
                list.add(new ColumnSpec(FrontendMessages.getMessage("metric.parameter.label"), "metric", currentState.getDisplayName()));
            }
        }

        if (hasAggregationParameter()) {
            // Read from the thread source, the same value getAggregationLevel returns.
            AggregationLevel aggregation = getThreadSource().getAggregationLevel();
            list.add(new ColumnSpec(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", aggregation.getLabel()));
        }
    }

    protected boolean hasThreadParameter() {
        return true;
    }

    public ThreadTreeAdapter getAdapter() {
        // The cast holds because createTreeAdapter delegates to createAdapter; an override
        // returning another adapter type would throw ClassCastException here.
        return (ThreadTreeAdapter)super.getTreeAdapter();
    }

    protected boolean hasAggregationParameter() {
        return true;
    }

    @Override
    protected void applyThreadSelection(ThreadSelection event) {
        super.applyThreadSelection(event);
        // Pushes the current state into the adapter after the selection is applied so the tree
        // follows it.
        getAdapter().applyState(getCurrentState());
    }

    @Override
    public void reloadTree() {
        super.reloadTree();

        // Reloading also reapplies the current state to the adapter.
        getAdapter().applyState(getCurrentState());
    }

    @Override
    protected void selectThread(ThreadSelection event) {
        super.selectThread(event);
        // Keeps the selection panel in step with the tree's selection.
        threadTable.setThreadSelection(event);
    }

    @Override
    public void setAggregationLevel(AggregationLevel aggregationLevel) {
        // Delegates entirely to the panel; the superclass setter is not called.
        threadTable.applyAggregationLevel(aggregationLevel);
    }

    @Override
    public void threadSelectionChanged(ThreadSelection selection) {

    }

    /**
     * Overridable factory; subclasses must return a ThreadTreeAdapter for the casts in this class
     * to hold.
     */
    protected ThreadTreeAdapter createAdapter() {
        return new ThreadTreeAdapter(this);
    }

    @Override
    protected void restoreAdapterState(TreeAdapter adapter) {
        super.restoreAdapterState(adapter);
        // Restores only the thread selection saved in the adapter; the saved state is not applied
        // here.
        threadTable.setThreadSelection(((ThreadTreeAdapter)adapter).getThreadSelection());
    }

    @Override
    protected void saveAdapterState(TreeAdapter adapter) {
        super.saveAdapterState(adapter);

        // Stores the selected column spec and the current state so they travel with the adapter.
        adapter.setSelectedColumnSpec(getSelectedColumnSpec());
        ((ThreadTreeAdapter)adapter).storeState(getCurrentState());
    }


    @Override
    public String getCountAbbreviation() {
        // For example, recording with sampling and a state with invocations gives the events
        // abbreviation, without sampling the invocations one, and when not recording always
        // events.
        return isRecording() && getCurrentState().hasInvocations() ?
               (getRecordingSettings().isSampling() ?  FrontendMessages.getMessage("events.abbreviation") : FrontendMessages.getMessage("invocations.abbreviation")) :
               FrontendMessages.getMessage("events.abbreviation");
    }

    @Override
    public void refresh() {
        // Off-screen views skip the rebuild.
        if (isShowing()) {
            updateTree();
        }
    }

    @Override
    public void clearCache() {
        if (isShowing()) {
            updateTree();
        }

        // Headers and renderers are updated even when not showing, as long as a tree panel exists.
        if (isTreeCreated() && getTreeContainer().getTreePanel() != null) {
            TableColumn column = getSecondaryColumn();
            if (column != null) {
                column.setHeaderValue(getValueColumnHeader());
                TableCellRenderer renderer = column.getCellRenderer();
                // The type comes from the display options, not getStatusType, and is shared by
                // both renderers.
                DataType type = getDisplayOptions().getDataType();

                // Assumes the secondary column's renderer is a ColumnRenderer.
                ColumnRenderer timeRenderer = (ColumnRenderer)renderer;
                timeRenderer.setDataType(type);

                Scale model = getStatusModel();
                timeRenderer.setScale(model);

                // The average column is used only after the secondary column proves non-null.
                TableColumn averageColumn = getAverageColumn();
                averageColumn.setHeaderValue(getAverageHeader());
                AverageCellRenderer averageRenderer = (AverageCellRenderer)averageColumn.getCellRenderer();
                averageRenderer.setDataType(type);
                averageRenderer.setScale(model);
            }
        }
    }

    @Override
    public void setLongValues(long[] values) {
        // Hands the values to the navigator from the query along with an empty sort order.
        getQuery().get(ThreadsNavigator.class).showThreads(values, createEmptyResult());
    }

    protected TreeSortOrder createEmptyResult() {
        // Empty name with the default comparator.
        return new TreeSortOrder("", new DefaultSortComparator());
    }

    protected <T extends MetricQuery> T configureQuery(T query) {
        // Applies the current filters and node span and returns the same query, so calls can be
        // chained.
        query.setFilters(getFilterAction().getFilters());
        query.setNodeSpan(getNodeSpan());
        return query;
    }

    /**
     * Removes the session and thread source listeners and the selection panel from the source;
     * unlike dispose it releases neither the bottom panel nor the selection panel.
     */
    protected void detachListeners() {
        ((FrontendSession)getSession()).getSessionState().removeListener(this);
        ThreadSource source = getThreadSource();
        source.removeListener(this);
        source.removeSelectionPanel(getThreadTable());
    }

    protected void applyBackground() {
        // One panel background for the view, bottom panel and selection panel.
        setBackground(UiColors.getPanelBackground());
        getBottomPanel().setBackground(UiColors.getPanelBackground());
        getThreadTable().setBackground(UiColors.getPanelBackground());
    }

    protected void chooseThread(ThreadList selection, String selectionName, String selectionCategory) {
        List<ThreadChooser.Entry> threadEntries = buildThreadEntries(selection);

        ThreadInfo selectedThread = ThreadChooser.show(getOwnerWindow(), selectionName, selectionCategory, threadEntries, selection.getContext(), this);
        // A cancelled chooser returns null and leaves the selection and view unchanged.
        if (selectedThread != null) {
            selectThread(new ThreadSelection(selectedThread));
            // Reloads without silencing and without restoring state, as onAttach does.
            updateView(false, false);
        }
    }

    private List<ThreadChooser.Entry> buildThreadEntries(ThreadList selection) {
        TimedEvent timedEvent = ((FrontendSession)getSession()).getThreadData();
        List<ThreadChooser.Entry> selectedThreads = new ArrayList<>();
        for (ThreadList.Entry thread : selection.getEntries()) {
            long threadId = thread.getThreadId();
            // Ids missing from the session's thread data are reported to stderr and skipped, so
            // the chooser may list fewer entries than the selection.
            ThreadInfo ti = timedEvent.getThread(threadId);
            if (ti != null) {
                selectedThreads.add(new ThreadChooser.Entry(ti, thread));
            }
            else {
                System.err.println("Thread with thread ID " + threadId + " not found");
            }
        }

        // Descending by the entries' natural ordering.
        selectedThreads.sort(Comparator.reverseOrder());

        return selectedThreads;
    }

    protected abstract ThreadSource getThreadSource();

    @Override
    public List<? extends MetricType> getAvailableMetrics() {
        // Empty, consistent with hasMetricChoice returning false.
        return List.of();
    }

    @Override
    public boolean hasMetricChoice() {
        return false;
    }

    @Override
    public ViewSettings getSettings() {
        // The profile settings double as the view settings.
        return getProfileSettings();
    }

    @Override
    public TreeAdapter getTreeAdapter() {
        return getAdapter();
    }

    @Override
    protected TreeAdapter createTreeAdapter() {
        // Routes the generic factory to the thread-specific one.
        return createAdapter();
    }
}
