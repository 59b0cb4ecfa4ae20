/*
 * Shows profiling data as an expandable call tree table and keeps it in step with new data,
 * thread-group changes, navigation history and user actions. New data arrives through showGraph,
 * which goes to updateTree and createModel, where a NodeLoadListener traverses the CallNode tree.
 * applyModel then snapshots the old tree's expanded, collapsed and selected paths, or takes them
 * from a pending history state, and sortModel orders the top level. applyOnEventThread installs
 * the model on the Swing thread and restores expansion, selection and the quick-search match.
 * Quick search runs on a daemon thread that walks tree nodes and waits for placeholder children to
 * load, and exports wait on a CountDownLatch that tree updates count down.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.ConfirmOption;
import com.welneria.framework.gui.ExportScope;
import com.welneria.framework.gui.LookAndFeelListeners;
import com.welneria.framework.gui.NodeDecoration;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingHelper;
import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.gui.alert.BalloonTip;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent;
import com.welneria.framework.gui.hyperlink.HyperlinkListener;
import com.welneria.framework.gui.hyperlink.HyperlinkTarget;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.search.QuickSearchController;
import com.welneria.framework.gui.search.QuickSearchMode;
import com.welneria.framework.gui.search.QuickSearchable;
import com.welneria.framework.gui.search.SearchMatcher;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.gui.search.SearchableTree;
import com.welneria.framework.gui.text.TextMetrics;
import com.welneria.framework.gui.toolbar.ActionRegistry;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.tree.SmartTree;
import com.welneria.framework.gui.window.Dockable;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.ThreadStatusFilter;
import com.zendeno.cli.CommandLineOption;
import com.zendeno.common.ProbeDefinition;
import com.zendeno.common.SessionInfo;
import com.zendeno.common.SettingsChangeEvent;
import com.zendeno.common.data.ValueProvider;
import com.zendeno.common.data.values.ValueFormat;
import com.zendeno.common.export.ConfirmationType;
import com.zendeno.common.export.ExportType;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.DataSourceType;
import com.zendeno.core.comm.parameters.AggregationLevel;
import com.zendeno.core.comm.parameters.AnalysisConfig;
import com.zendeno.core.comm.parameters.ExecutionSiteRequest;
import com.zendeno.core.comm.parameters.GraphSettings;
import com.zendeno.core.comm.parameters.HotspotExpandRequest;
import com.zendeno.core.comm.parameters.RecordingMode;
import com.zendeno.core.comm.parameters.ThreadStatus;
import com.zendeno.core.comm.results.CallTreeResult;
import com.zendeno.core.comm.results.ExecutionSitesResult;
import com.zendeno.core.comm.results.HotspotExpandResult;
import com.zendeno.core.model.NamedCallNode;
import com.zendeno.core.tree.CallNode;
import com.zendeno.core.tree.ExecutionSite;
import com.zendeno.core.tree.HotspotNode;
import com.zendeno.core.tree.MethodCall;
import com.zendeno.core.tree.PathElement;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.ProfilingContext;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.ViewManager;
import com.zendeno.frontend.config.views.CallTreeViewSettings;
import com.zendeno.frontend.config.views.ViewSettings;
import com.zendeno.frontend.data.view.CallSiteLink;
import com.zendeno.frontend.data.view.DataProvider;
import com.zendeno.frontend.data.view.DetailsLink;
import com.zendeno.frontend.data.view.ExecutionSiteLink;
import com.zendeno.frontend.data.view.ExpandLink;
import com.zendeno.frontend.data.view.ExportFormat;
import com.zendeno.frontend.data.view.FilterTarget;
import com.zendeno.frontend.data.view.SelectionContext;
import com.zendeno.frontend.data.view.SettingsLink;
import com.zendeno.frontend.data.view.ViewDescriptor;
import com.zendeno.frontend.data.view.ViewFilter;
import com.zendeno.frontend.data.view.columns.ColumnType;
import com.zendeno.frontend.data.view.payload.PayloadLink;
import com.zendeno.frontend.data.view.payload.PayloadNode;
import com.zendeno.frontend.data.view.settings.SettingsPanel;
import com.zendeno.frontend.data.view.threads.ThreadSelection;
import com.zendeno.frontend.data.view.threads.ThreadSelectionKind;
import com.zendeno.frontend.data.view.tree.AbstractTreeView;
import com.zendeno.frontend.data.view.tree.LinkIcons;
import com.zendeno.frontend.data.view.tree.LinkNode;
import com.zendeno.frontend.data.view.tree.NodeMenu;
import com.zendeno.frontend.data.view.tree.TreeDataModel;
import com.zendeno.frontend.data.view.tree.TreeModelBase;
import com.zendeno.frontend.data.view.tree.TreeTable;
import com.zendeno.frontend.data.view.tree.actions.TreeViewAction;
import com.zendeno.frontend.view.AnalysisView;
import com.zendeno.frontend.view.CallTreeDescriptor;
import com.zendeno.frontend.view.CallTreeProvider;
import com.zendeno.frontend.view.EventViewContainer;
import com.zendeno.frontend.view.LabelProvider;
import com.zendeno.frontend.view.analysis.AnalysisMessages;
import com.zendeno.frontend.view.analysis.ProbeLabels;
import com.zendeno.frontend.view.analysis.backtraces.BacktraceOptions;
import com.zendeno.frontend.view.analysis.backtraces.BacktraceView;
import com.zendeno.frontend.view.analysis.backtraces.modes.AverageColumnOption;
import com.zendeno.frontend.view.analysis.backtraces.modes.CountColumnOption;
import com.zendeno.frontend.view.analysis.backtraces.modes.PercentColumnOption;
import com.zendeno.frontend.view.analysis.backtraces.modes.RatioColumnOption;
import com.zendeno.frontend.view.analysis.backtraces.modes.TreeOption;
import com.zendeno.frontend.view.analysis.backtraces.modes.ValueColumnOption;
import com.zendeno.frontend.view.analysis.calltree.actions.DetailAction;
import com.zendeno.frontend.view.analysis.calltree.actions.DrillDownAction;
import com.zendeno.frontend.view.analysis.calltree.actions.FilterAction;
import com.zendeno.frontend.view.analysis.calltree.actions.GraphAction;
import com.zendeno.frontend.view.analysis.calltree.actions.HideNodeAction;
import com.zendeno.frontend.view.analysis.calltree.actions.HotspotAction;
import com.zendeno.frontend.view.analysis.calltree.actions.NavigateAction;
import com.zendeno.frontend.view.analysis.calltree.actions.OptionsAction;
import com.zendeno.frontend.view.analysis.calltree.actions.OverviewAction;
import com.zendeno.frontend.view.analysis.calltree.actions.ShowHiddenAction;
import com.zendeno.frontend.view.analysis.calltree.hidden.HiddenNode;
import com.zendeno.frontend.view.analysis.calltree.hidden.HiddenNodesDialog;
import com.zendeno.frontend.view.analysis.calltree.hidden.NodeFilter;
import com.zendeno.frontend.k.a.e.menu.FilterFromSelectionMenu;
import com.zendeno.frontend.view.analysis.common.actions.ThreadMenuAction;
import com.zendeno.frontend.view.analysis.context.ContextProvider;
import com.zendeno.frontend.view.analysis.context.NodeContext;
import com.zendeno.frontend.view.analysis.render.ColumnRenderer;
import com.zendeno.frontend.view.analysis.selection.NodeSelection;
import com.zendeno.frontend.view.events.EventLabelProvider;
import com.zendeno.frontend.view.events.EventView;
import com.zendeno.frontend.view.events.PanelSwitcher;
import com.zendeno.frontend.view.events.calltree.EventCallTreePanel;
import com.zendeno.frontend.view.events.nodes.EventNode;
import com.zendeno.frontend.view.events.panels.CallTreePanelKey;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Subclasses supply the aggregation level, node creation, headers and the feature switches such as
 * supportsHotspots, hasGraph and supportsHistory. registerActions and addToolBarItems read fields
 * that createActions and createComponents assign, so those two must run first. Several one-shot
 * fields (pendingState, pendingSamples, pendingPath, selectPath, activeTree) are set by one step
 * and cleared by the next tree update that reads them.
 */
public abstract class CallTreeView extends AbstractTreeView<ProfilingSession>
        implements QuickSearchable, HyperlinkListener, ContextProvider, CallTreeProvider, LabelProvider {
    /**
     * One shared ThreadSelection of kind ALL, built once when the class loads.
     */
    public static final ThreadSelection NO_GROUP_SELECTION = new ThreadSelection(ThreadSelectionKind.ALL);

    /**
     * expandOnLoad looks up this property key; when it is true, all backtraces are expanded after
     * the data loads.
     */
    protected static final String EXPAND_BACKTRACES_KEY = "expandbacktraces";

    /**
     * Describes the same key for console help, and its accepted values are the literal words true
     * or false.
     */
    protected static final CommandLineOption EXPAND_BACKTRACES_OPTION = new CommandLineOption(EXPAND_BACKTRACES_KEY, "true|false",
            AnalysisMessages.get("expand.backtraces.help.console"));

    /**
     * Holds the same value as the literal that applyOnEventThread compares with the root's child
     * count before it switches the JTree into large-model mode.
     */
    public static final long LARGE_MODEL_THRESHOLD = 1000L;

    // Fields
    private TreeContainer treeContainer;

    /**
     * Maps TreePaths saved from an old model onto the matching nodes of a newly built model when
     * expansion, collapse and selection are restored.
     */
    private TreePathBuilder pathBuilder;
    /**
     * Set to true only while applyModel runs inside updateTree or refreshLabels, and read back
     * through isExpanding.
     */
    private boolean updating = false;

    // Actions
    private OverviewAction overviewAction;
    private NavigateAction navigateAction;
    private DrillDownAction drillDownAction;
    private HideNodeAction hideNodeAction;
    private ShowHiddenAction showHiddenAction;
    private FilterAction filterAction;
    private ThreadMenuAction threadMenuAction;
    /**
     * Sorts the top-level rows in sortModel. When createNodeComparator returns null here, the
     * model keeps the order in which the listener built it.
     */
    private NodeComparator columnSorter2;

    private QuickSearchController searchPanel;
    /**
     * Set by the search thread on each match and mapped onto the new model after every refresh. If
     * the depth of the mapped path differs from the old one, it is dropped.
     */
    private TreePath quickSearchPath; // node currently chosen for quicksearch
    /**
     * quickSearch sets this before it hands work to the thread, and the thread resets it in a
     * finally block. While it is true, further quickSearch calls only update searchMode.
     */
    private boolean searching = false; // quicksearch currently searching
    /**
     * The search loop checks this before it visits each node, so stopQuickSearch ends a running
     * walk at the next node.
     */
    private boolean quickSearchStopped = false;
    /**
     * The most recent pattern. It is overwritten on every quickSearch call, even while a search
     * runs, and the search thread reads it when it starts matching.
     */
    private SearchPattern searchMode;
    /**
     * Created on the first quickSearch and reused afterwards. Its monitor is used both for handing
     * over requests and for waiting on node expansion.
     */
    private QuickSearchThread searchThread;

    private FilterFromSelectionMenu filterFromSelectionMenu;
    private TreeViewAction detailView;

    private HotspotAction hotspotAction;
    private HiddenNodesDialog hiddenNodesDialog;
    private GraphAction graphAction;
    private OptionsAction optionsAction;

    private JButton hotspotToggleButton;
    private TableColumn averageColumn;

    /**
     * A path to select once. When non-null it is added to computeSelectedGraph's expanded paths,
     * mapped onto the next model, selected, and then cleared in a finally block.
     */
    private TreePath selectPath;
    /**
     * applyModel consumes this and sets it back to null. When it points at a state other than the
     * one being updated, the expansion from that other tree is not copied over.
     */
    private TreeViewState activeTree; // the tree last viewed

    /**
     * Elements of a path to select after the next update. updateTree takes them and clears the
     * field, and an explicit list passed to showGraph takes precedence.
     */
    private List<PathElement> pendingSamples;
    /**
     * markDirty sets this, the one-argument showGraph forwards it, and every showGraph call resets
     * it. A dirty update skips restoring expansion and selection.
     */
    private boolean dirty;
    /**
     * A history state whose saved expanded and collapsed paths replace the current tree's on the
     * next applyModel. Until then, getSelectedGraph answers from it.
     */
    private ViewState pendingState;
    /**
     * The path of a clicked call-site or execution-site link. captureState records it once instead
     * of the current selection, then clears it.
     */
    private TreePath pendingPath;
    /**
     * The back and forward navigation history. Its actions are put on the toolbar and menu when
     * supportsHistory is true, and getNavigationHistory returns it.
     */
    private ViewStateHistory expandState;
    /**
     * The live view state. showWaitingState and createActions replace it with a default state, and
     * applyState replaces it with a copy of a history entry.
     */
    private ViewState currentState;
    /**
     * True only while replayState runs applyState, which lets isUpdating report a history replay.
     */
    private boolean inRunnable;
    /**
     * Created on first use and reused each time more than one session matches an execution site.
     */
    private SessionChooserDialog sessionChooser;
    /**
     * The root that was last given to createModel, which may be null. getDisplayedRoot returns it.
     */
    private CallNode selectedGraph;
    /**
     * Created by prepareExport and awaited by export. releaseLatch counts it down after a tree
     * update or after the final hotspot expansion.
     */
    private CountDownLatch resultLatch;

    /**
     * Created only when the average and count columns are both visible and a table exists.
     */
    private TableColumn hotspotColumn;

    /**
     * Uses the descriptor's own data provider as the parent.
     */
    public CallTreeView(CallTreeDescriptor analysisContext) {
        this(analysisContext, analysisContext.getDataProvider());
    }

    public CallTreeView(CallTreeDescriptor analysisContext, DataProvider<ProfilingSession>
            parent) {
        super(analysisContext, parent);
    }

    /**
     * The event is ignored, and the same history object backs the toolbar's back and forward
     * actions.
     */
    @Override
    public NavigationHistory getNavigationHistory(MouseEvent event) {
        return expandState;
    }

    /**
     * Returns the root of the last built model, or null if the last update had no data.
     */
    @Override
    public CallNode getDisplayedRoot() {
        return selectedGraph;
    }

    public ViewManager getSettingsView() {
        return getSession().getViewManager();
    }

    public TreeViewAction getOverviewModel() {
        return overviewAction;
    }

    public NavigateAction getNavigateAction() {
        return navigateAction;
    }

    public DrillDownAction getDrillDownAction() {
        return drillDownAction;
    }

    public HideNodeAction getHideNodeAction() {
        return hideNodeAction;
    }

    public ShowHiddenAction getShowHiddenAction() {
        return showHiddenAction;
    }

    public FilterAction getFilterAction() {
        return filterAction;
    }

    public FilterFromSelectionMenu getSearchAction() {
        return filterFromSelectionMenu;
    }

    public TreeViewAction getDetailAction() {
        return detailView;
    }

    public HotspotAction getColumnAction() {
        return hotspotAction;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onAttach() {
    }

    /**
     * A latch is created only when the view is active and the root has children. That makes a
     * following export wait until refreshWhenReady's expansions or the next tree update call
     * releaseLatch. For an empty or inactive tree there is no latch, so export proceeds at once.
     */
    @Override
    protected void prepareExport(ExportType options) {
        super.prepareExport(options);

        if (isViewActive() && !isTreeEmpty()) {
            resultLatch = new CountDownLatch(1);
            SwingHelper.invokeLater(this::refreshWhenReady);
        }
    }

    /**
     * Blocks until the pending latch is counted down, then clears the field so that later exports
     * without a new prepareExport do not wait.
     */
    @Override
    public File export(ExportFormat exportType, ExportScope selection) {
        if (resultLatch != null)
        {
            try {
                resultLatch.await();
                resultLatch = null;
            } catch (InterruptedException e) {}
        }
        return super.export(exportType, selection);
    }

    /**
     * Counts only the direct children of the current model's root, and assumes that a current tree
     * state exists.
     */
    protected boolean isTreeEmpty() {
        return ((DefaultMutableTreeNode) getTreeContainer().getCurrentState().getModel().getRoot()).getChildCount() == 0;
    }

    /**
     * Closes quick search first, then handles the link by its target type. Call-site and
     * execution-site links need call-site data from the session, and without it an alert is shown
     * instead. Target types not listed here are ignored.
     */
    @Override
    public void hyperlinkInvoked(HyperlinkEvent linkEvent) {
        getSearchController().close();
        boolean isHavingCallsites = getSession().getContext().isCallSiteDataAvailable();
        HyperlinkTarget linkTarget = linkEvent.getTarget();
        // The event carries the TreePath of the row whose link was clicked.
        TreePath path = (TreePath) linkEvent.getUserObject();
        if (linkTarget instanceof CallSiteLink) {
            if (isHavingCallsites) {
                showCallSite((CallSiteLink) linkTarget, path);
            } else {
                Dialogs.showMessage(this, AnalysisMessages.get("call.site.unavailable.alert"),
                        AnalysisMessages.get("call.site.unavailable.message"), 2);
            }
        } else if (linkTarget instanceof ExecutionSiteLink) {
            if (isHavingCallsites) {
                showExecutionSite((ExecutionSiteLink) linkTarget, path);
            } else {
                Dialogs.showMessage(this, AnalysisMessages.get("execution.site.unavailable.alert"),
                        AnalysisMessages.get("execution.site.unavailable.message"), 2);
            }
        } else if (linkTarget instanceof DetailsLink) {
            openCallSite();
        } else if (linkTarget instanceof ExpandLink) {
            handleStackLink(linkEvent);
        } else if (linkTarget instanceof PayloadLink) {
            PayloadLink payloadLink = (PayloadLink) linkTarget;
            openPayloadLink(linkEvent, payloadLink);
        } else if (linkTarget instanceof SettingsLink) {
            getSession().getContext().showSettings();
        }
    }

    /**
     * Does something only for BacktraceView, which shows call sites in its source view; other
     * subclasses ignore details links.
     */
    protected void openCallSite() {
        if (this instanceof BacktraceView)
            ((BacktraceView) this).getSourceView().showCallSites();
    }

    /**
     * Looks for the first event view container that holds the event with the link's id, activates
     * its window and shows a call tree for the clicked node in its call-tree panel. The loop stops
     * after the first container that has the event, even if no panel could be found.
     */
    private void openPayloadLink(HyperlinkEvent linkEvent, PayloadLink payloadLink) {
        int linkId = payloadLink.getEventId();
        for (EventViewContainer container : getSession().getViewManager().getViews(EventViewContainer.class)) {
            EventView callerNode = container.findEventView(linkId);
            if (callerNode == null) continue;
            PanelSwitcher switcher = callerNode.getContainer().getSwitcher();
            // The panel can be null before the window is activated; in that case it is looked up
            // again after activation.
            EventCallTreePanel panel = (EventCallTreePanel) switcher.getPanel(CallTreePanelKey.class);
            // Updates are suppressed while the window is activated and enabled again in the
            // finally block, so the panel only refreshes through the explicit showCallTree call
            // below.
            if (panel != null)
                panel.setSuppressUpdates(true);
            try {
                getSession().getViewManager().getWindowManager().activate((Dockable) callerNode);
            } finally {
                if (panel != null)
                    panel.setSuppressUpdates(false);
                else
                    panel = (EventCallTreePanel) switcher.getPanel(CallTreePanelKey.class);
            }
            if (panel != null) {
                // A payload row sits below a call tree node, so the parent's path identifies the
                // call stack that is sent to the event panel.
                List<PathElement> sampleStack = collectSiblings(
                        (CallTreeNode) ((PayloadNode) ((TreePath) linkEvent.getUserObject()).getLastPathComponent()).getParent());
                ViewFilter<?> filter = getFilter();
                panel.showCallTree(sampleStack, getSelectedColumnSpec(),
                        getAggregationLevel(), getRecordingMode(), filter.getText(), filter.getMatchMode(),
                        filterAction.getFilterSettings(), getSelectedNodes(), getExtraOptions());
                switcher.showPanel(CallTreePanelKey.class);
            }
            break;
        }
    }

    /**
     * Default null; subclasses can supply backtrace options that are passed to the event call
     * tree.
     */
    protected BacktraceOptions getExtraOptions() {
        return null;
    }

    /**
     * With the base getRecordingMode, which returns ALL, this is true for every JFR context.
     */
    public boolean isSearchPathAvailable() {
        return getAnalysisContext().isJfr()
                && getRecordingMode() != ThreadStatus.RUNNING;
    }

    /**
     * Subclasses that filter by thread status override this; isSearchPathAvailable and
     * isJfrRunning compare it with RUNNING.
     */
    public ThreadStatusFilter getRecordingMode() {
        return ThreadStatus.ALL;
    }

    /**
     * The base version only remembers the path so that the next history capture records the
     * clicked node.
     */
    public void showCallSite(CallSiteLink npc, TreePath path) {
        pendingPath = path;
    }

    /**
     * First asks this session, with observation time 0. If it has no sites, every open session is
     * asked using this session's current timestamp, and those with sites are collected. If none
     * match, a message is shown. One match is used directly; with several, a dialog chooses, and
     * cancelling aborts. targetFrontend stays null when this session answered.
     */
    public void showExecutionSite(ExecutionSiteLink link, TreePath path) {
        List<ExecutionSite> executionSites = findExecutionSites(link, getSession().getContext(), 0L);
        ProfilingSession targetFrontend = null;
        if (executionSites.isEmpty()) {
            List<ProfilingSession> matching = new ArrayList<>();

            // One timestamp from this session is used in the requests to all sessions.
            long currentTime = getSession().getCommunication().getCurrentTimestamp();

            Map<ProfilingSession, List<ExecutionSite>> allExecutionSites = new HashMap<>();
            for (ProfilingSession frontend : FrontendApplication.getInstance().getSessions()) {
                List<ExecutionSite> sites = findExecutionSites(link, frontend.getContext(), currentTime);
                allExecutionSites.put(frontend, sites);

                if (!sites.isEmpty())
                    matching.add(frontend);
            }

            if (matching.isEmpty()) {
                Dialogs.showMessage(this, AnalysisMessages.get("execution.site.unavailable.alert"),
                        AnalysisMessages.getWithDefault("execution.site.unavailable.remote.message",
                                """
                                If the execution site is in a remote VM, open a snapshot of that VM or profile the remote VM.

                                If the execution site has been recorded, ZendeNo will be able to jump to the execution site
                                in that window.

                                The same request tracking type that captured this call site must be active in the profiling settings for the remote VM.""")
                        , 2);
                return;
            }
            else {
                targetFrontend = chooseFrontend(matching);
                if (targetFrontend == null)
                    return;

                executionSites = allExecutionSites.get(targetFrontend);
            }
        }

        openSitePath(executionSites, path, targetFrontend);
    }

    /**
     * Sends a synchronous GET_EXECUTION_SITES request that uses the target session's AnalysisView
     * aggregation level and filter settings. With observation time 0 the request is sent only when
     * ExecutionSiteRequest.SUPPORTED is set; a nonzero time always sends it. A null response or a
     * skipped request gives an empty list.
     */
    private List<ExecutionSite> findExecutionSites(ExecutionSiteLink threadBacktrace,
                                                   ProfilingContext frontend, long observationTime) {
        if (observationTime != 0L || ExecutionSiteRequest.SUPPORTED) {
            AnalysisView analysisView =
                    frontend.getSession().getViewManager().getView(AnalysisView.class);
            AnalysisConfig analysisConfig = analysisView.getAnalysisConfig();
            AggregationLevel measurement = analysisView.getSettings().getAggregationLevel();
            ExecutionSiteRequest request = new ExecutionSiteRequest(measurement, threadBacktrace.getId(),
                    observationTime, analysisConfig.getFilterSettings());
            ExecutionSitesResult response = frontend.getConnection().executeSync(Command.GET_EXECUTION_SITES,
                    request, ExecutionSitesResult.class);
            if (response != null)
                return response.getSites();
        }
        return Collections.emptyList();
    }

    public CallTreeDescriptor getAnalysisContext() {
        return (CallTreeDescriptor) super.getDescriptor();
    }

    /**
     * The base version only records the path for captureState; subclasses do the navigation.
     */
    protected void openSitePath(List<ExecutionSite> executionSites, TreePath path,
                                ProfilingSession frontend) {
        this.pendingPath = path;
    }

    /**
     * A single match is returned without a dialog. Otherwise the dialog is shown and its selection
     * is returned, or null when it was cancelled.
     */
    protected ProfilingSession chooseFrontend(List<ProfilingSession> matching) {
        if (matching.size() == 1)
            return matching.getFirst();
        if (sessionChooser == null)
            sessionChooser = new SessionChooserDialog(getParentFrame());
        sessionChooser.setSessions(matching);
        sessionChooser.setVisible(true);
        if (!sessionChooser.isCancelled())
            return sessionChooser.getSelectedSession();
        return null;
    }

    @Override
    protected boolean hasHyperlinks() {
        return true;
    }

    /**
     * Only views that use table search expand here, and those expansions release the export latch
     * when they finish. Otherwise the latch waits for updateTree's releaseLatch.
     */
    protected void refreshWhenReady() {
        if (usesTableSearch())
            expandAllNodes();
    }

    /**
     * Table-search views use the superclass search. Otherwise the controller opens on the current
     * tree, but only when that tree implements SearchableTree; with no current state nothing
     * happens.
     */
    @Override
    public void activateQuickSearch() {
        if (usesTableSearch())
            super.activateQuickSearch();
        else {
            TreeViewState treeViewState = treeContainer.getCurrentState();
            if (treeViewState == null) return;
            SmartTree tree = treeViewState.getTree();
            if (tree instanceof SearchableTree)
                searchPanel.open(tree);
        }
    }

    /**
     * Assumes that a current tree state exists and that its tree implements SearchableTree.
     */
    @Override
    public void resumeQuickSearch() {
        quickSearchStopped = false;
        ((SearchableTree) treeContainer.getCurrentState().getTree()).setSearchEnabled(true);
    }

    /**
     * Each call stores the pattern. A new search starts only when none is running; otherwise this
     * call just updates the pattern, and true is returned either way. waitUntilReady makes sure
     * the new thread is already waiting before search notifies it, so the first request is not
     * lost.
     */
    @Override
    public synchronized boolean quickSearch(SearchPattern startSearchMode, QuickSearchMode mode) {
        searchMode = startSearchMode;
        if (!searching) {
            searching = true;

            searchPanel.onSearchStarted();

            if (searchThread == null) {
                searchThread = new QuickSearchThread();
                searchThread.start();
                searchThread.waitUntilReady();
            }
            searchThread.search(mode);
        }
        return true;
    }

    /**
     * Nodes without a load key are skipped, and whenDone is never called for them. The request
     * identifies the node by its path from the root. Command-line runs send 0 instead of the given
     * flags. The call is asynchronous and whenDone receives the result.
     */
    protected synchronized void expandHotspotNode(CallTreeNode parent, int hotspotFlags,
                                                  int hotspotMinPercent, Consumer<HotspotExpandResult> whenDone) {
        if (parent.getLoadKey() == null)
            return;

        HotspotExpandRequest request =
                new HotspotExpandRequest(collectSiblings(parent),
                        hotspotMinPercent,
                        FrontendApplication.getInstance().isCommandLine() ? 0 : hotspotFlags);
        getSession().getCommunication()
                .execute(Command.EXPAND_HOTSPOT_NODE, request, HotspotExpandResult.class,
                        whenDone);
    }

    /**
     * Runs only for non-CSV exports when the expand property is true. In the background it waits
     * for pending data, expands hotspots on the Swing thread, waits again so that the expansion
     * results have arrived, and then expands every path.
     */
    protected void expandOnLoad(ExportType options, Properties properties) {
        if (options != ExportType.CSV && getBooleanProperty(properties, EXPAND_BACKTRACES_KEY, false)) {
            SwingHelper.runInBackground(() -> {
                prepareExpand();
                SwingHelper.invokeAndWait(this::expandAllNodes);
                prepareExpand();
                SwingHelper.invokeLater(() -> {
                    expandAll(getTreeContainer().getCurrentState().getTree());
                });
            });
        }
    }

    /**
     * invokeAndWait with an empty task returns only after every event queued before it has run.
     */
    protected void prepareExpand() {
        // Waits for pending updates and then flushes the event queue
        getSession().getCommunication().flush();
        SwingHelper.invokeAndWait(() -> {
        });
    }

    /**
     * Starts one asynchronous hotspot expansion for each top-level child. A shared counter starts
     * at the child count, so the callback that brings it to zero releases the export latch; with 3
     * children the counter goes 3, 2, 1, 0 on the third callback. Holding the state's monitor
     * keeps the expansions from being dispatched while another block synchronized on that state
     * runs.
     */
    protected void expandAllNodes() {
        TreeViewState treeViewState = getTreeContainer().getCurrentState();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeViewState.getTree().getModel()
                .getRoot();
        int nodeCount = root.getChildCount();
        synchronized (treeViewState)
        {
            AtomicInteger latchCounter = new AtomicInteger(nodeCount);
            for (int i = 0; i < nodeCount; ++i) {
                treeViewState.expandHotspots((CallTreeNode) root.getChildAt(i), 0,
                        0, false, result -> {
                            if (latchCounter.decrementAndGet() == 0) {
                                releaseLatch();
                            }
                        });
            }
        }
    }

    @Override
    protected void addCommandLineOptions(List<CommandLineOption> options) {
        super.addCommandLineOptions(options);
        // viewOption comes from the superclass and is added after the inherited options.
        options.add(viewOption);
    }

    /**
     * Highlights the current quick-search match, makes it visible, selects it and scrolls to it.
     * The expansion is wrapped in setExpanding true and false, the same bracket every programmatic
     * expansion in this class uses. nodeChanged repaints the matched row with its highlight.
     */
    private void syncSelectionToPath() {
        if (quickSearchPath == null)
            return;
        TreeViewState treeViewState = treeContainer.getCurrentState();
        JTree tree = treeViewState.getTree();
        ((CallTreeRenderer) tree.getCellRenderer()).setSearchHighlight(searchPanel.getSearchText(),
                quickSearchPath);
        treeContainer.setExpanding(true);
        tree.makeVisible(quickSearchPath);
        treeContainer.setExpanding(false);

        tree.setSelectionPath(quickSearchPath);
        tree.scrollPathToVisible(quickSearchPath);

        treeViewState.getModel()
                .nodeChanged((TreeNode) quickSearchPath.getLastPathComponent());
    }

    /**
     * The flag makes a running search walk exit at its next node. The previous match's row is
     * repainted without highlight and searching is disabled on the tree; without a tree state,
     * only the path is cleared.
     */
    @Override
    public void stopQuickSearch() {
        quickSearchStopped = true;
        TreeViewState treeViewState = treeContainer.getCurrentState();
        if (treeViewState != null) {
            JTree tree = treeViewState.getTree();
            ((CallTreeRenderer) tree.getCellRenderer()).clearSearchHighlight();
            if (quickSearchPath != null)
                treeViewState.getModel()
                        .nodeChanged((TreeNode) quickSearchPath
                                .getLastPathComponent());
            quickSearchPath = null;
            ((SearchableTree) tree).setSearchEnabled(false);
        } else
            quickSearchPath = null;
    }

    /**
     * Reports whether the search controller is open; showGraph closes the controller when this is
     * true.
     */
    protected boolean isSearchFieldEmpty() {
        return searchPanel.isOpen();
    }

    @Override
    public void onViewShown() {
        super.onViewShown();
        // The container is refreshed whenever the view becomes visible, so changes made while it
        // was hidden are shown.
        treeContainer.refresh();
    }

    /**
     * Besides the tree, clears the search flag and the remembered tree, resets the filter and
     * graph actions where they apply, and applies value formats again for the new data source.
     */
    @Override
    public void clearData() {
        super.clearData();
        treeContainer.clear();
        searching = false;
        activeTree = null;
        if (isSearchEnabledFlag()) {
            filterAction.reset();
        }
        if (hasGraph())
            graphAction.reset();
        updateValueFormats();
    }

    protected boolean isSearchEnabledFlag() {
        return true;
    }

    /**
     * Shows the loading message and starts with a fresh default state and empty history, so back
     * and forward cannot return to states from before.
     */
    @Override
    public void showWaitingState() {
        super.showWaitingState();
        treeContainer.showMessage(Messages.get("expecting.data.label"),
                ViewManager.LOADING_ICON);
        currentState = createDefaultState();
        expandState.clear();
    }

    /**
     * Shows the no-data message and disables the overview action.
     */
    @Override
    public void showNoDataState() {
        treeContainer.showMessage(Messages.get("no.data.received.label"),
                CallTreeRenderer.NO_DATA_ICON);
        overviewAction.setEnabled(false);
    }

    /**
     * getState returns currentState, so for a RecordedState this stores the current selection and
     * the companion view's graph state into the live state.
     */
    public void updateAfterRefresh() {
        currentState.setAggregationLevel(getAggregationLevel());
        if (currentState instanceof RecordedState) {
            RecordedState rs = (RecordedState) getState();
            rs.setSelectedNodes(getSelectedNodes());
            rs.setGraphState(getCompanionView().getGraphAction().getState());
        }
    }

    /**
     * Subclasses return richer state types such as RecordedState.
     */
    protected ViewState createDefaultState() {
        return new ViewState(this);
    }

    public ViewState getState() {
        return currentState;
    }

    protected ViewStateHistory getExpandState() {
        return expandState;
    }

    public void resetExpandState() {
        expandState.clear();
    }

    protected void setPendingSamples(List<PathElement> listValues) {
        this.pendingSamples = listValues;
    }

    public void setPendingStateRef(ViewState ref) {
        this.pendingState = ref;
    }

    /**
     * The first selection initializes the state's fields. When no tree is remembered and the group
     * matches the stored selection, the current tree is kept as activeTree so its expansion can be
     * carried over. The container switches trees synchronously on the Swing thread, and the button
     * update is queued afterwards.
     */
    public void selectThreadGroup(ThreadSelection g) {
        if (currentState.getThreadSelection() == null) {
            initThreadGroup(g);
        }

        currentState.setThreadSelection(g);
        if (activeTree == null && g.matches(currentState.getThreadSelection())) {
            activeTree = treeContainer.getCurrentState();
        }
        SwingHelper.invokeAndWait(() -> {
            treeContainer.selectThreadGroup(g);
        });
        SwingHelper.invokeLater(this::updateButtonStates);
    }

    /**
     * Records the group, aggregation level and, for RecordedState, the selection and graph state
     * in one step.
     */
    protected void initThreadGroup(ThreadSelection g) {
        currentState.setThreadSelection(g);
        currentState.setAggregationLevel(getAggregationLevel());
        if (currentState instanceof RecordedState) {
            RecordedState rs = (RecordedState) getState();
            rs.setSelectedNodes(getSelectedNodes());
            rs.setGraphState(getCompanionView().getGraphAction().getState());
        }
    }

    /**
     * Hook for subclasses that need more than a plain selectThreadGroup.
     */
    protected void changeThreadGroup(ThreadSelection g) {
        selectThreadGroup(g);
    }

    /**
     * Runs applyState with inRunnable set, so isUpdating reports true during the replay; the
     * finally block clears the flag even when applyState throws.
     */
    protected final void replayState(ViewState state)
    {
        runWithFlag(() -> {
            applyState(state);
        });
    }

    protected void runWithFlag(Runnable runnable) {
        inRunnable = true;
        try {
            runnable.run();
        } finally {
            inRunnable = false;
        }
    }

    /**
     * Works on the copy that state.copy returns. The thread group is switched first and activeTree
     * is then cleared, so the expansion comes from the replayed state and not from the previous
     * tree. With history support, the next updateTree uses the state's sample path and saved
     * paths. A RecordedState also restores the method selection filter and, where graphs exist,
     * the graph state.
     */
    protected void applyState(ViewState state) {
        currentState = state.copy();
        changeThreadGroup(state.getThreadSelection());
        activeTree = null;
        setAggregationLevel(state.getAggregationLevel());

        if (supportsHistory()) {
            setPendingSamples(state.getSamplePath());
            setPendingStateRef(state);

            if (state instanceof RecordedState) {
                RecordedState recordedState = (RecordedState) state;
                List<PathElement> methodSelections = recordedState.getSelectionPath();
                FilteredTreeState filteredState = (FilteredTreeState) getTreeContainer().getCurrentState();
                // The tree counts as filtered only when the replayed state has a selection path.
                filteredState.setFiltered(methodSelections != null);
                filteredState.getModel().setSelectionPath(methodSelections);

                if (hasGraph()) {
                    getCompanionView().getGraphAction().setState(recordedState.getGraphState());
                }
            }
        }
    }

    public boolean isUpdating() {
        return inRunnable;
    }

    /**
     * The hotspot action and toggle button exist only when supportsHotspots is true, as they are
     * created under that condition. Both are enabled or shown only while the current tree has
     * hidden nodes.
     */
    private void updateButtonStates() {
        if (supportsHotspots()) {
            TreeViewState treeViewState = treeContainer.getCurrentState();
            boolean hasAny = treeViewState != null
                    && !treeViewState.getHiddenNodes().isEmpty();
            hotspotAction.setEnabled(hasAny);
            hotspotToggleButton.setVisible(hasAny);
        }
    }

    /**
     * Empty hook.
     */
    public void onTreeChanged(boolean isFiltering, JTree tree)
    {
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Uses the dirty flag set by markDirty and clears it.
     */
    public synchronized void showGraph(CallNode fromMethods) {
        showGraph(fromMethods, dirty, null);
    }

    /**
     * An explicit path list always makes this update non-dirty.
     */
    public synchronized void showGraph(CallNode fromMethods,
                                       List<PathElement> listValues) {
        showGraph(fromMethods, false, listValues);
    }

    /**
     * When dirty is true, expansion and selection are not restored. Closing quick search is queued
     * to the Swing thread. The graph is stored on the state after updateTree, which has only
     * queued the tree swap.
     */
    public synchronized void showGraph(
            final CallNode nodes,
            boolean dirty, List<PathElement> listValues) {
        this.dirty = false;
        SwingHelper.invokeLater(() -> {
            if (isSearchFieldEmpty())
                searchPanel.close();
        });
        TreeViewState treeViewState = treeContainer.getCurrentState();
        updateTree(treeViewState, nodes, dirty, listValues);
        treeViewState.setGraph(nodes);
    }

    /**
     * Rebuilds the display from the current model without traversing new data. Because this is not
     * dirty, expansion and selection carry over. The current tree must be a TreeTable.
     */
    @Override
    public synchronized void refreshLabels() {
        TreeViewState treeViewState = treeContainer.getCurrentState();
        MethodTreeModel model = (MethodTreeModel) ((TreeTable) treeViewState.getTree())
                .getModel();
        updating = true;
        applyModel(treeViewState, model, false, null);
        updating = false;
    }

    protected void onTreeUpdated() {
    }

    /**
     * While a history state is pending, its saved graph is returned instead of one computed from
     * the tree, which still shows the old data.
     */
    public CallNode getSelectedGraph() {
        if (pendingState != null) {
            return pendingState.getExpandedGraph();
        }
        return computeSelectedGraph();
    }

    /**
     * Builds a new CallNode tree that merges every expanded path and selectPath. For example, the
     * expanded paths root>A>B and root>A>C give a synthetic root with one child A that has
     * children B and C. Returns null when there is no tree or nothing is expanded.
     */
    public CallNode computeSelectedGraph() {
        TreeViewState treeViewState = getActiveTree();
        if (treeViewState == null) {
            return null;
        }
        List<TreePath> paths = TreeUtil.getExpandedPaths(treeViewState.getTree());
        if (selectPath != null) {
            paths.add(selectPath);
        }
        if (paths.isEmpty()) {
            return null;
        }

        CallNode root = new CallNode(0L, (short) 0);

        for (TreePath path : paths) {
            addPath(root, path);
        }
        return root;
    }

    /**
     * Prefers the tree remembered when the thread group changed and falls back to the current one.
     */
    protected TreeViewState getActiveTree()
    {
        return activeTree != null ? activeTree : treeContainer.getCurrentState();
    }

    /**
     * Call tree nodes whose session has call-site data are expanded through hotspot expansion,
     * using the data model's depth and threshold after the user confirms. Other nodes use the
     * superclass expansion.
     */
    @Override
    public void expandAll(DefaultMutableTreeNode node) {
        if (isTreeNodeRoot(node)) {
            if (isExpansionConfirmed()) {
                CallTreeNode root = (CallTreeNode) node;
                CallTreeDataModel dataModel = getTreeDataModel();
                treeContainer.getCurrentState().expandHotspots(root, dataModel.getExpandDepth(),
                        dataModel.getExpandThreshold(), true);
            }
        } else
            super.expandAll(node);
    }

    protected boolean isTreeNodeRoot(DefaultMutableTreeNode node) {
        return node instanceof CallTreeNode
                && getSession().getContext().isCallSiteDataAvailable();
    }

    @Override
    protected TreeDataModel createDataModel() {
        return new CallTreeDataModel(this);
    }

    protected CallTreeDataModel getTreeDataModel() {
        return (CallTreeDataModel) super.getDataModel();
    }

    /**
     * Starts the recursion at depth 0 with the given child-to-parent threshold.
     */
    public final void expandBranch(CallTreeNode root, int maxDepth, int minPercentage) {
        expandSubtree(root, maxDepth, minPercentage, 0);
    }

    /**
     * Expands without a ratio threshold: any child with a nonzero share passes the check.
     */
    @Override
    public void expandNode(
            DefaultMutableTreeNode root, int maxDepth, int startDepth) {
        expandSubtree(root, maxDepth, 0, startDepth);
    }

    /**
     * Expands the root and then recurses into children until currentDepth reaches maxDepth. With
     * maxDepth 2 starting at 0, the root is expanded at depth 1, its qualifying children at depth
     * 2, and the recursion stops there. Only CallTreeNode children of a CallTreeNode parent are
     * checked and recursed into.
     */
    public void expandSubtree(DefaultMutableTreeNode root,
                              int maxDepth, int minPercentage,
                              int currentDepth) {
        TreePath path = new TreePath(root.getPath());
        treeContainer.setExpanding(true);
        treeContainer.getCurrentState().getTree().expandPath(path);
        currentDepth++;

        if (currentDepth < maxDepth) {
            int childCount = root.getChildCount();
            // The threshold is minPercentage divided by 1000. With minPercentage 20 the fraction
            // is 0.02, so a child totalling 30 under a parent of 1000 (0.03) is expanded, while
            // one totalling 20 (0.02) is not, because the test is strictly greater.
            double minPercentFraction = minPercentage / 1000.0;
            for (int i = 0; i < childCount; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) root
                        .getChildAt(i);
                if (child instanceof CallTreeNode
                        && root instanceof CallTreeNode) {
                    CallTreeNode childMethod = (CallTreeNode) child;
                    CallTreeNode parentMethod = (CallTreeNode) root;
                    // Math.max with 1 keeps a parent total of 0 from dividing by zero.
                    double ratio = 1.0 * childMethod.getTotalValue()
                            / Math.max(parentMethod.getTotalValue(), 1L);
                    if (ratio > minPercentFraction)
                        expandSubtree(child, maxDepth, minPercentage,
                                currentDepth);
                }
            }
        }
        treeContainer.setExpanding(false);
    }

    public TreeContainer getTreeContainer() {
        return treeContainer;
    }

    /**
     * Returns the node's path as PathElements, which expandHotspotNode and the event panels use to
     * identify the node.
     */
    public static List<PathElement> collectSiblings(CallTreeNode node) {
        return MethodTreeModel.getPath(node);
    }

    /**
     * Reports the updating flag, which is true only while applyModel prepares a model.
     */
    public boolean isExpanding() {
        return updating;
    }

    public boolean supportsExpansion() {
        return true;
    }

    /**
     * Views that let nodes be selected use the superclass table search; the others run this
     * class's own tree search.
     */
    @Override
    public boolean usesTableSearch() {
        return isNodeSelectionEnabled();
    }

    /**
     * Column indexes continue after the default columns. With two default columns, the hotspot
     * column gets index 2 and the value column 3; without the hotspot column, the value column
     * gets 2. The hotspot column exists only when a table is given and both the average and count
     * columns are visible. The value column is always created and added last.
     */
    @Override
    public DefaultTableColumnModel createColumnModel(
            TreeTable table) {
        DefaultTableColumnModel columnModel = createDefaultColumnModel(table);
        int column = columnModel.getColumnCount();
        if (table != null)
            if (isAverageColumnVisible()) {
                if (isCountColumnVisible()) {
                    hotspotColumn = new TableColumn(column++);
                    initColumn(hotspotColumn, getAverageHeader());
                    hotspotColumn.setCellRenderer(new HotspotCellRenderer(
                            ((MethodTreeModel) table.getModel()).getValueFormat()));
                    columnModel.addColumn(hotspotColumn);
                }
            }
        averageColumn = new TableColumn(column++);
        initColumn(averageColumn, getValueHeader());

        configureCountColumn(table, isCountColumnVisible());

        columnModel.addColumn(averageColumn);
        return columnModel;
    }

    protected TableColumn getHotspotColumn() {
        return hotspotColumn;
    }

    protected TableColumn getAverageColumn() {
        return averageColumn;
    }

    /**
     * The parameter receives isCountColumnVisible. When it is true the value column uses a
     * ColumnRenderer; otherwise, if a table exists, it gets the default renderer and the table is
     * told its type is COUNT.
     */
    protected void configureCountColumn(TreeTable table,
                                        boolean showAverage) {
        if (showAverage) {
            averageColumn.setCellRenderer(new ColumnRenderer());
        } else if (table != null) {
            applyDefaultRenderer(table, averageColumn);
            table.getColumnSettings().setColumnType(ColumnType.COUNT);
        }
    }

    /**
     * The header text width becomes both the preferred and the minimum width, so the header is
     * never cut off.
     */
    protected void initColumn(TableColumn c, String header) {
        int w = TextMetrics.getTextWidth(header);
        c.setHeaderValue(header);
        c.setPreferredWidth(w);
        c.setMinWidth(w);
    }

    /**
     * Returns null before any tree state exists.
     */
    @Override
    protected JTree getTree() {
        TreeViewState ts = treeContainer.getCurrentState();
        if (ts != null)
            return ts.getTree();
        else
            return null;
    }

    /**
     * Together with isCountColumnVisible, this decides whether a hotspot column is created and
     * which indexes NodeComparator uses.
     */
    protected boolean isAverageColumnVisible() {
        return false;
    }

    @Override
    public abstract AggregationLevel getAggregationLevel();

    public abstract void setAggregationLevel(AggregationLevel type);

    public abstract ValueProvider<?> getCurrentDataSource();

    public abstract CallTreeNode createNode(CallNode newRoot,
                                            MethodTreeModel treeModel);

    @Override
    public abstract String getViewTitle();

    public abstract String getValueHeader();

    public abstract boolean isNodeSelectionEnabled();

    protected abstract boolean supportsHotspots();

    public abstract ColumnType getDefaultColumnType();

    public abstract NodeValue getCompanionView();

    protected abstract ThreadSelection getSelectedColumnSpec();

    /**
     * Controls whether graph actions are registered, whether clearData resets the graph and
     * whether replayed states restore graph state.
     */
    protected boolean hasGraph() {
        return false;
    }

    public GraphAction getGraphAction() {
        return graphAction;
    }

    public OptionsAction getOptionsAction() {
        return optionsAction;
    }

    public ThreadMenuAction getThreadMenuAction() {
        return threadMenuAction;
    }

    /**
     * Called after nodes are hidden or shown again, and by settingsChanged for incremental
     * updates.
     */
    protected void onHiddenNodesChanged() {
    }

    protected String getAverageHeader() {
        return AnalysisMessages.get("average.column");
    }

    protected QuickSearchController getSearchController() {
        return searchPanel;
    }

    protected boolean isQuickSearchSupported() {
        return true;
    }

    @Override
    protected String getNodeColumnHeader() {
        return Messages.get("hotspot.column");
    }

    /**
     * A null comparator leaves the top-level order unchanged in sortModel.
     */
    protected NodeComparator createNodeComparator() {
        return null;
    }

    /**
     * Passed to NodeLoadListener when the model is built.
     */
    protected boolean isCumulative() {
        return false;
    }

    /**
     * Passed to NodeLoadListener along with isCumulative.
     */
    protected float getThreshold() {
        return 0.0F;
    }

    /**
     * Path builder, history and default state are created before the actions that receive this
     * view. GraphAction needs optionsAction, so it is created afterwards. The detail and hotspot
     * actions exist only when supportsHotspots is true, and stay null otherwise.
     */
    @Override
    protected void createActions() {
        super.createActions();
        pathBuilder = new TreePathBuilder(this);
        expandState = new ViewStateHistory();
        currentState = createDefaultState();
        overviewAction = new OverviewAction(this);
        navigateAction = new NavigateAction(this);
        drillDownAction = new DrillDownAction(this);
        hideNodeAction = new HideNodeAction(this);
        showHiddenAction = new ShowHiddenAction(this);
        filterAction = new FilterAction(this, getAnalysisConfig());
        threadMenuAction = new ThreadMenuAction(this);
        filterFromSelectionMenu = new FilterFromSelectionMenu(this);
        if (supportsHotspots()) {
            detailView = new DetailAction(this);
            hotspotAction = new HotspotAction(this);
        }
        optionsAction = new OptionsAction(this);

        graphAction = new GraphAction(this, optionsAction);
    }

    protected AnalysisConfig getAnalysisConfig() {
        return getAnalysisContext().getAnalysisConfig();
    }

    /**
     * The order of the add calls sets the menu order. The hotspot and graph entries follow the
     * same conditions that createActions used to create them. The back and forward entries are the
     * history object's own actions.
     */
    @Override
    protected void registerActions(ActionRegistry manager) {
        if (hasOverview()) {
            manager.add(overviewAction, ActionRegistry.DEFAULT_GROUP);
        }
        if (hasThreadMenu())
            manager.add(threadMenuAction, ActionRegistry.DEFAULT_GROUP);
        manager.add(navigateAction, ActionRegistry.DEFAULT_GROUP);
        manager.add(hideNodeAction, ActionRegistry.DEFAULT_GROUP);
        manager.add(showHiddenAction, ActionRegistry.DEFAULT_GROUP);
        manager.add(drillDownAction, ActionRegistry.DEFAULT_GROUP);
        if (hasFilter())
            manager.add(filterAction, ActionRegistry.DEFAULT_GROUP);
        if (supportsHistory()) {
            manager.addSeparator(ActionRegistry.DEFAULT_GROUP);
            manager.add(expandState.getBackAction(), ActionRegistry.DEFAULT_GROUP);
            manager.add(expandState.getForwardAction(), ActionRegistry.DEFAULT_GROUP);
        }
        manager.addSeparator(ActionRegistry.DEFAULT_GROUP);
        if (supportsHotspots()) {
            manager.add(detailView, ActionRegistry.DEFAULT_GROUP);
            manager.add(hotspotAction, ActionRegistry.DEFAULT_GROUP);
        }
        if (hasGraph()) {
            manager.add(graphAction, ActionRegistry.DEFAULT_GROUP);
            manager.add(optionsAction, ActionRegistry.DEFAULT_GROUP);
        }
        manager.add(filterFromSelectionMenu.getAction(), ActionRegistry.DEFAULT_GROUP);
        manager.addSeparator(ActionRegistry.DEFAULT_GROUP + 1);
        super.registerActions(manager);
    }

    protected boolean hasThreadMenu() {
        return false;
    }

    public boolean hasOverview() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // createNodeComparator is called here, after construction, so a subclass override can use
        // its own fields.
        treeContainer = createTreeContainer();
        columnSorter2 = createNodeComparator();
        searchPanel = new QuickSearchController(this);
    }

    /**
     * On a look-and-feel change the tree is rebuilt rather than only repainted.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel containerPanel = getContentPanel();
        containerPanel.setLayout(new BorderLayout());
        containerPanel.add(treeContainer, BorderLayout.CENTER);
        LookAndFeelListeners.register(this,
                CallTreeView::onReloadTree);
    }

    private void onReloadTree() {
        getTreeContainer().rebuild();
    }

    /**
     * Copies view settings from the model currently shown. A new model that carries a selection
     * path stops being filtered when the aggregation level has changed, because the selection was
     * recorded at the other level.
     */
    protected void prepareModel(MethodTreeModel model) {
        MethodTreeModel template = getCurrentModel();
        model.copySettings(template);

        if (model.getSelectionPath() != null && template.getAggregationLevel() != getAggregationLevel()) {
            FilteredTreeState ts = (FilteredTreeState) getTreeContainer().getCurrentState();
            ts.setFiltered(false);
        }
    }

    /**
     * Returns null when there is no tree state or model yet.
     */
    protected List<PathElement> getSelectedNodes() {
        if (getTreeContainer().getCurrentState() != null) {
            MethodTreeModel model = getCurrentModel();
            if (model != null) {
                return model.getSelectionPath();
            }
        }
        return null;
    }

    /**
     * Assumes that a current tree state exists.
     */
    public MethodTreeModel getCurrentModel() {
        return getTreeContainer().getCurrentState().getModel();
    }

    protected boolean hasFilter() {
        return false;
    }

    protected TreeContainer createTreeContainer() {
        return new TreeContainer(this);
    }

    @Override
    protected NodeMenu createNodeMenu() {
        return new NodeMenuBuilder(this);
    }

    public TreePathBuilder getPathBuilder() {
        return pathBuilder;
    }

    /**
     * Hook called after the model is built; the listener is null when the root was null.
     */
    protected void onModelCreated(MethodTreeModel model, NodeLoadListener valueSource) {
    }

    /**
     * The pending samples are taken and cleared here; an explicit list, when given, takes
     * precedence. applyModel only snapshots paths and queues the swap, so the updating flag covers
     * the preparation and not the Swing-thread work. fireDataChanged is queued after that work.
     */
    protected synchronized void updateTree(TreeViewState ts,
                                           final CallNode sampleTree, boolean dirty,
                                           List<PathElement> listValues) {
        List<PathElement> samples = pendingSamples;
        pendingSamples = null;

        MethodTreeModel model = createModel(sampleTree, ts);
        updating = true;
        applyModel(ts, model, dirty, listValues != null ? listValues : samples);
        SwingHelper.invokeLater(this::fireDataChanged);
        updating = false;
        releaseLatch();
    }

    /**
     * Reads the field once into a local, so clearing it from export between the check and
     * countDown does not matter.
     */
    protected void releaseLatch() {
        CountDownLatch c = resultLatch;
        if (c != null) {
            c.countDown();
        }
    }

    /**
     * Only TreeTable trees take a value format; other tree kinds are skipped.
     */
    protected void updateValueFormats() {
        for (TreeViewState ts : getTreeContainer()
                .getStates()) {
            SmartTree tree = ts.getTree();
            if (tree instanceof TreeTable) {
                applyValueFormat((TreeTable) tree);
            }
        }
    }

    /**
     * Without a data source there is no format and the table keeps its current one. The hotspot
     * renderer is updated only when the count column is shown, as that is when it exists.
     */
    protected void applyValueFormat(TreeTable model) {
        ValueFormat source = getValueFormat();
        if (source == null)
            return;

        model.setValueFormat(source);
        if (isCountColumnVisible()) {
            HotspotCellRenderer r = ((HotspotTree) model.getTableView()).getAverageRenderer();
            if (r != null)
                r.setValueFormat(source);
        }
    }

    public ValueFormat getValueFormat() {
        ValueProvider<?> source = getCurrentDataSource();
        if (source == null)
            return null;
        return (ValueFormat) source.getValueFormat();
    }

    /**
     * Records the root even when it is null. With data, the listener traverses from
     * getTraversalRoot and receives the state's hidden nodes, the cumulative flag and the
     * threshold. When the root is null the model stays empty.
     */
    private MethodTreeModel createModel(CallNode root,
                                        TreeViewState ts) {
        selectedGraph = root;
        MethodTreeModel model = treeContainer.createModel(root);
        NodeLoadListener listener = null;
        if (root != null) {
            CallNode treeRoot = getTraversalRoot(root);

            listener = new NodeLoadListener(this, model, null, true, isCumulative(),
                    getThreshold(), ts.getHiddenNodes());
            treeRoot.traverse(listener);
        }
        onModelCreated(model, listener);
        return model;
    }

    /**
     * Subclasses can start the traversal below the given root.
     */
    protected CallNode getTraversalRoot(CallNode root) {
        return root;
    }

    protected void rebuildTree() {
        getTreeContainer().rebuild();
        fireDataChanged();
    }

    /**
     * Runs on the caller's thread and collects what to restore. A pending history state supplies
     * the expanded and collapsed paths and is consumed; no selection is restored then. Otherwise
     * the paths come from the remembered or current tree, except when the remembered tree belongs
     * to another state. In that case only the selection, adjusted for hidden nodes, is carried
     * over.
     */
    private void applyModel(TreeViewState ts, MethodTreeModel model,
                            boolean dirty, List<PathElement> pendingSamples) {
        if (averageColumn != null) {
            averageColumn.setHeaderValue(getValueHeader());
        }

        prepareModel(model);
        boolean isSecondary = activeTree != null && activeTree != ts;
        SmartTree tree = activeTree != null ? activeTree.getTree() : ts.getTree();
        this.activeTree = null;

        List<TreePath> pendingPaths = null;
        List<TreePath> paths = null;
        TreePath[] creationPaths = null;
        if (pendingState != null) {
            pendingPaths = pendingState.getExpandedPaths();
            paths = pendingState.getCollapsedPaths();
            pendingState = null;
        } else {
            if (!isSecondary) {
                pendingPaths = TreeUtil.getExpandedPaths(tree);
                paths = TreeUtil.getCollapsedPaths(tree);
            }
            creationPaths = getCreationPaths(tree);
        }

        scheduleApply(ts, sortModel(model), dirty, pendingSamples, pendingPaths, paths, creationPaths);
    }

    /**
     * Hands the prepared model and paths to the Swing thread.
     */
    private void scheduleApply(TreeViewState ts,
                               final MethodTreeModel model, boolean dirty,
                               List<PathElement> pendingSamples,
                               final List<TreePath> pendingNodePaths,
                               final List<TreePath> openPaths, final TreePath[] creationPaths) {
        SwingHelper.invokeLater(() -> {
            applyOnEventThread(ts, model, dirty, pendingSamples, pendingNodePaths,
                    openPaths, creationPaths);
        });
    }

    /**
     * Swaps the model into the state, restores the remembered collapse, expansion, quick-search
     * match or selection unless the update is dirty, and then applies selectPath or the sample
     * path. A history entry that has not been captured yet records the new tree once. Finally it
     * refreshes the state, the container and the buttons.
     */
    private void applyOnEventThread(TreeViewState ts, MethodTreeModel model,
                                    boolean dirty, List<PathElement> pendingSamples,
                                    List<TreePath> pendingNodePaths, List<TreePath> openPaths,
                                    TreePath[] creationPaths) {
        // Ensures that tree is using the newly cached model
        JTree tree = ts.getTree();
        // Large-model mode is turned on when the root has more than 1000 direct children.
        tree.setLargeModel((((DefaultMutableTreeNode) model.getRoot())
                .getChildCount()) > 1000L);
        ts.setModel(model);

        if (!dirty) {
            if (openPaths != null && !openPaths.isEmpty())
                openPaths.removeIf(p -> p.getPathCount() <= 2);
            TreeUtil.collapsePaths(tree, openPaths, pathBuilder, p -> {
                if (p.getPathCount() > 1 && p.getLastPathComponent() instanceof CallTreeNode)
                {
                    CallTreeNode node = (CallTreeNode) p.getLastPathComponent();
                    node.setCollapsed(true);
                }
            });

            treeContainer.setExpanding(true);
            TreeUtil.expandPaths(tree, pendingNodePaths, pathBuilder);
            treeContainer.setExpanding(false);

            if (quickSearchPath != null) {
                TreePath oldQuickSearchPath = quickSearchPath;
                // When the match maps to a path of a different depth, its deepest node is treated
                // as lost and the highlight is cleared.
                quickSearchPath = TreeUtil.resolvePath(tree, oldQuickSearchPath,
                        pathBuilder);
                if (quickSearchPath != null
                        && oldQuickSearchPath.getPathCount() == quickSearchPath
                        .getPathCount()) {
                    syncSelectionToPath();
                } else {
                    quickSearchPath = null;
                    searchPanel.clearHighlight();
                }
            } else if (pendingSamples == null) {
                TreeUtil.selectPaths(tree, creationPaths, pathBuilder);
            }
        }

        if (selectPath != null) {
            try {
                selectPath = pathBuilder.buildPath(selectPath, model);
                if (selectPath != null)
                    tree.setSelectionPath(selectPath);
            } finally {
                selectPath = null;
            }
        } else if (pendingSamples != null) {
            selectSamplePaths(pendingSamples, isSelectSupported());
        }

        // Only the first apply after a history entry is created captures it, so later refreshes do
        // not overwrite what was recorded.
        HistoryEntry pvs = expandState.getCurrentEntry();
        if (pvs != null) {
            ViewState viewState = pvs.getState();
            if (!viewState.isCaptured()) {
                storeState(viewState);
                viewState.setCaptured(true);
            }
        }

        ts.refresh();
        treeContainer.refresh();
        updateButtonStates();
        onTreeUpdated();
    }

    /**
     * Passed to findChildren as onlyFirst when pending sample paths are selected.
     */
    protected boolean isSelectSupported() {
        return true;
    }

    /**
     * Subclasses can add their own data to a history capture.
     */
    protected void storeState(ViewState viewState) {
        captureState(viewState);
    }

    /**
     * A clicked link path takes precedence over the tree selection and is used only once. The
     * capture also stores the merged expanded graph and the tree's expanded and collapsed paths.
     */
    protected void captureState(ViewState viewState) {
        TreeViewState ts = treeContainer.getCurrentState();
        if (ts != null) {
            SmartTree tree = ts.getTree();
            List<CallNode> selectedNodes = pendingPath != null
                    ? toNodeList(pendingPath)
                    : getSelectionPathNodes();
            pendingPath = null;
            viewState.capture(selectedNodes, computeSelectedGraph(),
                    TreeUtil.getExpandedPaths(tree), TreeUtil.getCollapsedPaths(tree));
        }
    }

    /**
     * Returns the current selection, except when a single non-root node is selected that a hidden
     * node now matches. In that case it selects the next sibling, then the previous sibling, then
     * the parent unless that parent is the root. The array from the JTree is changed in place.
     */
    private TreePath[] getCreationPaths(JTree tree) {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length == 1 && paths[0].getPathCount() > 1) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) paths[0].getLastPathComponent();

            if (selectedNode instanceof CallTreeNode) {
                CallTreeNode callTreeNode = (CallTreeNode) selectedNode;
                CallNode key = callTreeNode.getCallNode();

                TreeViewState ts = treeContainer.getCurrentState();
                List<HiddenNode> hiddenNodes = ts.getHiddenNodes();

                for (HiddenNode hidden : hiddenNodes) {
                    if (hidden.matches(key)) {
                        // Select a sibling, or the parent if there is no sibling
                        DefaultMutableTreeNode creationNode = selectedNode
                                .getNextSibling();
                        if (creationNode == null)
                            creationNode = selectedNode.getPreviousSibling();
                        if (creationNode == null && selectedNode.getParent()
                                .getParent() != null) {
                            creationNode = (DefaultMutableTreeNode) selectedNode
                                    .getParent();
                        }
                        if (creationNode != null)
                            paths[0] = new TreePath(creationNode.getPath());
                    }
                }
            }
        }

        return paths;
    }

    /**
     * Post-order visits the children before the parent. Expanding every node's path opens the
     * whole tree, and expandPath has no effect on leaves.
     */
    protected void expandAll(JTree tree) {
        treeContainer.setExpanding(true);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        Enumeration<?> children = root.postorderEnumeration();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
            TreePath path = new TreePath(child.getPath());
            tree.expandPath(path);
        }
        treeContainer.setExpanding(false);
    }

    /**
     * Sorts only the top-level children. They are detached from the old root, the sorted order is
     * placed under a new model's root that copies the old model's settings, and each child is
     * pointed at the new model.
     */
    private MethodTreeModel sortModel(MethodTreeModel model) {
        if (columnSorter2 == null)
            return model;

        CallTreeNode root = (CallTreeNode) model.getRoot();
        ArrayList<CallTreeNode> children = new ArrayList<>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            CallTreeNode child = (CallTreeNode) root.getChildAt(i);
            child.prepareSort();
            children.add(child);
        }
        children.sort(columnSorter2);

        root.removeAllChildren();

        MethodTreeModel sortedModel = treeContainer.createModel(root.getCallNode());
        sortedModel.copyFrom((TreeModelBase) model);

        DefaultMutableTreeNode sortedRoot = (DefaultMutableTreeNode) sortedModel
                .getRoot();
        for (CallTreeNode ch : children) {
            ch.setModel(sortedModel);
            sortedRoot.add(ch);
        }

        return sortedModel;
    }

    /**
     * Adds one tree path to the merged CallNode tree. Component 0, the tree root, is skipped. A
     * child with the same method id and line number is reused; otherwise a new node with copied
     * values is added. The walk stops at the first component that is not a CallTreeNode or that
     * has no call.
     */
    private void addPath(CallNode root, TreePath path) {
        CallNode location = root;
        int count = path.getPathCount();
        for (int i = 1; i < count; i++) {
            Object component = path.getPathComponent(i);
            if (!(component instanceof CallTreeNode))
                break;

            CallTreeNode node = (CallTreeNode) component;
            MethodCall call = node.getCall();
            if (call == null)
                break;
            long executable = call.getMethodId();
            short lineNumber = node.getLineNumber();
            boolean foundChild = false;
            Iterator<?> itr = location.childIterator();
            while (itr.hasNext()) {
                CallNode child = (CallNode) itr.next();
                if (child.getMethodId() == executable
                        && child.getLineNumber() == lineNumber) {
                    location = child;
                    foundChild = true;
                    break;
                }
            }
            if (!foundChild) {
                CallNode child = new CallNode(
                        node.getCallNode().getMethodId(), node.getCallNode().getLineNumber());
                child.copyValues(node.getCallNode());
                location.addChild(child);
                location = child;
            }
        }
    }

    /**
     * With exactly one child, that child is expanded, so its own children become visible as well.
     */
    public void expandSingleChild(CallTreeNode root) {
        if (root.getChildCount() == 1) {
            TreePath path = new TreePath(
                    ((DefaultMutableTreeNode) root.getFirstChild())
                            .getPath());
            treeContainer.getCurrentState().getTree().expandPath(path);
        }
    }

    /**
     * Base views emphasize no node.
     */
    public boolean isEmphasized(CallTreeNode node) {
        return false;
    }

    /**
     * Expands every match and selects and scrolls to the first one. An empty path does nothing,
     * while a path with no match shows a balloon on the tree.
     */
    protected void selectSamplePaths(final List<PathElement> pendingSamples,
                                     boolean onlyFirst) {
        if (pendingSamples.isEmpty())
            return;

        TreeViewState ts = treeContainer.getCurrentState();
        CallTreeNode root = (CallTreeNode) ts.getModel().getRoot();
        List<CallTreeNode> currentNodes = new ArrayList<>();
        collectMatches(root, pendingSamples, currentNodes, onlyFirst);
        if (!currentNodes.isEmpty()) {
            JTree tree = ts.getTree();
            treeContainer.setExpanding(true);
            boolean first = true;
            for (CallTreeNode node : currentNodes) {
                TreePath p = new TreePath(node.getPath());
                tree.expandPath(p);
                if (first) {
                    tree.scrollPathToVisible(p);
                    tree.setSelectionPath(p);
                    first = false;
                }
            }
            treeContainer.setExpanding(false);
        } else
            showPathNotFound();
    }

    protected void showPathNotFound() {
        BalloonTip.show(getPathNotFoundText(), getTreeContainer()
                .getCurrentState().getTree());
    }

    protected String getPathNotFoundText() {
        return AnalysisMessages
                .get("selected.path.not.found.label");
    }

    /**
     * Matches the path one level at a time. For [A, B], the root's children matching A are found,
     * then each of their children matching B is added. onlyFirst is passed to findChildren at
     * every level.
     */
    private void collectMatches(CallTreeNode root, List<PathElement> pendingSamples, List<CallTreeNode> currentNodes, boolean onlyFirst) {
        if (pendingSamples.isEmpty())
            return;

        PathElement samples = pendingSamples.getFirst();
        List<CallTreeNode> found = root.findChildren(samples, onlyFirst);
        if (pendingSamples.size() == 1) {
            currentNodes.addAll(found);
        } else {
            for (CallTreeNode child : found) {
                collectMatches(child, pendingSamples.subList(1, pendingSamples.size()),
                        currentNodes, onlyFirst);
            }
        }
    }

    /**
     * Uses the remembered tree when there is one, so the selection from before a thread group
     * change is captured.
     */
    protected List<CallNode> getSelectionPathNodes() {
        TreeViewState ts = getActiveTree();
        if (ts != null) {
            return toNodeList(ts.getTree().getSelectionPath());
        }
        return null;
    }

    /**
     * Skips the root component and stops at the first component that is not a CallTreeNode. A path
     * with only the root gives an empty list, and a null path gives null.
     */
    protected List<CallNode> toNodeList(TreePath path) {
        if (path != null) {
            Object[] objectPath = path.getPath();
            List<CallNode> selectionPath = new ArrayList<>();
            for (int i = 1; i < objectPath.length; i++) {
                Object element = objectPath[i];
                if (!(element instanceof CallTreeNode))
                    break;
                selectionPath.add(((CallTreeNode) element).getCallNode());
            }
            return selectionPath;
        }
        return null;
    }

    /**
     * Does nothing unless at least one selected row is a call tree node. Entries already in the
     * state's hidden list are skipped, and the rest are added only after the user confirms. The
     * dialog's count is the number of selected paths, not the number newly hidden.
     */
    public void hideNodes(TreePath[] pathArray) {
        if (!containsCallTreeNode(pathArray))
            return;

        List<HiddenNode> managed = getTreeContainer().getCurrentState().getHiddenNodes();
        List<HiddenNode> toHide = new ArrayList<>();
        for (TreePath path : pathArray) {
            Object selectedObject = path.getLastPathComponent();
            HiddenNode root = new HiddenNode((CallTreeNode) selectedObject,
                    hidesOnlyTopLevel());
            if (!managed.contains(root))
                toHide.add(root);
        }

        if (!toHide.isEmpty())
            if (Dialogs.showConfirm(this, AnalysisMessages.get("confirm.hiding.nodes.alert",
                            pathArray.length),
                    AnalysisMessages.getFormat("confirm.hiding.nodes.message",
                            "Really hide the selected {0,choice,1#node|1<nodes}?\n\n" +
                                    "The {0,choice,1#node|1<nodes} will only be hidden for the current view parameters.\n\n" +
                                    "You can show hidden nodes again by choosing \"View->Show Hidden\" from the main menu.")
                            .format(pathArray.length), ConfirmOption.YES, ConfirmOption.NO,
                    3, ConfirmationType.HIDE_NODE) == ConfirmOption.YES) {
                managed.addAll(toHide);
                onHiddenNodesChanged();
                updateButtonStates();
            }
    }

    /**
     * True as soon as one path ends in a CallTreeNode.
     */
    private boolean containsCallTreeNode(TreePath[] items) {
        for (TreePath path : items) {
            if (path.getLastPathComponent() instanceof CallTreeNode)
                return true;
        }

        return false;
    }

    /**
     * The dialog is created once and reused. Cancelling leaves the hidden list unchanged;
     * otherwise the entries removed in the dialog are deleted from the current state's list.
     */
    public void showHiddenNodes() {
        if (hiddenNodesDialog == null) {
            hiddenNodesDialog = new HiddenNodesDialog(getParentFrame(), this);
        }

        TreeViewState ts = getTreeContainer().getCurrentState();
        hiddenNodesDialog.setHiddenNodes(ts.getHiddenNodes());
        hiddenNodesDialog.setVisible(true);
        if (hiddenNodesDialog.isCancelled())
            return;
        ts.getHiddenNodes().removeAll(hiddenNodesDialog.getRemovedNodes());
        onHiddenNodesChanged();
    }

    /**
     * The filter uses the view's current aggregation level.
     */
    protected NodeFilter createNodeFilter() {
        return new NodeFilter(getAggregationLevel());
    }

    /**
     * When true, only rows directly under the root can be hidden, and HiddenNode entries are built
     * with the same flag.
     */
    protected boolean hidesOnlyTopLevel() {
        return false;
    }

    /**
     * The root can never be hidden, and a node must have a source. With hidesOnlyTopLevel set, its
     * parent must be the root, which is the only node without a parent.
     */
    public boolean isHideable(DefaultMutableTreeNode node) {
        return node.getParent() != null && node instanceof CallTreeNode
                && ((CallTreeNode) node).hasSource()
                && (!hidesOnlyTopLevel() || node.getParent().getParent() == null);
    }

    /**
     * The root and non-call rows are never marked.
     */
    public boolean isMarked(DefaultMutableTreeNode node) {
        if (node.getParent() != null && node instanceof CallTreeNode)
            return (((CallTreeNode) node).isMarked());
        else
            return false;
    }

    /**
     * The hotspot toggle starts hidden, and updateButtonStates shows it once the tree has hidden
     * nodes.
     */
    @Override
    protected void addToolBarItems(ToolBarBuilder manager) {
        super.addToolBarItems(manager);
        if (supportsHotspots()) {
            hotspotToggleButton = hotspotAction.createButton(true);
            hotspotToggleButton.setVisible(false);
            manager.addButton(hotspotToggleButton, ToolBarBuilder.EXTRA_GROUP);
        }
        if (supportsHistory()) {
            manager.addAction(expandState.getBackAction(), ToolBarBuilder.NAVIGATION_GROUP);
            manager.addAction(expandState.getForwardAction(), ToolBarBuilder.NAVIGATION_GROUP);
            manager.addSeparator(ToolBarBuilder.NAVIGATION_GROUP);
        }
        if (hasOverview()) {
            manager.addAction(overviewAction, ToolBarBuilder.NAVIGATION_GROUP);
        }
    }

    /**
     * Available only when node selection is enabled. Rows that are not call tree nodes are left
     * out, and when none remain the result is null.
     */
    @Override
    public SelectionContext getSelectionContext() {
        if (isNodeSelectionEnabled()) {
            JTree tree = getTree();
            TreePath[] paths = tree.getSelectionPaths();
            if (paths != null) {
                List<CallTreeNode> selectedNodes = Arrays.stream(paths)
                        .map(TreePath::getLastPathComponent)
                        .filter(n -> n instanceof CallTreeNode)
                        .map(n -> (CallTreeNode) n).toList();
                if (!selectedNodes.isEmpty())
                    return new NodeSelection(selectedNodes, this);
            }
        }
        return null;
    }

    protected boolean supportsHistory() {
        return false;
    }

    @Override
    protected int getDefaultWidth() {
        return 380;
    }

    @Override
    protected int getDefaultHeight() {
        return 200;
    }

    /**
     * Returns false exactly when the superclass rejects the properties.
     */
    @Override
    public boolean applyExportProperties(Properties p, ExportType options) {
        if (!super.applyExportProperties(p, options)) {
            return false;
        }
        return true;
    }

    /**
     * User-triggered expansions and command-line runs get a limit of 1,000,000 / 100 = 10,000;
     * automatic expansion in the interactive frontend gets 0.
     */
    protected int getExpansionLimit(boolean userNode) {
        if (userNode || FrontendApplication.getInstance().isCommandLine()) {
            return 1_000_000 / 100;
        } else {
            return 0;
        }
    }

    /**
     * Empty hook called with the expanded row and its data node.
     */
    public void onNodeExpanded(CallTreeNode m, CallNode s) {
    }

    public void repaintTree() {
        TreeViewState ts = getTreeContainer().getCurrentState();
        if (ts != null) {
            ts.getTree().repaintNodes();
        }
    }

    @Override
    public void refreshDisplay() {
        super.refreshDisplay();
        repaintTree();
    }

    /**
     * Default null, which makes labels and icons fall back to their plain forms.
     */
    protected ProbeDefinition getProbeDefinition(LabeledNode methodColumn) {
        return null;
    }

    public String getProbeName(ProbeDefinition def) {
        return ProbeLabels.getName(def, false);
    }

    public String getLegendText() {
        return null;
    }

    /**
     * An event label provider takes precedence. Otherwise a probe definition for the column
     * formats the text with that probe's descriptor, and if there is none the text is turned into
     * a plain styled label.
     */
    public String getLabelText(String text, LabeledNode column) {
        EventLabelProvider provider = getEventLabelProvider();
        if (provider != null) {
            return provider.getLabelText(text);
        } else {
            ProbeDefinition def = getProbeDefinition(column);
            if (def != null) {
                ProbeDescriptor info = (ProbeDescriptor) getSession().getCommunication()
                        .getProbeInfos().get(def.getKey());
                return ProbeLabels.formatLabel(text, info);
            }
        }
        return StyledLabelUtil.toLabel(text);
    }

    /**
     * Returns an icon only for columns that have a probe definition.
     */
    protected Icon getLabelIcon(String text, LabeledNode column) {
        ProbeDefinition def = getProbeDefinition(column);
        if (def != null) {
            ProbeDescriptor info = (ProbeDescriptor) getSession().getCommunication()
                    .getProbeInfos().get(def.getKey());
            return ProbeLabels.getIcon(text, def, info);
        }
        return null;
    }

    public boolean hasEventLabels() {
        return getEventLabelProvider() != null;
    }

    protected EventLabelProvider getEventLabelProvider() {
        return null;
    }

    public boolean isLink(LinkNode node) {
        return false;
    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();
        repaintTree();
    }

    /**
     * Views that accept raw long values override this; the base rejects the call.
     */
    public void setLongValues(long[] values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Acts only when a data source exists and the changed key is this view's settings key. Without
     * a tree state it returns before refreshing. With data shown, hidden-node handling is either
     * updated incrementally or the whole tree is rebuilt.
     */
    @Override
    public void settingsChanged(SettingsChangeEvent evt) {
        super.settingsChanged(evt);
        if (getCurrentDataSource() != null) {
            if (evt.getKey().equals(getSettingsKey())) {
                TreeViewState ts = getTreeContainer().getCurrentState();
                if (ts == null)
                    return;
                updateValueFormats();
                if (ts.getGraph() != null) {
                    if (isIncrementalUpdate())
                        onHiddenNodesChanged();
                    else
                        rebuildTree();
                }
                getTreeContainer().refresh();
            }
        }
    }

    protected boolean isIncrementalUpdate() {
        return getCallTreeSettings().isIncrementalUpdate();
    }

    /**
     * Needs a non-null data source; settingsChanged checks that before comparing keys.
     */
    @Override
    protected String getSettingsKey() {
        return getCurrentDataSource().getSettingsKey();
    }

    /**
     * Default null, meaning this view offers no settings panel.
     */
    @Override
    public SettingsPanel<? extends CallTreeViewSettings> createSettingsPanel() {
        return null;
    }

    public CallTreeViewSettings getCallTreeSettings() {
        return (CallTreeViewSettings) super.getViewSettings();
    }

    public boolean showsToolTips() {
        return true;
    }

    /**
     * Link nodes get the link icon. Event nodes with a named call node ask the event label
     * provider. Labeled nodes use their icon's description as the lookup text. Everything else
     * gets null.
     */
    public Icon getIcon(Object selectedObject) {
        if (selectedObject instanceof LinkNode && isLink((LinkNode) selectedObject)) {
            return LinkIcons.LINK_ICON;
        } else if (selectedObject instanceof EventNode && getEventLabelProvider() != null) {
            CallNode node = ((EventNode) selectedObject).getCallNode();
            if (node instanceof NamedCallNode) {
                String text = ((NamedCallNode) node).getName();
                if (text != null)
                    return getEventLabelProvider().getIcon(text);
            }
        } else if (selectedObject instanceof LabeledNode) {
            LabeledNode col = (LabeledNode) selectedObject;
            String text = col.getIcon().getDescription();
            if (text != null)
                return getLabelIcon(text, col);
        }
        return null;
    }

    public NodeDecoration getDecoration(CallTreeNode monitor) {
        return null;
    }

    /**
     * Taken from the companion view's graph action; null when either is missing.
     */
    protected GraphSettings getGraphSettings() {
        NodeValue nodeValue = getCompanionView();
        if (nodeValue != null) {
            GraphAction group = nodeValue.getGraphAction();
            if (group != null) {
                return group.getGraphSettings();
            }
        }
        return null;
    }

    @Override
    public boolean supports(CallTreeResult.Feature evt) {
        return false;
    }

    /**
     * A context exists only when the session has call-site data and the node is a call tree node
     * with a source; subclasses build it.
     */
    protected SelectionContext getNodeContext(DefaultMutableTreeNode node) {
        if (getSession().getContext().isCallSiteDataAvailable() && hasSource(node)) {
            return createNodeContext((CallTreeNode) node);
        } else {
            return null;
        }
    }

    private boolean hasSource(DefaultMutableTreeNode node) {
        return node instanceof CallTreeNode && ((CallTreeNode) node).hasSource();
    }

    protected NodeContext createNodeContext(
            CallTreeNode node) {
        return null;
    }

    public void collectObjects(DefaultMutableTreeNode node, Set<Object> result) {
    }

    /**
     * 0 for node-selection views and -1 otherwise.
     */
    public float getBarValue(CallTreeNode node) {
        if (isNodeSelectionEnabled()) {
            return 0.0F;
        } else {
            return -1.0F;
        }
    }

    /**
     * The detailed text depends on whether the context is JFR; otherwise the node's standard empty
     * text is used.
     */
    public String getEmptyMessage(boolean details) {
        if (details) {
            if (getAnalysisContext().isJfr()) {
                return AnalysisMessages.get("unrecorded.call.stack.message");
            } else {
                return AnalysisMessages.get("direct.calls.call.tree.message");
            }
        } else {
            return CallTreeNode.EMPTY_TEXT;
        }
    }

    public final boolean isIncluded(HotspotNode node) {
        return isIncluded(node.getMethod().getClassName());
    }

    /**
     * Only a class-name filter that targets classes can exclude a class; with any other filter, or
     * none, every class is included.
     */
    public boolean isIncluded(String className) {
        ViewFilter<?> limitQuery = getActiveFilter();
        if (limitQuery instanceof ViewFilter.ClassNameFilter
                && limitQuery.getTarget() == FilterTarget.CLASSES) {
            return ((ViewFilter.ClassNameFilter) limitQuery).accepts(className);
        }
        return true;
    }

    /**
     * Uses the companion view's filter when usesCompanionFilter is true, and null when there is no
     * companion.
     */
    private ViewFilter<?> getActiveFilter() {
        if (usesCompanionFilter()) {
            NodeValue nodeValue = getCompanionView();
            if (nodeValue != null) {
                return nodeValue.getFilter();
            }
            return null;
        } else {
            return getFilter();
        }
    }

    protected boolean usesCompanionFilter() {
        return false;
    }

    public boolean usesOwnSearch() {
        return !usesTableSearch();
    }

    public void refreshGraph() {
        GraphAction action = getCompanionView().getGraphAction();
        action.refresh();
    }

    /**
     * A missing filter or null text counts as no filter text.
     */
    public boolean hasFilterText() {
        ViewFilter<?> query = getFilter();
        String text = query != null ? query.getText() : "";
        return text != null && !text.isEmpty();
    }

    /**
     * The options are added in this fixed order.
     */
    protected void addOptions(List<TreeOption> out) {
        out.add(new ValueColumnOption());
        out.add(new CountColumnOption());
        out.add(new PercentColumnOption());
        out.add(new AverageColumnOption());
        out.add(new RatioColumnOption());
    }

    /**
     * 0 before any tree state exists.
     */
    protected int getHiddenNodeCount() {
        TreeViewState ts = getTreeContainer().getCurrentState();
        if (ts != null) {
            return ts.getHiddenNodes().size();
        } else {
            return 0;
        }
    }

    /**
     * An empty list when there is no tree state.
     */
    protected List<HiddenNode> getHiddenNodes() {
        TreeViewState ts = getTreeContainer().getCurrentState();
        if (ts != null) {
            return ts.getHiddenNodes();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Waits for pending data, queues the full expansion, then waits again so that the queued
     * expansion has run when this returns.
     */
    protected void expandAllDeferred() {
        prepareExpand();
        SwingHelper.invokeLater(() -> {
            expandAll(getTreeContainer().getCurrentState().getTree());
        });
        prepareExpand();
    }

    public boolean supportsMerging() {
        return false;
    }

    @Override
    public boolean supportsFlattening() {
        return false;
    }

    public boolean supportsReversal() {
        return false;
    }

    /**
     * Finds the largest value among the top-level rows and the average of that same row. For
     * values 500 (5 calls) and 800 (0 calls), the maximum is 800 and the average is also 800,
     * because a zero count uses the value itself.
     */
    protected void computeMaxima(MethodTreeModel model) {
        long max = 0L;
        long avgRun = 0L;

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        for (int i = 0; i < root.getChildCount(); i++) {
            CallTreeNode child = (CallTreeNode) root.getChildAt(i);
            CallNode node = child.getCallNode();
            long value = node.getValue();
            if (value > max) {
                max = value;
                int executions = node.getCount();
                if (executions > 0) {
                    avgRun = max / executions;
                } else {
                    avgRun = max;
                }
            }
        }

        model.setMaximum(max);
        model.setMaximumAverage(avgRun);
    }

    /**
     * Uses call counts, not values. Counts 3 and 7 give a maximum of 7 and a sum of 10, and with a
     * filtered total of 2 the model total becomes 8.
     */
    protected void computeTotals(MethodTreeModel treeModel,
                                 NodeLoadListener valueSource) {
        long maxTime = 0L;
        long totalTime = 0L;

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            CallTreeNode child = (CallTreeNode) root.getChildAt(i);
            CallNode node = child.getCallNode();
            maxTime = Math.max(maxTime, node.getCount());
            totalTime += (long) node.getCount();
        }

        treeModel.setTotal(totalTime - valueSource.getFilteredTotal());
        treeModel.setMaximum(maxTime);
    }

    public boolean supportsOutliers() {
        return false;
    }

    public boolean supportsFlameGraph() {
        return false;
    }

    public boolean hasEventIcons() {
        return getEventLabelProvider() != null;
    }

    public boolean supportsComparison() {
        return false;
    }

    /**
     * Views that support reversed paths override this; the base rejects the call.
     */
    public void showReversePath(List<PathElement> reversePath) {
        throw new UnsupportedOperationException();
    }

    /**
     * JFR gets its own text. Other sources get the sampling text, with a note added when virtual
     * threads are profiled with async sampling.
     */
    public String getTruncationLegend() {
        if (getAnalysisContext().isJfr())
            return AnalysisMessages
                    .get("legend.truncated.traces.jfr",
                            "JFR limits the maximum stack depth and will truncate traces if its internal buffers are exhausted. All call stacks below this node have an undetermined number of frames" +
                                    " missing at the top <p>By passing <tt>-XX:FlightRecorderOptions=stackdepth=&lt;nnnn&gt;</tt> to the JVM you can increase the corresponding buffer sizes.</p>");
        else {
            String text = AnalysisMessages
                    .get("legend.truncated.traces",
                            "The maximum stack depth for sampling is limited. " +
                                    "All call stacks below this node have an undetermined number of frames missing at the top" +
                                    " <p>By passing the <tt>samplingstack=nnnn</tt> to the <tt>-agentpath</tt> VM parameter you can increase the maximum stack depth.</p>");
            ProfilingContext context = getAnalysisContext().getSession().getContext();
            if (context != null && context.getConnection().isVirtualThreadProfiling()
                    && context.getConnection().getRecordingMode() == RecordingMode.ASYNC_SAMPLING)
                text += AnalysisMessages.get("legend.truncated.vthreads", "<p>Additionally, async sampling can truncate virtual thread stack traces on some JVMs.</p>");
            return text;
        }
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public Command getRefreshCommand() {
        return null;
    }

    /**
     * Any recording mode other than instrumentation counts as sampled; without session info the
     * result is false.
     */
    public boolean isSampled() {
        SessionInfo info = getSession().getSessionInfo();
        return info != null && info.getRecordingMode() != RecordingMode.INSTRUMENTATION;
    }

    /**
     * True only for JFR data viewed in running-threads mode.
     */
    public boolean isJfrRunning() {
        return getSession().getContext().getDataSourceType() == DataSourceType.JFR
                && getRecordingMode() == ThreadStatus.RUNNING;
    }

    public boolean supportsSelection() {
        return true;
    }

    public int getSelectionMode() {
        return 1;
    }

    @Override
    protected boolean isAutoExpand() {
        return false;
    }

    /**
     * Assumes that a tree exists.
     */
    public boolean hasSelection() {
        return getTree().getSelectionCount() > 0;
    }

    public void clearTreeSelection() {
        getTree().clearSelection();
    }

    public boolean allowsDrag() {
        return true;
    }

    @Override
    protected TreeDataModel getDataModel() {
        return getTreeDataModel();
    }

    @Override
    public ViewSettings getViewSettings() {
        return getCallTreeSettings();
    }

    @Override
    public ViewDescriptor getDescriptor() {
        return getAnalysisContext();
    }

    @Override
    public ProfilingSession getFrontendSession() {
        return super.getSession();
    }

    /**
     * Orders top-level rows by the sorted column, largest first, with the sort name as
     * tie-breaker; sortModel applies it.
     */
    public class NodeComparator implements Comparator {
        final CallTreeView owner;

        public NodeComparator() {
            this.owner = CallTreeView.this;
        }

        /**
         * c1 is the average column and c2 the count column. With count and average visible they
         * are 2 and 3, with only count visible count is 2, and otherwise c2 is 1, so column 1 then
         * compares counts because that test comes first. Column 1 otherwise compares values, and
         * the average divides the value by the count, using the value itself when the count is 0.
         */
        public int compareNodes(CallTreeNode node1, CallTreeNode node2) {
            int result = 0;
            int c1 = -1;
            int c2 = -1;
            if (owner.isCountColumnVisible()) {
                if (owner.isAverageColumnVisible()) {
                    c1 = 2;
                    c2 = 3;
                } else {
                    c2 = 2;
                }
            } else {
                c2 = 1;
            }

            int by = owner.getSortColumn();
            if (by == c2) {
                int callCount1 = node1.getCallNode().getCount();
                // The arguments are swapped so that larger counts come first.
                result = Integer.compare(node2.getCallNode().getCount(), callCount1);
            } else if (by == 1) {
                long callCount1 = node1.getCallNode().getValue();
                result = Long.compare(node2.getCallNode().getValue(), callCount1);
            } else if (by == c1) {
                int calls1 = node1.getCallNode().getCount();
                int calls2 = node2.getCallNode().getCount();
                long time1 = node1.getCallNode().getValue();
                long time2 = node2.getCallNode().getValue();

                long avg1 = calls1 == 0 ? time1 : time1 / calls1;
                long avg2 = calls2 == 0 ? time2 : time2 / calls2;

                result = Long.compare(avg2, avg1);
            }

            if (result == 0) {
                // Equal values fall back to the sort name, in ascending order before the flip
                // below.
                result = node1.getSortName().compareTo(node2.getSortName());
            }

            // The whole result, including the name tie-break, is negated when ascending. For
            // counts 5 and 9 the result is positive, so 9 comes first; ascending makes it
            // negative, so 5 comes first.
            result *= owner.isSortAscending() ? -1 : 1;

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNodes((CallTreeNode) o1, (CallTreeNode) o2);
        }
    }

    /**
     * Long-lived daemon that runs one search per notify. All handoff, readiness and expansion
     * waits use this object's monitor.
     */
    private class QuickSearchThread extends Thread {
        private QuickSearchMode request;
        private boolean ready = false;
        final CallTreeView owner;

        public QuickSearchThread() {
            this.owner = CallTreeView.this;
            setDaemon(true);
            setName("Quicksearch daemon thread for " + owner.getName());
        }

        /**
         * Stores the mode and wakes the loop, which is waiting in run.
         */
        public synchronized void search(QuickSearchMode request) {
            this.request = request;
            notify();
        }

        /**
         * The callback of an expansion started by expandNode calls this, on the Swing thread, to
         * end the wait in expandAndWait.
         */
        public synchronized void wakeUp() {
            notify();
        }

        /**
         * Waits only while the thread has not yet signalled readiness, so the first search's
         * notify cannot come before the thread waits.
         */
        public synchronized void waitUntilReady() {
            if (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Signals readiness once, then waits for each request. An interrupt ends the loop. The
         * search flag is cleared in finally, so an exception does not block later searches.
         */
        @Override
        public void run() {
            for (; ; ) {
                synchronized (this) {
                    if (!ready) {
                        ready = true;
                        notify();
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                searching = true;
                try {
                    boolean found = matchSearch(request);
                    searchPanel.searchFinished(found);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally { // even if an exception is thrown make sure that searching is false
                    searching = false;
                }
            }
        }

        /**
         * Starts from the previous match, else the tree selection, else the root. Next and
         * previous step one node first, so the current match is not found again. A normal search
         * that fails from the current node tries again from the root. Next and previous always
         * report true.
         */
        private boolean matchSearch(QuickSearchMode mode) {
            TreeViewState ts = owner.treeContainer
                    .getCurrentState();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) ts
                    .getModel().getRoot();
            TreePath path = ts.getTree()
                    .getSelectionPath();
            if (owner.quickSearchPath == null && path != null)
                owner.quickSearchPath = path;
            DefaultMutableTreeNode node;
            if (owner.quickSearchPath == null)
                node = root;
            else
                node = (DefaultMutableTreeNode) owner.quickSearchPath
                        .getLastPathComponent();
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT)
                node = node.getNextNode();
            else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS)
                node = node.getPreviousNode();
            return searchFrom(node, owner.searchMode,
                    ts, mode)
                    || (mode == QuickSearchMode.QUICKSEARCH_NORMAL
                    && owner.quickSearchPath != null
                    && searchFrom(root, owner.searchMode,
                    ts, mode))
                    || (mode != QuickSearchMode.QUICKSEARCH_NORMAL);
        }

        /**
         * Walks nodes in tree order, forward or backward, until one's text matches or the search
         * is stopped. When it reaches a placeholder, the parent is expanded and the walk waits for
         * it.
         */
        private boolean searchFrom(DefaultMutableTreeNode node, SearchPattern mode,
                                   TreeViewState ts, QuickSearchMode searchRequest) {
            TreePath oldPath = owner.quickSearchPath;
            while (node != null && !owner.quickSearchStopped) {
                if (node instanceof TreeNodeName) {
                    final TreeNodeName name = (TreeNodeName) node;
                    if (name.isPlaceholder()) {
                        // After loading the children, step back one node so that they are visited next
                        DefaultMutableTreeNode next;

                        // The step goes one node against the search direction, so that the step at
                        // the end of the loop lands on the newly loaded children.
                        if (searchRequest == QuickSearchMode.QUICKSEARCH_PREVIOUS)
                            next = node.getNextNode();
                        else
                            next = node.getPreviousNode();
                        // When the parent cannot be expanded, the placeholder is passed over like
                        // a normal node.
                        if (expandAndWait(ts, (CallTreeNode) node
                                .getParent())) {
                            if (next == null) {
                                System.err.println("null node");
                                return false;
                            }
                            node = next;
                        }
                    } else {
                        String text = name.getText();
                        if (SearchMatcher.matches(text, null, mode)) {
                            owner.quickSearchPath = new TreePath(node
                                    .getPath());
                            highlightPath(ts, oldPath);
                            return true;
                        }
                    }
                }

                if (searchRequest == QuickSearchMode.QUICKSEARCH_PREVIOUS)
                    node = node.getPreviousNode();
                else
                    node = node.getNextNode();
            }
            return false;
        }

        /**
         * Returns false without expanding when the node has no call node or its method id is 0.
         * Otherwise it expands and waits; wait releases this monitor so wakeUp can notify.
         */
        private synchronized boolean expandAndWait(TreeViewState ts,
                                                   CallTreeNode clientNode) {
            if (clientNode.getCallNode() == null
                    || clientNode.getCallNode().getMethodId() == 0L)
                return false;
            expandNode(ts, clientNode);
            try {
                wait();
            } catch (InterruptedException e) {
            }
            return true;
        }

        /**
         * Holding the view's monitor keeps the expansion from overlapping the view's synchronized
         * updates. It expands up to 10 levels with no threshold, and the callback wakes the search
         * thread via the Swing thread.
         */
        private synchronized void expandNode(TreeViewState ts, CallTreeNode clientNode) {
            synchronized (owner) {
                ts.expandHotspots(clientNode, 10, 0, false,
                        result -> SwingUtilities.invokeLater(
                                () -> owner.searchThread.wakeUp()));
            }
        }

        /**
         * The highlight changes happen on the Swing thread; the old match's row is repainted
         * without its highlight before the new one is selected.
         */
        private void highlightPath(TreeViewState ts, TreePath oldPath) {
            SwingUtilities.invokeLater(() -> {
                ((CallTreeRenderer) ts.getTree().getCellRenderer())
                        .setSearchHighlight(searchPanel.getSearchText(), owner.quickSearchPath);
                if (oldPath != null)
                    ts.getModel()
                            .nodeChanged((TreeNode) oldPath
                                    .getLastPathComponent());
                syncSelectionToPath();
            });
        }
    }
}
