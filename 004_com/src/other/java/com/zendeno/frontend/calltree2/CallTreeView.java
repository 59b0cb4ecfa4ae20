package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.balloon.BalloonTip;
import com.welneria.framework.gui.docking.DockableView;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent;
import com.welneria.framework.gui.hyperlink.HyperlinkListener;
import com.welneria.framework.gui.hyperlink.HyperlinkTarget;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolBarBuilder;
import com.welneria.framework.gui.navigation.NavigationHistory;
import com.welneria.framework.gui.quicksearch.PatternMatcher;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.QuickSearchSupport;
import com.welneria.framework.gui.quicksearch.QuickSearchTarget;
import com.welneria.framework.gui.quicksearch.QuickSearchableTree;
import com.welneria.framework.gui.quicksearch.SearchPattern;
import com.welneria.framework.gui.table.ColumnWidths;
import com.welneria.framework.gui.tree.EnhancedTree;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.zendeno.agent.probe.ProbeMetaData;
import com.zendeno.cli.CliOption;
import com.zendeno.backend.ProbeType;
import com.zendeno.common.SettingsChangeEvent;
import com.zendeno.common.options.DoNotShowAgainKey;
import com.zendeno.common.options.ExportFormat;
import com.zendeno.common.settings.ViewSettings;
import com.zendeno.common.settings.columns.ColumnSettings;
import com.zendeno.core.analysis.TypedCallTree;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.events.ProfilingDataEvent;
import com.zendeno.core.comm.events.ProfilingDataListener;
import com.zendeno.core.comm.messages.ExecutionSiteResponse;
import com.zendeno.core.comm.messages.Request;
import com.zendeno.core.comm.messages.Response;
import com.zendeno.core.comm.messages.SubTreeResponse;
import com.zendeno.core.comm.messages.TreeDataResponse;
import com.zendeno.core.comm.messages.TreeStatusResponse;
import com.zendeno.core.comm.requests.ExecutionSiteRequest;
import com.zendeno.core.comm.requests.MeasureType;
import com.zendeno.core.comm.requests.RequestSettings;
import com.zendeno.core.comm.requests.SubTreeFilter;
import com.zendeno.core.comm.requests.SubTreeRequest;
import com.zendeno.core.comm.requests.ThreadStatus;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.events.CallTreeKey;
import com.zendeno.core.data.ExecutionSite;
import com.zendeno.core.events.MethodDesc;
import com.zendeno.frontend.Alerts;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.config.selectors.SettingsSelector;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.display.base.AggregationLevel;
import com.zendeno.frontend.display.base.AggregationSelection;
import com.zendeno.frontend.display.base.BaseViewContext;
import com.zendeno.frontend.display.base.CallSiteLink;
import com.zendeno.frontend.display.base.ExecutionSiteLink;
import com.zendeno.frontend.display.base.HelpLink;
import com.zendeno.frontend.display.base.NodeDetails;
import com.zendeno.frontend.display.base.RefreshLink;
import com.zendeno.frontend.display.base.ReloadLink;
import com.zendeno.frontend.display.base.ViewHolder;
import com.zendeno.frontend.display.base.ViewParameter;
import com.zendeno.frontend.display.base.columns.ValueKind;
import com.zendeno.frontend.display.base.links.LinkNode;
import com.zendeno.frontend.display.base.links.ProbeLink;
import com.zendeno.frontend.display.base.selection.SelectionFilter;
import com.zendeno.frontend.display.base.tree.BaseTreeModel;
import com.zendeno.frontend.tree.legend.BaseTreeView;
import com.zendeno.frontend.display.base.tree.TreeColumns;
import com.zendeno.frontend.display.base.tree.TreeRenderSettings;
import com.zendeno.frontend.display.base.tree.TreeTableView;
import com.zendeno.frontend.display.base.tree.actions.TreeViewAction;
import com.zendeno.frontend.display.base.treemap.TreeMapComponent;
import com.zendeno.frontend.display.base.treemap.ViewMode;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapDetailsAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapFilterAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapSettingsAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapViewAction;
import com.zendeno.frontend.backtrace.view.AnalysisView;
import com.zendeno.frontend.views.CallTreeDataSource;
import com.zendeno.frontend.views.ProbeViewProvider;
import com.zendeno.frontend.views.RequestAcceptor;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.probes.CustomFilterSet;
import com.zendeno.frontend.views.probes.ProbePaneHolder;
import com.zendeno.frontend.views.probes.ProbeView;
import com.zendeno.frontend.probe.calltree.ProbeCallTreeView;
import com.zendeno.frontend.views.probes.nodes.ProbeEventNode;
import com.zendeno.frontend.views.probes.views.CallTreePane;
import com.zendeno.frontend.views.toolbar.ProbeLabels;
import com.zendeno.frontend.views.toolbar.analysis.AnalysisOptions;
import com.zendeno.frontend.views.toolbar.analysis.MergedCallTreeView;
import com.zendeno.frontend.views.toolbar.analysis.factories.ActionFactory;
import com.zendeno.frontend.views.toolbar.analysis.factories.CallTracerActionFactory;
import com.zendeno.frontend.views.toolbar.analysis.factories.MethodStatisticsActionFactory;
import com.zendeno.frontend.views.toolbar.analysis.factories.SessionActionFactory;
import com.zendeno.frontend.views.toolbar.analysis.factories.ShowBytecodeActionFactory;
import com.zendeno.frontend.views.toolbar.analysis.factories.ShowSourceActionFactory;
import com.zendeno.frontend.views.toolbar.calltree2.actions.CollapseAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.CopyAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.ExpandAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.ExportAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.HiddenNodesAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.LegendSearchAction;
import com.zendeno.frontend.tree.action.RemoveSubTreeAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.RestoreSubTreesAction;
import com.zendeno.frontend.tree.action.ShowCallGraphAction;
import com.zendeno.frontend.views.toolbar.calltree2.actions.SortAction;
import com.zendeno.frontend.views.toolbar.calltree2.hiding.HiddenNode;
import com.zendeno.frontend.views.toolbar.calltree2.hiding.HiddenNodeFilter;
import com.zendeno.frontend.views.toolbar.calltree2.hiding.HiddenNodesDialog;
import com.zendeno.frontend.views.toolbar.details.NodeDetailsProvider;
import com.zendeno.frontend.views.toolbar.details.NodeDetailsView;
import com.zendeno.frontend.views.toolbar.renderers.ThreadCountRenderer;
import com.zendeno.frontend.j.a.d.filter.AddFilterMenu;
import com.zendeno.frontend.j.a.d.filter.ShowThreadsAction;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for views that show a call tree.
 */
public abstract class CallTreeView extends BaseTreeView<MainWindow>
        implements QuickSearchTarget, HyperlinkListener,
        ProfilingDataListener, NodeDetailsProvider, CallTreeDataSource,
        RequestAcceptor {

    /**
     * Property key read by expandBacktracesIfRequested; the matching CLI option documents it as
     * taking "true" or "false", and any other value is handled by getBooleanProperty with a
     * default of false.
     */
    protected static final String EXPAND_BACKTRACES_KEY = "expandbacktraces";
    protected static final CliOption EXPAND_BACKTRACES_OPTION = new CliOption(EXPAND_BACKTRACES_KEY,
            "true|false", Messages.get("expand.backtraces.help.console"));

    /**
     * Key under which applyProperties looks up the display mode by name; its CLI option lists the
     * names of all ViewMode values and is registered only when a tree map is available.
     */
    private static final String VIEW_MODE_KEY = "viewmode";
    private static final CliOption VIEW_MODE_OPTION = new CliOption(VIEW_MODE_KEY, describeValues(ViewMode.values()),
            Messages.get("tree.export.view.mode.help.console"));

    /**
     * Holds the NodeEntry objects for the view and is created in initModels, not in the
     * constructor; nearly every method below dereferences it or its current entry, so it must
     * exist before data or UI events arrive.
     */
    private TreeContainer treeContainer;
    /**
     * Maps TreePaths saved from an old model onto the matching nodes of a newly built model, so
     * expansion and selection survive a rebuild even though the node objects are new.
     */
    private NodePathResolver treeHelper;
    /**
     * True only while applyTreeModel runs from applyDataToTree or refreshModel, so collaborators
     * asking isRebuilding can tell model-driven tree events apart from user actions.
     */
    private boolean rebuilding = false;

    // actions
    private ShowCallGraphAction primaryAction;
    /**
     * All actions are created in initActions; searchAction and sortAction exist only when
     * supportsLegend is true, and the two subtree actions exist only when usesAsyncDetails is
     * true, otherwise they stay null.
     */
    private ExpandAction expandAction;
    private CollapseAction collapseAction;
    private CopyAction copyAction;
    private ExportAction exportAction;
    private HiddenNodesAction hiddenNodesAction;
    /**
     * Holds a ShowThreadsAction, exposed through getAgregationModel, and added to the toolbar only
     * when hasDetailsView returns true.
     */
    private ShowThreadsAction aggregationModel;
    private TreeMapDetailsAction detailsAction;
    private TreeMapFilterAction filterAction;
    private TreeMapViewAction viewAction;
    private TreeMapSettingsAction settingsAction;

    // structural configuration
    private NodeComparator nodeSorter;

    // search the tree
    private QuickSearchSupport quickSearch;
    /**
     * Node the quick search starts from and the last search hit; the search thread writes it and
     * the event dispatch thread reads it to highlight and scroll, and null means the search starts
     * at the root or the current selection.
     */
    private TreePath pendingSelection;
    /**
     * Set when a search is started or running, and cleared by the search thread when a search
     * ends; startSearch starts or wakes the thread only while this is false.
     */
    private boolean searching = false;
    /**
     * Checked on every step of searchFromNode so onSelectionCleared can stop a running search;
     * resetSearch clears it before the next search.
     */
    private boolean searchCancelled = false;
    /**
     * Latest pattern from startSearch; the search thread reads the field when it starts walking,
     * so a pattern set during a running search is seen at the latest by the wrap-around pass.
     */
    private SearchPattern searchRequest;
    /**
     * Created lazily on the first search and then reused; it sleeps between searches instead of
     * being restarted.
     */
    private QuickSearchThread searchThread;
    /**
     * Request id of the subtree fetch the search thread is waiting for, or -1 when it waits for
     * none; profilingDataAvailable routes a response with this id to the search thread instead of
     * applying it directly.
     */
    private int pendingProbeId;

    // modal progress dialog
    private ProgressDialog progressDialog;

    /**
     * Provides the filter menu that addToolbarActions places at the end of the view group.
     */
    private AddFilterMenu averageAction;
    private TreeViewAction searchAction;
    private SortAction sortAction;
    /**
     * Created on the first call to editHiddenNodes and reused afterwards, so its window is built
     * only once.
     */
    private HiddenNodesDialog hiddenNodesDialog;
    private RemoveSubTreeAction removeSubTreeAction;
    private RestoreSubTreesAction restoreSubTreesAction;

    // toolbar button
    private JButton legendButton;
    /**
     * Value column from the most recent buildColumnModel call; applyTreeModel resets its header so
     * it follows getHeaderLabel when the measure changes.
     */
    private TableColumn valueColumn;
    /**
     * Tree path taken from the tree map by selectTreeMode; applyTreeModel maps it into the new
     * model, selects it once and clears it, and getSelectedTreeData includes it while it is set.
     */
    private TreePath selectedPath;

    // models
    private NodeEntry treeOfSelection;
    /**
     * Call tree key path used by applyDataToTree when no explicit path is given; it is cleared
     * after one use so a later rebuild does not select it again.
     */
    private List<CallTreeKey> recordedData;
    /**
     * Set by markDataPending and consumed by the next showProfilingData call, which passes it as
     * the keep-state flag and resets it.
     */
    private boolean dataPending;
    /**
     * Memento whose saved selected and expanded paths replace the current tree's state on the next
     * applyTreeModel, which then clears it; getCurrentSelectedData also prefers its call tree.
     */
    private ThreadTreeMemento pendingDataSource;

    // navigation to another tree
    private TreePath pendingNavigation;
    /**
     * Back/forward history of ThreadTreeMemento snapshots, returned for every mouse event and
     * cleared when a new load starts.
     */
    private CallTreeDirectionSelector navigationHistory;
    /**
     * Working memento for the current tree; onLoadStarted replaces it with a fresh one and
     * applyDataSource with a copy of a memento taken from history.
     */
    private ThreadTreeMemento dataSource;
    /**
     * True only while runSuppressingUpdates runs its command, so isUpdating lets listeners skip
     * refreshes caused by applying a memento.
     */
    private boolean updatingData;
    /**
     * Window picker created the first time more than one session has the execution site, then
     * reused.
     */
    private TargetWindowChooser sessionChooser;
    /**
     * Last CallTree passed to createRootNodeFor, set before the event dispatch thread applies the
     * model built from it.
     */
    private CallTree currentData;
    /**
     * Non-null only while the afterLoad background task waits; applyDataToTree and
     * profilingDataAvailable count it down so the task can close its progress dialog.
     */
    private CountDownLatch searchLatch;

    /**
     * Uses the view holder that the view context supplies.
     */
    public CallTreeView(ViewContext view) {
        this(view, view.getViewHolder());
    }

    /**
     * Registers for three response types, but profilingDataAvailable acts only on SubTreeResponse;
     * fields made by initModels and initActions are not set here.
     */
    public CallTreeView(ViewContext view, ViewHolder<MainWindow> views) {
        super(view, views);
        treeHelper = new NodePathResolver(this);
        navigationHistory = new CallTreeDirectionSelector();
        dataSource = createDataSource();
        ProfilingSession session = getMainWindow().getSession();
        session.addListener(SubTreeResponse.class, this);
        session.addListener(TreeStatusResponse.class, this);
        session.addListener(TreeDataResponse.class, this);
    }

    /**
     * Returns the same history for any mouse event, so back and forward always work on this view's
     * memento history.
     */
    @Override
    public NavigationHistory getNavigationHistory(MouseEvent event) {
        return navigationHistory;
    }

    /**
     * returns the call tree that is currently shown in this view
     */
    @Override
    public CallTree getCallTree() {
        // Because currentData is set before the event dispatch thread installs the new model, this
        // can return data the tree is not yet showing.
        return currentData;
    }

    public FrameContext getFrontendServices() {
        return getMainWindow().getFrameContext();
    }

    public TreeViewAction getPrimaryAction() {
        return primaryAction;
    }

    /**
     * returns the action to expand the currently selected node(s)
     */
    public ExpandAction getExpandAction() {
        return expandAction;
    }

    /**
     * returns the action to collapse the currently selected node(s)
     */
    public CollapseAction getCollapseActionItem() {
        return collapseAction;
    }

    public CopyAction getCopyActionItem() {
        return copyAction;
    }

    public ExportAction getExportActionItem() {
        return exportAction;
    }

    public HiddenNodesAction getHiddenNodesActionItem() {
        return hiddenNodesAction;
    }

    public AddFilterMenu getAverageActionItem() {
        return averageAction;
    }

    public TreeViewAction getSearchActionItem() {
        return searchAction;
    }

    public SortAction getSortActionItem() {
        return sortAction;
    }

    @Override
    public TreeMapDetailsAction getDetailsActionItem() {
        return detailsAction;
    }

    @Override
    public TreeMapFilterAction getFilterActionItem() {
        return filterAction;
    }

    @Override
    public TreeMapViewAction getViewActionItem() {
        return viewAction;
    }

    @Override
    public TreeMapSettingsAction getSettingsActionItem() {
        return settingsAction;
    }

    /**
     * Hook with no default behaviour for subclasses that react to structural tree changes.
     */
    public void onStructureChanged() {
    }

    /**
     * When the view needs the full tree and the tree already has top-level nodes, runs a task
     * inside a ProgressDialog that requests the missing data and waits until it has been applied.
     */
    @Override
    protected void afterLoad(ExportFormat format) {
        super.afterLoad(format);
        if (needsFullTree() && !isTreeEmpty()) {
            Runnable task = () -> {
                try {
                    // The latch is created before refreshIfLoaded is queued, so responses caused
                    // by that refresh already find a latch to count down.
                    searchLatch = new CountDownLatch(1);
                    // Queued with runLaterOnEdt so the refresh runs on the Swing thread while this
                    // task thread blocks on the latch below.
                    GuiUtils.runLaterOnEdt(this::refreshIfLoaded);
                    try {
                        searchLatch.await();
                        // Nulling the field afterwards stops later responses from counting down a
                        // latch that nobody waits on.
                        searchLatch = null;
                    } catch (InterruptedException ignored) {
                    }
                } finally {
                    // Runs in the finally block, so the dialog is hidden and disposed even when
                    // the wait is interrupted.
                    GuiUtils.runOnEdt(() -> {
                        progressDialog.setVisible(false);
                        progressDialog.dispose();
                    });
                }
            };
            progressDialog = new ProgressDialog(getParentWindow(),
                    "ZendeNo",
                    false,
                    Messages.get("fetching.entire.tree.label"),
                    null,
                    false,
                    task,
                    null);
            progressDialog.setVisible(true);
        }
    }

    /**
     * Checks only the root's direct children in the current entry's model; it needs a current
     * entry and a DefaultMutableTreeNode root.
     */
    protected boolean isTreeEmpty() {
        return ((DefaultMutableTreeNode) getTreeContainer().getEntry()
                .getTreeModel()
                .getRoot()).getChildCount() == 0;
    }

    @Override
    public void hyperlinkInvoked(HyperlinkEvent hyperlink) {
        // Any running quick search is cancelled first, because each link below may rebuild or
        // leave the tree.
        getQuickSearch().cancel();
        // Call-site and execution-site links need a live connection; without one a warning is
        // shown and nothing else happens.
        boolean profiling = getMainWindow().getSession().isConnected();
        HyperlinkTarget uri = hyperlink.getTarget();
        // The hyperlink context carries the TreePath of the clicked node; selectProbeNode reads it
        // again from the event.
        TreePath targetPath = (TreePath) hyperlink.getContext();
        if (uri instanceof CallSiteLink) {
            if (profiling) {
                setPendingSelection((CallSiteLink) uri, targetPath);
            } else {
                Alerts.showMessage(this,
                        Messages.get("call.site.unavailable.alert"),
                        Messages.get("call.site.unavailable.message"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } else if (uri instanceof ExecutionSiteLink) {
            if (profiling) {
                navigateToExecutionSite((ExecutionSiteLink) uri, targetPath);
            } else {
                Alerts.showMessage(this,
                        Messages.get("execution.site.unavailable.alert"),
                        Messages.get("execution.site.unavailable.message"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } else if (uri instanceof RefreshLink) {
            refreshTree();
        } else if (uri instanceof HelpLink) {
            openLink(hyperlink);
        } else if (uri instanceof ProbeLink) {
            selectProbeNode(hyperlink, (ProbeLink) uri);
        } else if (uri instanceof ReloadLink) {
            getMainWindow().getSession().reloadData();
        }
    }

    /**
     * Only MergedCallTreeView instances refresh here, through their button panel; in all other
     * views a refresh link has no effect unless a subclass overrides this.
     */
    protected void refreshTree() {
        if (this instanceof MergedCallTreeView) {
            ((MergedCallTreeView) this).getButtonPanel().refresh();
        }
    }

    /**
     * Select a node in the probe call tree
     *
     * @param hyperlink the hyperlink event whose context is the path of the clicked node
     */
    private void selectProbeNode(HyperlinkEvent hyperlink, ProbeLink probeNode) {
        // Stops after the first provider that has a view for this probe id, even if that view has
        // no call tree pane.
        int probeId = probeNode.getProbeId();
        // find the probe view that can handle this
        for (Object provider : getMainWindow().getFrameContext().getViews(ProbeViewProvider.class)) {
            ProbeViewProvider probeView = (ProbeViewProvider) provider;
            ProbeView pv = probeView.getProbeView(probeId);
            if (pv == null) {
                continue;
            }
            ProbePaneHolder viewHolder = pv.getProbeContext().getPaneHolder();
            ProbeCallTreeView call = (ProbeCallTreeView) viewHolder.getPane(CallTreePane.class);
            if (call != null) {
                // Refresh of the probe call tree is suppressed while its view is shown, and
                // switched back on in the finally block even if showView throws.
                call.setSuppressRefresh(true);
            }
            try {
                getMainWindow().getFrameContext().getViewSwitcher().showView((DockableView) pv);
            } finally {
                if (call != null) {
                    call.setSuppressRefresh(false);
                } else {
                    // If the pane was missing before the switch it is looked up again, because
                    // showing the view may have created it; such a pane was never suppressed.
                    call = (ProbeCallTreeView) viewHolder.getPane(CallTreePane.class);
                }
            }
            // The link node's parent is the call tree node that carries the link, so its method
            // and line path, together with this view's sort, measure, status, filter, hidden nodes
            // and probe list, open the probe tree on the matching node.
            if (call != null) {
                // transfer the selected node from the main call tree
                List<CallTreeKey> path = getNodePath((CallTreeNode) ((LinkNode) ((TreePath) hyperlink
                        .getContext()).getLastPathComponent()).getParent());
                AggregationSelection sel = getAggregationLevelSelection();
                call.showCallTree(path, getDefaultSort(), getMeasureType(), getStatusFilter(), sel.getFilterPattern(),
                        sel.getSelectedStates(), hiddenNodesAction.getHiddenNodeSettings(),
                        getCurrentProbeList(), getAdditionalOptions());
                viewHolder.showPane(CallTreePane.class);
            }
            break;
        }
    }

    /**
     * Null by default; subclasses return extra analysis options to pass along when a probe tree is
     * opened.
     */
    protected AnalysisOptions getAdditionalOptions() {
        return null;
    }

    /**
     * True only for JFR snapshots whose status filter is not RUNNING; with the default filter ALL,
     * the result depends only on the snapshot type.
     */
    public boolean isDataComplete() {
        return getView().isJfrSnapshot() && getStatusFilter() != ThreadStatus.RUNNING;
    }

    /**
     * return the status of the measurements
     */
    public ThreadStatus getStatusFilter() {
        // Base views measure all thread states; subclasses with a status selector return the
        // chosen state.
        return ThreadStatus.ALL;
    }

    /**
     * Only stores the path of the clicked node; populateDataSource uses it as the navigation path
     * the next time a memento is captured.
     */
    public void setPendingSelection(CallSiteLink action, TreePath path) {
        pendingNavigation = path;
    }

    /**
     * Looks first in this window's session with timestamp 0; only when that yields nothing are all
     * open windows queried with this session's timestamp, and targetWindow stays null when the
     * site was found locally.
     */
    public void navigateToExecutionSite(ExecutionSiteLink action, TreePath path) {
        List<ExecutionSite> infos = findExecutionSiteNodes(action, getMainWindow().getSession(), 0L);
        MainWindow targetWindow = null;
        if (infos.size() == 0) {
            List<MainWindow> candidates = new ArrayList<>();
            long timestamp = getMainWindow().getSession()
                    .getSessionTimestamp();
            Map<MainWindow, List<ExecutionSite>> windowInfos = new HashMap<>();
            for (MainWindow window : FrontendApplication.getInstance()
                    .getWindows()) {
                List<ExecutionSite> windowInfo = findExecutionSiteNodes(action, window.getSession(), timestamp);
                windowInfos.put(window, windowInfo);
                if (windowInfo.size() > 0) {
                    candidates.add(window);
                }
            }
            // No window holds the execution site, so the user gets a hint and navigation stops.
            if (candidates.size() <= 0) {
                Alerts.showMessage(this,
                        Messages.get("execution.site.unavailable.alert"),
                        Messages.getWithDefault("execution.site.unavailable.remote.message",
                                "If the execution site is in a remote VM, open a snapshot of that VM or profile the remote VM.\n\nIf the execution site has been recorded, ZendeNo will be able to jump to the execution site\nin that window"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // A single candidate is taken directly, several open a chooser, and a cancelled
            // chooser returns null, which ends the navigation.
            targetWindow = chooseRemoteSession(candidates);
            if (targetWindow == null) {
                return;
            }
            infos = windowInfos.get(targetWindow);
        }
        applyNavigationTarget(infos, path, targetWindow);
    }

    private List<ExecutionSite> findExecutionSiteNodes(ExecutionSiteLink node,
                                                       ProfilingSession session, long timestamp) {
        // A query is sent only when a timestamp is given or the request type is supported;
        // otherwise the result is an empty list, which leads the caller into the cross-window
        // search.
        if (timestamp != 0L || ExecutionSiteRequest.SUPPORTED) {
            AnalysisView holder = session.getMainWindow()
                    .getFrameContext()
                    .getView(AnalysisView.class);
            RequestSettings requestData = holder.getRequestSettings();
            MeasureType agg = holder.getSelectionModel()
                    .getMeasure();
            // Measure and scope come from the AnalysisView of the session being asked, so each
            // window is queried with its own settings; a null response yields an empty list.
            ExecutionSiteResponse msg = session.query(new ExecutionSiteRequest(agg,
                    node.getSiteId(),
                    timestamp,
                    requestData.getScope()));
            if (msg != null) {
                return msg.getSites();
            }
        }
        return Collections.emptyList();
    }

    public ViewContext getView() {
        return (ViewContext) super.getViewContext();
    }

    /**
     * The base view only remembers the clicked path; subclasses override this to actually jump to
     * the sites, possibly in targetWindow.
     */
    protected void applyNavigationTarget(List<ExecutionSite> infos, TreePath path, MainWindow targetWindow) {
        pendingNavigation = path;
    }

    /**
     * Returns the single candidate without a dialog; otherwise creates the chooser once, shows it
     * and returns its choice, or null if it was cancelled.
     */
    protected MainWindow chooseRemoteSession(List<MainWindow> candidates) {
        if (candidates.size() == 1) {
            return candidates.get(0);
        } else if (sessionChooser == null) {
            sessionChooser = new TargetWindowChooser(getParentWindow());
        }
        sessionChooser.setWindows(candidates);
        sessionChooser.setVisible(true);
        if (!sessionChooser.isCancelled()) {
            return sessionChooser.getSelectedWindow();
        }
        return null;
    }

    @Override
    protected boolean isNavigable() {
        return true;
    }

    /**
     * Only aggregated views load children here, by loading each top-level node's children; other
     * views keep the tree unchanged.
     */
    protected void refreshIfLoaded() {
        if (isAggregated()) {
            expandTopLevelNodes();
        }
    }

    /**
     * Aggregated views use the base history; other views instead reactivate the quick search on
     * the current tree, and do nothing when there is no entry.
     */
    @Override
    public void navigateBack() {
        if (isAggregated()) {
            super.navigateBack();
        } else {
            NodeEntry entry = treeContainer.getEntry();
            if (entry == null) {
                return;
            }
            EnhancedTree view = entry.getTree();
            if (view instanceof QuickSearchableTree) {
                quickSearch.activate(view);
            }
        }
    }

    /**
     * Resets the current search.
     */
    @Override
    public void resetSearch() {
        // Clears the cancel flag set by onSelectionCleared and re-enables the search state on the
        // tree; it needs a current entry whose tree is a QuickSearchableTree.
        searchCancelled = false;
        ((QuickSearchableTree) treeContainer.getEntry().getTree()).setSearchActive(true);
    }

    @Override
    public synchronized boolean startSearch(SearchPattern request, QuickSearchMode kind) {
        // The pattern is always stored, even when a search is already running and is not
        // restarted.
        this.searchRequest = request;
        if (!searching) {
            searching = true;
            quickSearch.searchStarted();
            if (searchThread == null) {
                searchThread = new QuickSearchThread();
                searchThread.start();
                // Blocks until the new thread has reached its wait, so the notify sent by
                // setSearchRequest below cannot be lost before the thread listens.
                searchThread.awaitStart();
            }
            searchThread.setSearchRequest(kind);
        }
        return true;
    }

    /**
     * Returns -1 without sending anything when the node has no record; otherwise the returned
     * value is the session's request id, which the search thread compares against response ids.
     */
    protected synchronized int fetchNodeData(CallTreeNode node, int triggerIndex, int level) {
        if (node.getNodeRecord() == null) {
            return -1;
        }
        // When the application is offline the trigger index is sent as 0 instead of the caller's
        // value.
        SubTreeRequest request = new SubTreeRequest(getNodePath(node), level, FrontendApplication.getInstance()
                .isOffline() ? 0 : triggerIndex);
        return getMainWindow().getSession().sendRequest(request);
    }

    /**
     * Runs only for non-CSV exports whose properties ask for it: top-level nodes are loaded on the
     * Swing thread first, and every path is expanded in a later Swing task.
     */
    protected void expandBacktracesIfRequested(ExportFormat format, Properties cliArgs) {
        if (format != ExportFormat.CSV && getBooleanProperty(cliArgs, EXPAND_BACKTRACES_KEY, false)) {
            GuiUtils.runUnchecked(() -> {
                prepareTreeUpdate();
                GuiUtils.runOnEdt(this::expandTopLevelNodes);
                prepareTreeUpdate();
                GuiUtils.runLaterOnEdt(() -> {
                    expandAllTreePaths(getTreeContainer().getEntry()
                            .getTree());
                });
            });
        }
    }

    /**
     * Stops recording in the session and then passes an empty task to GuiUtils.runOnEdt, so
     * callers use it as a step between queued Swing work.
     */
    protected void prepareTreeUpdate() {
        getMainWindow().getSession().stopRecording();
        GuiUtils.runOnEdt(() -> {
        });
    }

    /**
     * Holds the entry's monitor for the whole loop and loads each top-level node's children with
     * zero extra levels and zero threshold.
     */
    protected void expandTopLevelNodes() {
        NodeEntry entry = getTreeContainer().getEntry();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) entry.getTree().getModel().getRoot();
        int numTopLevel = root.getChildCount();
        synchronized (entry) {
            for (int n = 0; n < numTopLevel; n++) {
                entry.loadNodeChildren((CallTreeNode) root.getChildAt(n), 0, 0, false);
            }
        }
    }

    @Override
    protected void addCliOptions(List<CliOption> options) {
        super.addCliOptions(options);
        // baseTreeOption is always offered; the view-mode option and its help line are added only
        // when a tree map is available.
        options.add(baseTreeOption);
        if (isTreeMapAvailable()) {
            options.add(VIEW_MODE_OPTION);
            addOptionLine(options,
                    "tree map",
                    "",
                    " " + Messages.get("only.relevant.if.0.set.to.1.console",
                            VIEW_MODE_KEY,
                            ViewMode.TREE.getCliName()));
        }
    }

    /**
     * Does nothing without a pending hit; otherwise highlights the match, makes its path visible
     * with container updates suppressed, selects and scrolls to it, and fires nodeChanged so the
     * highlight is repainted.
     */
    private void scrollToPendingSelection() {
        if (pendingSelection == null) {
            return;
        }
        NodeEntry entry = treeContainer.getEntry();
        JTree tree = entry.getTree();
        ((CallTreeCellRenderer2) tree.getCellRenderer()).setSearchHighlight(
                quickSearch.getPattern(),
                pendingSelection);
        treeContainer.setSuppressed(true);
        tree.makeVisible(pendingSelection);
        treeContainer.setSuppressed(false);

        tree.setSelectionPath(pendingSelection);
        tree.scrollPathToVisible(pendingSelection);

        entry.getTreeModel()
                .nodeChanged((TreeNode) pendingSelection.getLastPathComponent());
    }

    /**
     * Removes the search marker and cancels a running search.
     */
    @Override
    public void onSelectionCleared() {
        // Setting the flag stops a search thread that is still walking the tree at its next step.
        searchCancelled = true;
        NodeEntry entry = treeContainer.getEntry();
        if (entry != null) {
            JTree tree = entry.getTree();
            ((CallTreeCellRenderer2) tree.getCellRenderer()).clearSearchHighlight();
            // The old hit is repainted before it is dropped, so its highlight disappears from the
            // tree.
            if (pendingSelection != null) {
                entry.getTreeModel()
                        .nodeChanged((TreeNode) pendingSelection.getLastPathComponent());
            }
            pendingSelection = null;
            ((QuickSearchableTree) tree).setSearchActive(false);
        } else {
            // Without a current entry there is no tree to repaint, so only the stored hit is
            // dropped.
            pendingSelection = null;
        }
    }

    protected boolean isSearchPending() {
        // A search counts as pending while the quick search support is active, not only while the
        // search thread runs.
        return quickSearch.isActive();
    }

    @Override
    public void onViewShown() {
        super.onViewShown();
        // Pairs with the startUpdate call in onActivate, so container updates held back during
        // activation are released once the view is visible.
        treeContainer.finishUpdate();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // Resets the search state and pending subtree fetch, and forgets which entry held the
        // selection, so nothing carries over from earlier use of the view.
        treeContainer.startUpdate();
        searching = false;
        pendingProbeId = -1;
        treeOfSelection = null;
        if (supportsHistoryReset()) {
            hiddenNodesAction.reset();
        }
        if (usesAsyncDetails()) {
            // The remove-subtree action exists only when usesAsyncDetails is true, so it is reset
            // only under the same condition.
            removeSubTreeAction.reset();
        }
        refreshTreeRenderers();
    }

    protected boolean supportsHistoryReset() {
        return true;
    }

    @Override
    public void onLoadStarted() {
        super.onLoadStarted();
        // Shows a waiting status, starts from a fresh memento and clears the history so back and
        // forward cannot point at data from the earlier run.
        treeContainer.showStatus("expecting data, please wait ...",
                FrameContext.WAIT_ICON);
        dataSource = createDataSource();
        navigationHistory.clear();
    }

    @Override
    public void onProfilingTerminated() {
        treeContainer.showStatus("No data was received because the profiled JVM has terminated",
                CallTreeCellRenderer2.ERROR_ICON);
        // Disables the primary action, since the terminated JVM can no longer answer its requests.
        primaryAction.setEnabled(false);
    }

    /**
     * Keeps the working memento in step with the current measure; bar-model mementos also take the
     * current probe list and the removed subtrees from the tree settings.
     */
    public void refreshDataSource() {
        dataSource.setMeasure(getMeasureType());
        if (dataSource instanceof ThreadTreeBarModel) {
            ThreadTreeBarModel model = (ThreadTreeBarModel) getDataSource();
            model.setProbeList(getCurrentProbeList());
            model.setRemovedSubTrees(getTreeSettings().getPanelFactory()
                    .getRemovedSubTrees());
        }
    }

    protected ThreadTreeMemento createDataSource() {
        return new ThreadTreeMemento(this);
    }

    public ThreadTreeMemento getDataSource() {
        return dataSource;
    }

    protected CallTreeDirectionSelector getNavigationState() {
        return navigationHistory;
    }

    /**
     * resets the call tree's navigation history
     */
    public void resetNavigationHistory() {
        navigationHistory.clear();
    }

    /**
     * Key path that applyDataToTree uses instead of an explicit path on the next rebuild.
     */
    protected void setDataRecords(List<CallTreeKey> records) {
        recordedData = records;
    }

    public void setPendingDataSource(ThreadTreeMemento source) {
        pendingDataSource = source;
    }

    /**
     * The first selection ever received also sets up the memento's measure and bar-model data
     * through prepareDataSource.
     */
    public void onDataReceived(SelectionFilter selection) {
        if (dataSource.getSelection() == null) {
            prepareDataSource(selection);
        }
        dataSource.setSelection(selection);
        // Remembers the current entry as the place where the selection is defined, but only if
        // none is remembered and isIncompatible reports true; getActiveTreeModel then reads
        // selections from it.
        if (treeOfSelection == null && selection.isIncompatible(dataSource.getSelection())) {
            treeOfSelection = treeContainer.getEntry();
        }
        treeContainer.updateSelection(selection);
        // Action states are updated in a later Swing task rather than inside this call.
        GuiUtils.runLaterOnEdt(this::updateActionsEnabled);
    }

    protected void prepareDataSource(SelectionFilter selection) {
        dataSource.setSelection(selection);
        dataSource.setMeasure(getMeasureType());
        if (dataSource instanceof ThreadTreeBarModel) {
            ThreadTreeBarModel model = (ThreadTreeBarModel) getDataSource();
            model.setProbeList(getCurrentProbeList());
            model.setRemovedSubTrees(getTreeSettings().getPanelFactory()
                    .getRemovedSubTrees());
        }
    }

    /**
     * Hook that subclasses override to react differently when a memento is applied; by default it
     * is treated like newly received data.
     */
    protected void onDataUpdated(SelectionFilter selection) {
        onDataReceived(selection);
    }

    /**
     * Applies the memento with updatingData set, so isUpdating is true for everything it triggers,
     * and the flag is cleared even if applying fails.
     */
    protected final void runWithDataSource(ThreadTreeMemento dataSource) {
        runSuppressingUpdates(() -> applyDataSource(dataSource));
    }

    protected void runSuppressingUpdates(Runnable command) {
        updatingData = true;
        try {
            command.run();
        } finally {
            updatingData = false;
        }
    }

    /**
     * Stores newSource.copy() instead of the history's memento, then forwards its selection,
     * forgets any remembered selection entry and switches to the memento's measure.
     */
    protected void applyDataSource(ThreadTreeMemento newSource) {
        dataSource = newSource.copy();
        onDataUpdated(newSource.getSelection());
        treeOfSelection = null;
        setAggregationLevel(newSource.getMeasure());
        // Only views with a tree state cache queue the memento's key path and paths for the next
        // applyTreeModel; bar models also restore tree map data and removed subtrees.
        if (usesTreeStateCache()) {
            setDataRecords(newSource.getPath());
            setPendingDataSource(newSource);
            if (newSource instanceof ThreadTreeBarModel) {
                ThreadTreeBarModel model = (ThreadTreeBarModel) newSource;
                List treeMapData = model.getTreeMapData();
                ResultNodeEntry resultEntry = (ResultNodeEntry) getTreeContainer().getEntry();
                // The result entry counts as valid only when the memento carries tree map data.
                resultEntry.setDataValid(treeMapData != null);
                resultEntry.getTreeModel()
                        .setTreeMapData(treeMapData);
                getTreeSettings().getPanelFactory()
                        .setRemovedSubTrees(model.getRemovedSubTrees());
            }
        }
    }

    /**
     * checks whether the tree is currently updating data. This means that further refreshes need to be suppressed.
     */
    public boolean isUpdating() {
        return updatingData;
    }

    /**
     * Sort action and legend button are enabled only when legends are supported and the current
     * entry has at least one hidden node.
     */
    private void updateActionsEnabled() {
        if (supportsLegend()) {
            NodeEntry entry = treeContainer.getEntry();
            boolean enabled = entry != null && entry.getHiddenNodes()
                    .size() > 0;
            sortAction.setEnabled(enabled);
            legendButton.setVisible(enabled);
        }
    }

    public void onTreeVisibilityChanged(boolean visible, JTree source) {
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingDataEvent event) {
        Response msg = event.getResponse();
        // Responses are ignored before an entry exists and for any message type other than
        // SubTreeResponse.
        if (treeContainer.getEntry() != null && msg instanceof SubTreeResponse) {
            if (msg.getRequestId() == pendingProbeId) {
                // The subtree the search thread asked for is applied in a Swing task, which then
                // wakes the waiting search thread.
                SwingUtilities.invokeLater(() -> searchThread.setFoundData((SubTreeResponse) msg));
            } else {
                GuiUtils.runLaterOnEdt(() -> {
                    NodeEntry entry = treeContainer.getEntry();
                    // Other subtrees are applied on the Swing thread; the afterLoad latch is
                    // counted down only once the entry has no requests left.
                    entry.applyData((SubTreeResponse) msg);
                    if (searchLatch != null && !entry.hasPendingRequests()) {
                        searchLatch.countDown();
                    }
                });
            }
        }
    }

    /**
     * Marks data as pending, so that the next call to {@link #showProfilingData(CallTree)}
     * does not restore the tree state.
     */
    public void markDataPending() {
        // The flag is read and reset by the next showProfilingData call.
        dataPending = true;
    }

    public synchronized void showProfilingData(CallTree data) {
        // The pending flag becomes the keep-state argument, so data marked pending replaces the
        // tree without restoring its previous expansion and selection.
        showProfilingDataWithOption(data, dataPending, null);
    }

    public synchronized void showProfilingDataFiltered(CallTree data, List<CallTreeKey> path) {
        // Filtered data always restores the tree state and selects the given key path.
        showProfilingDataWithOption(data, false, path);
    }

    public synchronized void showProfilingDataWithOption(CallTree data,
                                                         boolean selectionImpacted, List<CallTreeKey> path) {
        // Consumes the pending mark whichever variant called this.
        dataPending = false;
        // A running quick search is cancelled because the nodes it walks are about to be replaced.
        if (isSearchPending()) {
            quickSearch.cancel();
        }
        NodeEntry entry = treeContainer.getEntry();
        applyDataToTree(entry, data, selectionImpacted, path);
        // The call tree is stored on the entry at once, before the Swing task from applyDataToTree
        // installs the matching model.
        entry.setCallTree(data);
    }

    @Override
    public synchronized void refreshModel() {
        NodeEntry entry = treeContainer.getEntry();
        ThreadTreeModel tree = (ThreadTreeModel) ((TreeTableView) entry.getTree()).getModel();
        rebuilding = true;
        applyTreeModel(entry, tree, false, null);
        rebuilding = false;
    }

    protected void onTreeUpdated() {
    }

    /**
     * A queued memento's call tree takes precedence over the live selection, since the memento
     * describes the state about to be restored.
     */
    public CallTree getCurrentSelectedData() {
        if (pendingDataSource != null) {
            return pendingDataSource.getCallTree();
        }
        return getSelectedTreeData();
    }

    /**
     * Returns the selected tree map node's data in tree map mode; otherwise merges all selected
     * paths into one synthetic CallTree, or returns null when nothing is selected.
     */
    public CallTree getSelectedTreeData() {
        NodeEntry entry = getActiveTreeModel();
        if (entry == null) {
            return null;
        }
        if (entry.getTreeModel()
                .isTreeMapMode()) {
            TreeMapNode node = entry.getTreeMap()
                    .getSelectedNode();
            if (node == null) {
                return null;
            }
            return ((CallTreeNode) node).getData();
        }
        List<TreePath> paths = TreeUtils.getSelectedPathList(entry.getTree());
        // A path carried over from the tree map counts as selected until applyTreeModel consumes
        // it.
        if (selectedPath != null) {
            paths.add(selectedPath);
        }

        if (paths.size() == 0) {
            return null;
        }
        CallTree root = new CallTree(0L, (short) 0);
        for (TreePath path : paths) {
            buildDataPath(root, path);
        }
        return root;
    }

    /**
     * the tree entry where the selection is defined.
     *
     * @return the entry marked for a pending update, or the current entry
     */
    protected NodeEntry getActiveTreeModel() {
        // Returns treeOfSelection when it has been set by onDataReceived, and the current entry
        // otherwise.
        return treeOfSelection != null ? treeOfSelection : treeContainer.getEntry();
    }

    /**
     * callback method when a node in the tree is opened.
     *
     * @param node the node that is about to be expanded
     * @see #isExpandableNode(DefaultMutableTreeNode)
     */
    @Override
    public void onNodeActivated(DefaultMutableTreeNode node) {
        // Expandable nodes load their children from the session only when isRemoteBacked is true;
        // in other views the activation is dropped and not passed to the base class.
        if (isExpandableNode(node)) {
            if (isRemoteBacked()) {
                CallTreeNode callNode = (CallTreeNode) node;
                RenderSettings settings = getRenderSettings();
                // Uses the configured number of levels and threshold, and the final true argument
                // distinguishes this user-driven load from the search and load-time calls that
                // pass false.
                treeContainer.getEntry()
                        .loadNodeChildren(callNode, settings.getExpandLevels(), settings.getThreshold(), true);
            }
        } else {
            super.onNodeActivated(node);
        }
    }

    /**
     * returns true if the children of the given node are fetched from the profiling session
     *
     * @see #onNodeActivated(DefaultMutableTreeNode)
     */
    protected boolean isExpandableNode(DefaultMutableTreeNode node) {
        return node instanceof CallTreeNode && getMainWindow().getSession()
                .isConnected();
    }

    @Override
    protected TreeRenderSettings createRenderSettings() {
        return new RenderSettings(this);
    }

    protected RenderSettings getRenderSettings() {
        return (RenderSettings) super.getTreeRenderSettings();
    }

    @Override
    public void expandNode(DefaultMutableTreeNode node, int numLevels, int threshold) {
        // Starts the recursion at level 0, so numLevels counts the given node as the first
        // expanded level.
        expandNodeRecursively(node, numLevels, 0, threshold);
    }

    public void expandNodeRecursively(DefaultMutableTreeNode node, int numLevels, int level,
                                      int threshold) {
        TreePath nodePath = new TreePath(node.getPath());
        // Container updates are suppressed while paths are expanded; each recursion level switches
        // suppression back off when it ends.
        treeContainer.setSuppressed(true);
        treeContainer.getEntry()
                .getTree()
                .expandPath(
                        nodePath);
        // For numLevels 1 only the node itself is expanded, and for numLevels 2 its qualifying
        // children are expanded too.
        level++;
        if (level < numLevels) {
            int numChildren = node.getChildCount();
            // The threshold is in tenths of a percent: 50 becomes 0.05, so with a parent total of
            // 1000 a child with 60 is expanded and a child with 50 is not.
            double thresholdD = threshold / 1000.0;
            for (int n = 0; n < numChildren; n++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(n);
                if (child instanceof CallTreeNode && node instanceof CallTreeNode) {
                    CallTreeNode callTreeChild = (CallTreeNode) child;
                    // Math.max with 1 keeps the division defined when the parent's total is 0,
                    // which turns the ratio into the child's total itself.
                    double percent = 1.0 * callTreeChild.getTotalValue() / Math.max(((CallTreeNode) node).getTotalValue(),
                            1L);
                    if (percent > thresholdD) {
                        expandNodeRecursively(child, numLevels, level, threshold);
                    }
                }
            }
        }
        treeContainer.setSuppressed(false);
    }

    public TreeContainer getTreeContainer() {
        return treeContainer;
    }

    /**
     * Converts a node's position into method and line keys for a subtree request, skipping the
     * invisible root; see collectPathNodes for where the list stops.
     */
    public static List<CallTreeKey> getNodePath(CallTreeNode node) {
        Object[] path = node.getPath();
        // The capacity leaves out the root, and is 0 when called on a root without parent.
        List<CallTreeKey> list = new ArrayList<CallTreeKey>(path.length - 1);
        collectPathNodes(path, list);
        return list;
    }

    public boolean isRebuilding() {
        return rebuilding;
    }

    public boolean supportsFiltering() {
        return true;
    }

    @Override
    public boolean isAggregated() {
        return isAggregatedView();
    }

    @Override
    public DefaultTableColumnModel buildColumnModel(TreeTableView treeView) {
        // Subclass columns come first; the average column, when present, and then the value column
        // are appended at the next model indices.
        DefaultTableColumnModel cm = createColumnModel(treeView);
        int colIndex = cm.getColumnCount();
        // The average column is added only when a tree view is given, the view has an average
        // column and hiding is supported.
        if (treeView != null && hasAverageColumn()) {
            if (isHidingSupported()) {
                TableColumn column = new TableColumn(colIndex++);
                setColumnHeader(column, getAverageColumnTitle());
                column.setCellRenderer(new AverageCellRenderer(((ThreadTreeModel) treeView.getModel()).getValueFormat()));
                cm.addColumn(column);
            }
        }
        // The value column is always added and remembered so applyTreeModel can update its header
        // later.
        TableColumn column = (valueColumn = new TableColumn(colIndex++));
        setColumnHeader(column, getHeaderLabel());
        // With hiding support the value column shows thread counts; without it, and only when a
        // tree view is given, it gets a header renderer and COUNT values.
        if (isHidingSupported()) {
            column.setCellRenderer(new ThreadCountRenderer());
        } else if (treeView != null) {
            setHeaderRenderer(treeView, column);
            treeView.getColumnSettings().setValueKind(ValueKind.COUNT);
        }
        cm.addColumn(column);
        return cm;
    }

    protected void setColumnHeader(TableColumn column, String columnTitle) {
        // Using the header's width as both preferred and minimum width keeps the column from
        // shrinking below its title.
        final int width = ColumnWidths.forHeader(columnTitle);

        column.setHeaderValue(columnTitle);
        column.setPreferredWidth(width);
        column.setMinWidth(width);
    }

    /**
     * returns the main tree displayed in this view
     */
    @Override
    protected JTree getTree() {
        // Null when no entry exists yet, so callers during start-up must check the result.
        NodeEntry entry = treeContainer.getEntry();
        if (entry != null) {
            return entry.getTree();
        }
        return null;
    }

    /**
     * Returns the current entry's tree map, or null when no entry exists yet.
     */
    public CallTreeMap getTreeRenderer() {
        NodeEntry entry = treeContainer.getEntry();
        if (entry != null) {
            return entry.getTreeMap();
        }
        return null;
    }

    protected boolean hasAverageColumn() {
        return false;
    }

    @Override
    public abstract MeasureType getMeasureType();

    public abstract void setAggregationLevel(MeasureType level);

    public abstract ViewSettings<?> createDataRequest();

    /**
     * Also used by setTreeModel to build the extra self-value children in tree map mode.
     */
    public abstract CallTreeNode createRootNode(CallTree data, ThreadTreeModel model);

    protected abstract String getHeaderLabel();

    public abstract boolean isAggregatedView();

    /**
     * return true if the standard legend functionality should be switched on
     */
    protected abstract boolean supportsLegend();

    public abstract ValueKind getSortMode();

    public abstract TreeSettingsView getTreeSettings();

    protected abstract SelectionFilter getDefaultSort();

    /**
     * Turns on the remove and restore subtree actions; when false those actions are never created
     * and their getters return null.
     */
    protected boolean usesAsyncDetails() {
        return false;
    }

    /**
     * Returns the RemoveSubTreeAction, which is null unless usesAsyncDetails is true.
     */
    public RemoveSubTreeAction getPanelFactory() {
        return removeSubTreeAction;
    }

    public RestoreSubTreesAction getRemovalFactory() {
        return restoreSubTreesAction;
    }

    public ShowThreadsAction getAgregationModel() {
        return aggregationModel;
    }

    protected void onDataChanged() {
    }

    protected String getAverageColumnTitle() {
        return Messages.get("average.column");
    }

    protected QuickSearchSupport getQuickSearch() {
        return quickSearch;
    }

    protected boolean supportsQuickSearch() {
        return true;
    }

    @Override
    protected String getHotspotColumnTitle() {
        return Messages.get("hotspot.column");
    }

    /**
     * With no comparator, sortChildren returns the model unchanged.
     */
    protected NodeComparator createNodeSorter() {
        return null;
    }

    protected boolean isRelativeSorting() {
        return false;
    }

    /**
     * Passed with isRelativeSorting to the ThreadTreeBuilder when a model is built.
     */
    protected float getSortThreshold() {
        return 0.0F;
    }

    /**
     * creates all actions of this view
     */
    @Override
    protected void initActions() {
        super.initActions();

        primaryAction = new ShowCallGraphAction(this);
        expandAction = new ExpandAction(this);
        collapseAction = new CollapseAction(this);
        copyAction = new CopyAction(this);
        exportAction = new ExportAction(this);
        // The hidden-nodes action gets the request settings from getTreeDataSettings, which
        // subclasses can override.
        hiddenNodesAction = new HiddenNodesAction(this, getTreeDataSettings());
        aggregationModel = new ShowThreadsAction(this);
        averageAction = new AddFilterMenu(this);
        if (supportsLegend()) {
            searchAction = new LegendSearchAction(this);
            sortAction = new SortAction(this);
        }
        if (usesAsyncDetails()) {
            // The restore action is created first because the remove action is constructed with
            // it.
            restoreSubTreesAction = new RestoreSubTreesAction(this);
            removeSubTreeAction = new RemoveSubTreeAction(this, restoreSubTreesAction);
        }
        detailsAction = new TreeMapDetailsAction(this);
        filterAction = new TreeMapFilterAction(this);
        viewAction = new TreeMapViewAction(this);
        settingsAction = new TreeMapSettingsAction(this);
    }

    protected RequestSettings getTreeDataSettings() {
        return getView().getRequestSettings();
    }

    /**
     * adds all actions of this view to the menu
     */
    @Override
    protected void addToolbarActions(MenuBuilder toolBar) {
        // Builds the view group in fixed order; actions gated by supportsLegend, usesAsyncDetails
        // and the other switches are added under the same conditions under which initActions
        // created them.
        if (hasLeftPanel()) {
            toolBar.addAction(primaryAction, MenuBuilder.VIEW_GROUP);
        }
        if (hasDetailsView()) {
            toolBar.addAction(aggregationModel, MenuBuilder.VIEW_GROUP);
        }
        toolBar.addAction(expandAction, MenuBuilder.VIEW_GROUP);
        toolBar.addAction(copyAction, MenuBuilder.VIEW_GROUP);
        toolBar.addAction(exportAction, MenuBuilder.VIEW_GROUP);
        toolBar.addAction(collapseAction, MenuBuilder.VIEW_GROUP);
        if (supportsTreeMapChildren()) {
            toolBar.addAction(hiddenNodesAction, MenuBuilder.VIEW_GROUP);
        }
        if (usesTreeStateCache()) {
            toolBar.addSeparator(MenuBuilder.VIEW_GROUP);
            toolBar.addAction(navigationHistory.getBackAction(), MenuBuilder.VIEW_GROUP);
            toolBar.addAction(navigationHistory.getForwardAction(), MenuBuilder.VIEW_GROUP);
        }
        toolBar.addSeparator(MenuBuilder.VIEW_GROUP);

        if (supportsLegend()) {
            toolBar.addAction(searchAction, MenuBuilder.VIEW_GROUP);
            toolBar.addAction(sortAction, MenuBuilder.VIEW_GROUP);
        }
        if (usesAsyncDetails()) {
            toolBar.addAction(removeSubTreeAction, MenuBuilder.VIEW_GROUP);
            toolBar.addAction(restoreSubTreesAction, MenuBuilder.VIEW_GROUP);
        }
        toolBar.addMenu(averageAction.getMenu(), MenuBuilder.VIEW_GROUP);
        // The closing separator goes into the next group number, so groups added by the base class
        // start after it.
        toolBar.addSeparator(Integer.valueOf(MenuBuilder.VIEW_GROUP.intValue() + 1));
        super.addToolbarActions(toolBar);
    }

    protected boolean hasDetailsView() {
        return false;
    }

    public boolean hasLeftPanel() {
        return false;
    }

    @Override
    protected void initModels() {
        // The tree container must exist before layoutComponents adds it to the panel; the node
        // sorter and quick search support are created here as well.
        super.initModels();
        treeContainer = createTreeContainer();
        nodeSorter = createNodeSorter();
        quickSearch = new QuickSearchSupport(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel uiComponent = getPanel();
        uiComponent.setLayout(new BorderLayout());
        // The container fills the view's panel; wrapPanel is a separate hook and is not used here.
        uiComponent.add(treeContainer, BorderLayout.CENTER);
    }

    protected void setTreeModel(ThreadTreeModel model) {
        // In tree map mode the model is pruned and given extra self-value nodes; in other modes it
        // merges state from the model now shown.
        if (getDisplayMode() == ViewMode.TREE_MAP) {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            Enumeration<?> enumeration = root.depthFirstEnumeration();
            Set<DefaultMutableTreeNode> removed = new HashSet<DefaultMutableTreeNode>();
            Set<CallTreeNode> escaped = new HashSet<CallTreeNode>();
            while (enumeration.hasMoreElements()) {
                // Nodes are only collected during the enumeration and removed after it, so the
                // walk never runs over a tree it is changing.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                if (node == root) {
                    continue;
                }
                if (node instanceof CallTreeNode) {
                    CallTreeNode treeNode = (CallTreeNode) node;
                    CallTree data = treeNode.getData();
                    // nodes without data, unresolved nodes and nodes without a method are removed
                    if (data == null || CallTree.isUnresolved(data) || data.getMethodId() == 0L) {
                        removed.add(node);
                    } else if (!treeNode.isLeaf() && !removed.contains(node) &&
                            treeNode.getSelfValue() > 0.05 * treeNode.getTotalValue()) {
                        escaped.add(treeNode);
                    }
                } else {
                    // Nodes that are not call tree nodes are removed, except PayloadNodes when the
                    // root is not shown.
                    if (isShowingRoot() || !(node instanceof PayloadNode)) {
                        removed.add(node);
                    }
                }
            }
            for (DefaultMutableTreeNode node : removed) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                if (parent != null) {
                    parent.remove(node);
                } else {
                    // A node without parent cannot be removed, so it is only reported on standard
                    // output and kept.
                    System.out.println("no parent for " + node);
                }
            }
            for (CallTreeNode treeNode : escaped) {
                CallTree formerData = treeNode.getData();
                CallTree escapedData = formerData.newNode(formerData.getMethodId(), formerData
                        .getLineNumber());
                // The new node copies the parent's data and then replaces its self value with the
                // parent's, and insert at index 0 makes it the first child.
                escapedData.copyFrom(formerData);
                escapedData.setSelfValue(treeNode.getSelfValue());
                CallTreeNode escapedNode = createRootNode(escapedData, model);
                escapedNode.setVisible(true);
                treeNode.insert(escapedNode, 0);
            }
        } else {
            ThreadTreeModel tree = getCurrentTreeModel();
            // Merges state from the model currently shown; a changed measure marks the result
            // entry invalid when the new model has a probe list.
            model.mergeFrom(tree);
            if (model.getProbeList() != null && tree.getMeasure() != getMeasureType()) {
                ((ResultNodeEntry) getTreeContainer().getEntry()).setDataValid(false);
            }
        }
    }

    /**
     * Null when there is no entry or the entry has no model yet.
     */
    protected List<CallTreeKey> getCurrentProbeList() {
        if (getTreeContainer().getEntry() != null) {
            ThreadTreeModel model = getCurrentTreeModel();
            if (model != null) {
                return model.getProbeList();
            }
        }
        return null;
    }

    protected ThreadTreeModel getCurrentTreeModel() {
        return getTreeContainer().getEntry().getTreeModel();
    }

    protected boolean supportsTreeMapChildren() {
        return false;
    }

    protected TreeContainer createTreeContainer() {
        return new TreeContainer(this);
    }

    @Override
    protected TreeColumns createTreeColumns() {
        return new ThreadTreeColumns(this);
    }

    protected NodePathResolver getPathResolver() {
        return treeHelper;
    }

    protected void onTreeMapCreated(ThreadTreeModel model, ThreadTreeBuilder tree) {
    }

    protected synchronized void applyDataToTree(NodeEntry entry, final CallTree data,
                                                final boolean dataPending, final List<CallTreeKey> path) {
        // The model is built on the calling thread; only installing it and restoring state are
        // moved to the Swing thread.
        ThreadTreeModel model = createRootNodeFor(data, entry);
        GuiUtils.runLaterOnEdt(() -> {
            rebuilding = true;
            // An explicit path wins over recordedData, which is then cleared so it is applied only
            // once.
            applyTreeModel(entry, model, dataPending, path != null ? path : recordedData);
            updateView();
            recordedData = null;
            rebuilding = false;
            // The latch is read into a local once, because the afterLoad task may clear the field
            // at any time.
            CountDownLatch latch = searchLatch;
            if (latch != null) {
                latch.countDown();
            }
        });
    }

    /**
     * Applies the current column settings to every entry's tree table, not just the one shown.
     */
    protected void refreshTreeRenderers() {
        for (NodeEntry entry : getTreeContainer().getEntries()) {
            EnhancedTree view = entry.getTree();
            if (view instanceof TreeTableView) {
                refreshRenderer((TreeTableView) view);
            }
        }
    }

    protected void refreshRenderer(TreeTableView renderer) {
        // With no data request there are no column settings, so the renderers are left as they
        // are.
        ViewSettings request = createDataRequest();
        if (request == null) {
            return;
        }
        ColumnSettings messageData = (ColumnSettings) request.getColumnSettings();
        renderer.setColumnSettings(messageData);
        // With hiding support the split pane's average renderer, if there is one, gets the same
        // column settings as the table.
        if (isHidingSupported()) {
            AverageCellRenderer averageRenderer = ((SplitTreePane) renderer.getContainer()).getAverageRenderer();
            if (averageRenderer != null) {
                averageRenderer.setColumnSettings(messageData);
            }
        }
    }

    private static void collectPathNodes(Object[] path, List<CallTreeKey> list) {
        for (int depth = 1; depth < path.length; depth++) {
            CallTreeNode pathNode = (CallTreeNode) path[depth];
            MethodDesc method = pathNode.getMethod();
            short lineNumber = pathNode.getLine();
            if (method == null) {
                break;
            }
            list.add(new CallTreeKey(method.getId(), lineNumber));
        }
    }

    private ThreadTreeModel createRootNodeFor(CallTree data, NodeEntry entry) {
        // currentData is updated even when data is null, in which case the model stays empty and
        // onTreeMapCreated gets a null builder.
        currentData = data;
        ThreadTreeModel model = treeContainer.createModel();
        ThreadTreeBuilder builder = null;
        if (data != null) {
            CallTree preparedData = prepareCallTree(data);
            // The current entry's hidden nodes are handed to the builder, which applies them while
            // the new model is built.
            builder = new ThreadTreeBuilder(this, model, null, true,
                    isRelativeSorting(), getSortThreshold(), entry.getHiddenNodes());
            preparedData.accept(builder);
        }
        onTreeMapCreated(model, builder);
        return model;
    }

    /**
     * apply fixes to the call tree before the tree model is built from it
     */
    protected CallTree prepareCallTree(CallTree data) {
        return data;
    }

    protected void refreshTreeView() {
        getTreeContainer().getEntry()
                .reload();
        updateView();
    }

    private void applyTreeModel(NodeEntry entry, final ThreadTreeModel tree, boolean keepState,
                                final List<CallTreeKey> path) {
        // Refreshes the value column header first, so a changed measure is shown on the rebuilt
        // tree.
        if (valueColumn != null) {
            valueColumn.setHeaderValue(getHeaderLabel());
        }

        setTreeModel(tree);
        // True when the remembered selection belongs to another entry; then only the fallback
        // selection is taken from that tree, not its selected and expanded paths.
        boolean modelUpdated = treeOfSelection != null && treeOfSelection != entry;
        EnhancedTree copiedTree = treeOfSelection != null ? treeOfSelection.getTree() : entry.getTree();
        treeOfSelection = null;
        List<TreePath> selection = null;
        List<TreePath> expanded = null;
        TreePath[] options = null;
        // A queued memento wins over the live tree as the source of paths to restore, and is used
        // only once.
        if (pendingDataSource != null) {
            selection = pendingDataSource.getSelectedPaths();
            expanded = pendingDataSource.getExpandedPaths();
            pendingDataSource = null;
        } else {
            if (!modelUpdated) {
                selection = TreeUtils.getSelectedPathList(copiedTree);
                expanded = TreeUtils.getExpandedPathList(copiedTree);
            }
            options = getSelectedPathsForView(copiedTree);
        }

        // sort the children before the tree is populated
        ThreadTreeModel sortedModel = sortChildren(tree);
        // Only the top-level order is changed by sortChildren; the model installed may be a new
        // object, so later steps use sortedModel.
        entry.setModel(sortedModel);

        final JTree jTree = entry.getTree();

        // With keepState true, which data marked pending passes in, the previous expansion and
        // selection are not restored.
        if (!keepState) {
            if (expanded != null && !expanded.isEmpty()) {
                // Paths with at most two elements, the root alone or the root plus one top-level
                // node, are left out before expanding.
                expanded.removeIf(path1 -> path1.getPathCount() <= 2);
            }
            TreeUtils.expandPaths(jTree, expanded, treeHelper, path11 -> {
                if (path11.getPathCount() > 1 && path11.getLastPathComponent() instanceof CallTreeNode) {
                    ((CallTreeNode) path11.getLastPathComponent())
                            .setExpanded(true);
                }
            });
            // Selection is restored with container updates suppressed, so it does not trigger the
            // usual reaction to selection changes.
            treeContainer.setSuppressed(true);
            TreeUtils.selectPaths(jTree, selection, treeHelper);
            treeContainer.setSuppressed(false);
            if (pendingSelection != null) {
                TreePath selectionPath =
                        TreeUtils.findPath(jTree, pendingSelection, treeHelper);
                // The search hit is kept only if it resolves to a path of the same length; a
                // shorter result means only part of it still exists, so the search is reset.
                if (selectionPath != null &&
                        pendingSelection.getPathCount() == selectionPath
                                .getPathCount()) {
                    pendingSelection = selectionPath;
                    scrollToPendingSelection();
                } else {
                    // the pending selection has not been found in the tree
                    pendingSelection = null;
                    quickSearch.reset();
                }
            } else if (path == null) {
                // The fallback selection, which avoids hidden nodes, is used only when there is no
                // search hit and no explicit key path.
                TreeUtils.selectPathsFromArray(jTree, options, treeHelper);
            }
        }
        if (selectedPath != null) {
            try {
                // A node chosen in the tree map is mapped into the new model and selected, and
                // cleared in finally so it is applied only once.
                selectedPath = treeHelper.buildPath(selectedPath, sortedModel);
                if (selectedPath != null) {
                    jTree.setSelectionPath(selectedPath);
                }
            } finally {
                selectedPath = null;
            }
        } else if (path != null) {
            selectPathsInTree(path, shouldRestoreSelection());
        }

        // The current history memento is filled from the new tree the first time it is seen; the
        // applied flag keeps later rebuilds from overwriting it.
        CallTreeDirection direction = navigationHistory.getCurrent();
        if (direction != null) {
            ThreadTreeMemento memento = direction.getMemento();
            if (!memento.isApplied()) {
                loadTreeForDataSource(memento);
                memento.setApplied(true);
            }
        }
        // The entry is notified after the model is set, held-back container updates are released
        // and the action states are recalculated.
        entry.afterModelSet();
        treeContainer.finishUpdate();
        updateActionsEnabled();
        // In tree map mode the old map selection is mapped into the new model; a selection that
        // maps to the root is cleared, and the map then shows that node or the root.
        if (getDisplayMode() == ViewMode.TREE_MAP) {
            TreeMapComponent treeMap = entry.getTreeMap();
            TreeMapNode root = treeMap.getSelectedNode();
            TreeMapNode actualRoot;
            if (root != null) {
                actualRoot = (TreeMapNode) treeHelper.buildPath(
                        new TreePath(root.getPath()), sortedModel).getLastPathComponent();
                if (actualRoot == sortedModel.getRoot()) {
                    treeMap.clearSelection();
                } else {
                    treeMap.selectNode(actualRoot);
                }
            } else {
                actualRoot = (TreeMapNode) sortedModel.getRoot();
            }
            treeMap.showNode(actualRoot);
            treeMap.repaint();
        }

        onTreeUpdated();
    }

    protected boolean shouldRestoreSelection() {
        return true;
    }

    protected void loadTreeForDataSource(ThreadTreeMemento oldSource) {
        // By default loading a memento only records the current tree state into it; subclasses can
        // add more work.
        populateDataSource(oldSource);
    }

    /**
     * stores the current state of the tree in the given memento
     */
    protected void populateDataSource(ThreadTreeMemento dataSource) {
        // Does nothing without an entry; a path stored by a call-site or execution-site link takes
        // precedence over the current selection and is used only once.
        NodeEntry entry = treeContainer.getEntry();
        if (entry != null) {
            EnhancedTree copiedTree = entry.getTree();
            List<CallTree> navPath;
            if (pendingNavigation != null) {
                navPath = getDataPathFromTreePath(pendingNavigation);
            } else {
                navPath = getSelectedDataPath();
            }
            pendingNavigation = null;
            dataSource.captureState(navPath, getSelectedTreeData(),
                    TreeUtils.getSelectedPathList(copiedTree), TreeUtils.getExpandedPathList(copiedTree));
        }
    }

    /**
     * Only a single selection below the root is adjusted; multiple selections come back unchanged,
     * and the result is null when nothing is selected.
     */
    private TreePath[] getSelectedPathsForView(JTree tree) {
        TreePath[] selection = tree.getSelectionPaths();
        if (selection != null && selection.length == 1 && selection[0].getPathCount() > 1) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selection[0].getLastPathComponent();
            if (selectedNode instanceof CallTreeNode) {
                CallTree selectedData = ((CallTreeNode) selectedNode).getData();
                List<HiddenNode> nodes = treeContainer.getEntry().getHiddenNodes();
                for (HiddenNode node : nodes) {
                    if (node.matches(selectedData)) {
                        // the selected node is hidden, select a neighbour instead
                        DefaultMutableTreeNode fallback = selectedNode.getNextSibling();
                        if (fallback == null) {
                            fallback = selectedNode.getPreviousSibling();
                        }
                        if (fallback == null && selectedNode.getParent().getParent() != null) {
                            fallback = (DefaultMutableTreeNode) selectedNode.getParent();
                        }
                        if (fallback != null) {
                            selection[0] = new TreePath(fallback.getPath());
                        }
                    }
                }
            }
        }
        return selection;
    }

    protected void expandAllTreePaths(JTree tree) {
        // Post-order visits children before their parents, and all expansion happens with
        // container updates suppressed.
        treeContainer.setSuppressed(true);
        Enumeration<?> enumeration = ((DefaultMutableTreeNode) tree.getModel()
                .getRoot()).postorderEnumeration();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
        treeContainer.setSuppressed(false);
    }

    /**
     * Only the root's direct children are sorted, after each computes its sort values; deeper
     * levels keep their order.
     */
    private ThreadTreeModel sortChildren(ThreadTreeModel model) {
        if (nodeSorter == null) {
            return model;
        }

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        ArrayList<CallTreeNode> children = new ArrayList<CallTreeNode>(root.getChildCount());
        for (int n = 0; n < root.getChildCount(); n++) {
            CallTreeNode child = (CallTreeNode) root.getChildAt(n);
            child.computeSortValues();
            children.add(child);
        }
        children.sort(nodeSorter);
        // The old root is emptied before its children move to the new model, whose configuration
        // is copied from the old one.
        root.removeAllChildren();
        ThreadTreeModel sortedModel = treeContainer.createModel();
        sortedModel.copyConfigurationFrom((BaseTreeModel) model);
        DefaultMutableTreeNode sortedRoot = (DefaultMutableTreeNode) sortedModel.getRoot();
        for (CallTreeNode child : children) {
            sortedRoot.add(child);
        }
        return sortedModel;
    }

    /**
     * Adds the path to the synthetic tree one level at a time, reusing a child with the same
     * method id and line and creating a copy of the node's data otherwise.
     */
    private void buildDataPath(CallTree root, TreePath path) {
        CallTree data = root;
        int count = path.getPathCount();
        // omit first level (root)
        for (int n = 1; n < count; n++) {
            Object node = path.getPathComponent(n);
            if (!(node instanceof CallTreeNode)) {
                // The walk stops at the first component that is not a call tree node or that has
                // no method.
                break;
            }
            CallTreeNode treeNode = (CallTreeNode) node;
            MethodDesc method = treeNode.getMethod();
            if (method == null) {
                break;
            }
            long methodId = method.getId();
            short lineNumber = treeNode.getLine();
            boolean found = false;
            Iterator keys = data.getChildren();
            while (keys.hasNext()) {
                CallTree child = (CallTree) keys.next();
                if (child.getMethodId() == methodId && child.getLineNumber() == lineNumber) {
                    found = true;
                    data = child;
                    break;
                }
            }
            if (!found) {
                CallTree newData = new CallTree(treeNode
                        .getData()
                        .getMethodId(), treeNode
                        .getData()
                        .getLineNumber());
                newData.copyFrom(treeNode.getData());
                data.addChild(newData);
                data = newData;
            }
        }
    }

    /**
     * expands the child of the given node if it is the only one
     */
    public void expandSingleChild(CallTreeNode node) {
        // Only a node with exactly one child gets that child expanded.
        if (node.getChildCount() == 1) {
            TreePath firstChild =
                    new TreePath(((DefaultMutableTreeNode) node.getFirstChild())
                            .getPath());
            treeContainer.getEntry()
                    .getTree()
                    .expandPath(firstChild);
        }
    }

    /**
     * False by default, so base views do not allow collapsing a node.
     */
    public boolean canCollapseNode(CallTreeNode node) {
        return false;
    }

    /**
     * Every node matching the key path is expanded, but only the first one is selected and
     * scrolled to; when nothing matches, a balloon tip is shown instead.
     */
    protected void selectPathsInTree(List<CallTreeKey> path, boolean asymmetric) {
        // An empty key path leaves the tree and the balloon untouched.
        if (path.isEmpty()) {
            return;
        }

        NodeEntry entry = treeContainer.getEntry();
        CallTreeNode root = (CallTreeNode) entry.getTreeModel()
                .getRoot();
        List<CallTreeNode> selection = new ArrayList<CallTreeNode>();
        collectMatchingNodes(root, path, selection, asymmetric);
        if (selection.size() > 0) {
            JTree tree = entry.getTree();
            treeContainer.setSuppressed(true);
            boolean first = true;
            for (CallTreeNode node : selection) {
                TreePath treePath = new TreePath(node.getPath());
                tree.expandPath(treePath);
                if (first) {
                    tree.scrollPathToVisible(treePath);
                    tree.setSelectionPath(treePath);
                    first = false;
                }
            }
            treeContainer.setSuppressed(false);
        } else {
            showPathNotFound();
        }
    }

    protected void showPathNotFound() {
        BalloonTip.show(getPathNotFoundMessage(), getTreeContainer().getEntry()
                .getTree());
    }

    protected String getPathNotFoundMessage() {
        return Messages.get("selected.path.not.found.label");
    }

    /**
     * Matches one key per level: for keys A, B it finds the root's children matching A, then their
     * children matching B, and collects those; the last argument is passed on to
     * findMatchingChildren unchanged.
     */
    private void collectMatchingNodes(CallTreeNode node, List<CallTreeKey> path,
                                      List<CallTreeNode> selection, boolean noSync) {
        if (path.isEmpty()) {
            return;
        }
        List<CallTreeNode> matchingChildren =
                node.findMatchingChildren(path.get(0), noSync);
        if (path.size() == 1) {
            selection.addAll(matchingChildren);
        } else {
            for (CallTreeNode child : matchingChildren) {
                collectMatchingNodes(child, path.subList(1, path.size()), selection, noSync);
            }
        }
    }

    /**
     * Uses the entry that holds the selection; returns null without an entry or without a
     * selection.
     */
    protected List<CallTree> getSelectedDataPath() {
        NodeEntry entry = getActiveTreeModel();
        if (entry != null) {
            return getDataPathFromTreePath(entry.getTree().getSelectionPath());
        }
        return null;
    }

    /**
     * Collects the data of each node below the root until the first element that is not a call
     * tree node.
     */
    protected List<CallTree> getDataPathFromTreePath(TreePath selectionPath) {
        if (selectionPath != null) {
            Object[] path = selectionPath.getPath();
            List<CallTree> navPath = new ArrayList<CallTree>();
            for (int n = 1; n < path.length; n++) {
                Object pathNode = path[n];
                if (!(pathNode instanceof CallTreeNode)) {
                    break;
                }
                navPath.add(((CallTreeNode) pathNode).getData());
            }
            return navPath;
        }
        return null;
    }

    /**
     * Does nothing unless at least one selected path ends in a call tree node; nodes that are
     * already hidden are skipped before asking.
     */
    public void hideSelectedNodes(TreePath[] paths) {
        if (!containsTreeNodes(paths)) {
            return;
        }
        List<HiddenNode> ignored = getTreeContainer().getEntry().getHiddenNodes();
        List<HiddenNode> added = new ArrayList<HiddenNode>();
        for (TreePath path : paths) {
            Object node = path.getLastPathComponent();
            HiddenNode entry = new HiddenNode((CallTreeNode) node, hidesRootsOnly());
            if (!ignored.contains(entry)) {
                added.add(entry);
            }
        }
        if (added.size() > 0) {
            // The confirmation text counts all selected paths, and the nodes are hidden only when
            // the user answers yes.
            if (Alerts.showDialog(this, Messages.get("confirm.hiding.nodes.alert",
                    Integer.valueOf(paths.length)),
                    Messages.getFormat("confirm.hiding.nodes.message",
                            "Really hide the selected {0,choice,1#node|1<nodes}?\n\nThe {0,choice,1#node|1<nodes} will only be hidden for the current view parameters.\n\nYou can show hidden nodes again by choosing \"View->Show Hidden\" from the main menu.").format(Integer.valueOf(paths.length)),
                    DialogButtons.YES, DialogButtons.NO, JOptionPane.QUESTION_MESSAGE, DoNotShowAgainKey.HIDE_NODE) == DialogButtons.YES) {
                ignored.addAll(added);
                // After hiding, onDataChanged lets the subclass reload, and the legend controls
                // are updated.
                onDataChanged();
                updateActionsEnabled();
            }
        }
    }

    private boolean containsTreeNodes(TreePath[] paths) {
        for (TreePath path : paths) {
            if (path.getLastPathComponent() instanceof CallTreeNode) {
                return true;
            }
        }
        return false;
    }

    public void editHiddenNodes() {
        // The dialog is shown with the entry's hidden nodes; on confirm, the nodes it reports as
        // removed are shown again, and cancelling changes nothing.
        if (hiddenNodesDialog == null) {
            hiddenNodesDialog = new HiddenNodesDialog(getParentWindow(), this);
        }
        NodeEntry entry = getTreeContainer().getEntry();
        hiddenNodesDialog.setHiddenNodes(entry.getHiddenNodes());
        hiddenNodesDialog.setVisible(true);
        if (hiddenNodesDialog.isCancelled()) {
            return;
        }
        entry.getHiddenNodes().removeAll(hiddenNodesDialog.getRemovedNodes());
        onDataChanged();
    }

    /**
     * Builds a filter for the current measure type.
     */
    protected HiddenNodeFilter createHiddenNodesDialog() {
        return new HiddenNodeFilter(getMeasureType());
    }

    protected boolean hidesRootsOnly() {
        return false;
    }

    /**
     * Tests if the given entry represents a node that can be hidden.
     */
    public boolean isHideableNode(DefaultMutableTreeNode node) {
        // The root is never hideable, a node needs a method, and when hidesRootsOnly is true only
        // top-level nodes qualify.
        return node.getParent() != null && node instanceof CallTreeNode &&
                ((CallTreeNode) node).hasMethod() &&
                (!hidesRootsOnly() || node.getParent()
                        .getParent() == null);
    }

    /**
     * The root and nodes that are not call tree nodes are never marked.
     */
    public boolean isMarkedNode(DefaultMutableTreeNode node) {
        if (node.getParent() != null && node instanceof CallTreeNode) {
            return ((CallTreeNode) node).isMarked();
        }
        return false;
    }

    @Override
    protected void addToolbarContents(ToolBarBuilder toolBar) {
        super.addToolbarContents(toolBar);
        if (supportsLegend()) {
            // The legend button starts hidden; updateActionsEnabled shows it once hidden nodes
            // exist.
            legendButton = sortAction.createButton(true);
            legendButton.setVisible(false);
            toolBar.addButton(legendButton, ToolBarBuilder.LEGEND_GROUP);
        }
        if (usesTreeStateCache()) {
            toolBar.addActionButton(navigationHistory.getBackAction(), ToolBarBuilder.NAVIGATION_GROUP);
            toolBar.addActionButton(navigationHistory.getForwardAction(), ToolBarBuilder.NAVIGATION_GROUP);
            toolBar.addSeparator(ToolBarBuilder.NAVIGATION_GROUP);
        }
        if (hasLeftPanel()) {
            toolBar.addActionButton(primaryAction, ToolBarBuilder.NAVIGATION_GROUP);
        }
    }

    protected boolean usesTreeStateCache() {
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

    @Override
    protected boolean allowsTreeMapView() {
        // Switching to the tree map is offered only while the view is not already in that mode.
        return super.allowsTreeMapView() && getDisplayMode() !=
                ViewMode.TREE_MAP;
    }

    public CallTreeMap createTreeView(JTree tree) {
        return new CallTreeMap(this, tree);
    }

    @Override
    protected boolean allowsTreeOptions() {
        return getDisplayMode() != ViewMode.TREE_MAP;
    }

    @Override
    protected void addParameters(List<ViewParameter> parameters) {
        super.addParameters(parameters);
        if (isTreeMapAvailable()) {
            // The view mode is reported as a parameter only when a tree map is available.
            parameters.add(new ViewParameter(
                    Messages.get("view.mode.parameter.label"),
                    "viewMode", getDisplayMode().toString()));
        }
    }

    @Override
    public boolean applyProperties(Properties properties, ExportFormat format) {
        // Base properties must apply first; the tree map options are then parsed and, only if that
        // succeeds, the view mode is selected by name.
        if (!super.applyProperties(properties, format)) {
            return false;
        }
        if (isTreeMapAvailable()) {
            return parseTreeMapOptions(properties, format, "") &&
                    getDisplayModeFromName().selectByName(
                            properties.getProperty(VIEW_MODE_KEY));
        }
        return true;
    }

    /**
     * Tree map mode caps at 20 nodes, on-screen use in a connected application returns 0, and
     * exports or offline use return 10000.
     */
    protected int getMaxNodeCount(boolean export) {
        if (getDisplayMode() == ViewMode.TREE_MAP) {
            return 20;
        }
        if (!export && !FrontendApplication.getInstance()
                .isOffline()) {
            return 0;
        }
        return 10000;
    }

    public JPanel wrapPanel(JPanel panel) {
        return panel;
    }

    @Override
    public void selectTreeMode() {
        // Remembers the tree map's current node so applyTreeModel can select it in the tree after
        // the switch.
        selectedPath = new TreePath(getTreeRenderer().getCurrentNode()
                .getPath());
        getDisplayModeFromName().select(ViewMode.TREE);
    }

    public void onNodeDataChanged(CallTreeNode parent, CallTree firstChild) {
    }

    public void repaintTree() {
        NodeEntry activeNode = getTreeContainer().getEntry();
        if (activeNode != null) {
            activeNode.getTree()
                    .refreshDisplay();
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        repaintTree();
    }

    protected ProbeType getNodeFilter(PayloadNode node) {
        return null;
    }

    public String getProbeDescription(ProbeType filterName) {
        return ProbeLabels.getDescription(filterName, false);
    }

    public String getNodeDescription() {
        return null;
    }

    /**
     * A custom filter set takes priority, then the node's probe metadata, and otherwise the label
     * is styled as plain text.
     */
    public String getStyledLabel(String label, PayloadNode node) {
        CustomFilterSet filter = getCustomFilterSet();
        if (filter != null) {
            return filter.getStyledLabel(label);
        }
        ProbeType probeType = getNodeFilter(node);
        if (probeType != null) {
            return ProbeLabels.getStyledLabel(label, (ProbeMetaData)
                    getMainWindow().getSession()
                            .getProbes()
                            .get(probeType.getId()));
        }
        return StyledLabelUtil.toStyledText(label);
    }

    protected Icon getNodeIcon(String text, PayloadNode node) {
        // Uses the probe type from getNodeFilter, which is null by default, together with the
        // session's metadata for that probe id.
        ProbeType type = getNodeFilter(node);
        if (type != null) {
            return ProbeLabels.getIcon(text,
                    type,
                    (ProbeMetaData) getMainWindow().getSession()
                            .getProbes()
                            .get(type.getId()));
        }
        return null;
    }

    public boolean hasCustomFilter() {
        return getCustomFilterSet() != null;
    }

    protected CustomFilterSet getCustomFilterSet() {
        return null;
    }

    @Override
    protected boolean allowsAverageView() {
        return getDisplayMode() != ViewMode.TREE_MAP;
    }

    public boolean isSelectableNode(CallTreeNode node) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        repaintTree();
    }

    /**
     * Views that support data versions override this; the base view rejects the call.
     */
    public void setDataVersion(long version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onUpdate(SettingsChangeEvent event) {
        super.onUpdate(event);
        // Reacts only to changes of this view's data request key; createDataRequest is checked
        // first because getDataSourceKey dereferences it.
        if (createDataRequest() != null && event.getKey().equals(getDataSourceKey())) {
            NodeEntry activeEntry = getTreeContainer().getEntry();
            if (activeEntry == null) {
                // not ready yet
                return;
            }
            refreshTreeRenderers();
            if (activeEntry.getCallTree() != null) {
                // Modified settings lead to onDataChanged so the subclass can request new data;
                // otherwise only the local tree is reloaded.
                if (isDataPending()) {
                    onDataChanged();
                } else {
                    refreshTreeView();
                }
            }
            // Container updates are released in every case once the entry exists.
            getTreeContainer().finishUpdate();
        }
    }

    protected boolean isDataPending() {
        // Data counts as pending while the settings selector reports unsaved changes.
        return getSettingsSelector().isModified();
    }

    protected String getDataSourceKey() {
        return createDataRequest().getKey();
    }

    public ValueSelector getSettingsSelector() {
        return (ValueSelector) super.getSettings();
    }

    public boolean isShowingRoot() {
        return true;
    }

    /**
     * returns the icon for a node that is provided by a custom filter set or by a probe
     *
     * @param node the node for which an icon is needed
     * @return the icon to use, or null
     */
    public Icon getNodeIconFor(Object node) {
        // Probe event nodes take their icon from the custom filter set by type name; payload nodes
        // get one through getNodeIcon when they have a description.
        if (node instanceof ProbeEventNode && getCustomFilterSet() != null) {
            CallTree data = ((ProbeEventNode) node).getData();
            if (data instanceof TypedCallTree) {
                String className = ((TypedCallTree) data).getTypeName();
                if (className != null) {
                    return getCustomFilterSet().getIcon(className);
                }
            }
        } else if (node instanceof PayloadNode) {
            PayloadNode payloadNode = (PayloadNode) node;
            String name = payloadNode.getPayload().getDescription();
            if (name != null) {
                return getNodeIcon(name, payloadNode);
            }
        }
        return null;
    }

    public Icon getNodeAccessory(CallTreeNode node) {
        return null;
    }

    protected SubTreeFilter getFilterMeasure() {
        // Returns the remove-subtree action's filter, or null when the view has no tree settings
        // or no such action.
        TreeSettingsView settingsView = getTreeSettings();
        if (settingsView != null) {
            RemoveSubTreeAction currentFilter = settingsView.getPanelFactory();
            if (currentFilter != null) {
                return currentFilter.getFilter();
            }
        }
        return null;
    }

    @Override
    public boolean acceptsDataRequest(Request.Type requestType) {
        return false;
    }

    protected NodeDetails getNodeDetails(DefaultMutableTreeNode entry) {
        // Details are offered only while connected and only for call tree nodes with a method.
        if (getMainWindow()
                .getSession()
                .isConnected() && isDetailNode(entry)) {
            return getNodeDetailsView((CallTreeNode) entry);
        }
        return null;
    }

    private boolean isDetailNode(DefaultMutableTreeNode node) {
        return node instanceof CallTreeNode && ((CallTreeNode) node).hasMethod();
    }

    protected NodeDetailsView getNodeDetailsView(CallTreeNode node) {
        return null;
    }

    public void onNodeSet(DefaultMutableTreeNode node, Set<Object> nodes) {
    }

    /**
     * Aggregated views weigh nodes as 0; others return -1.
     */
    public float getNodeWeight(CallTreeNode node) {
        if (isAggregatedView()) {
            return 0.0F;
        }
        return -1.0F;
    }

    public String getEmptyMessage(boolean fromCalleeTree) {
        // Callee-tree nodes without data get a JFR-specific or agent-specific text; other empty
        // nodes use the node's default label.
        return fromCalleeTree ? (getView().isJfrSnapshot() ?
                "unrecorded call stack" : "direct calls to methods of unprofiled classes") : CallTreeNode.EMPTY_LABEL;
    }

    /**
     * Only a class selection at the CLASSES level filters class names; any other setting shows
     * every class.
     */
    public boolean isClassVisible(String className) {
        AggregationSelection level = getCurrentSettings();
        if (level instanceof AggregationSelection.ClassSelection && level.getAggregationLevel() == AggregationLevel.CLASSES) {
            return ((AggregationSelection.ClassSelection) level)
                    .acceptsClass(className);
        }
        return true;
    }

    private AggregationSelection<?> getCurrentSettings() {
        // With separate settings the tree settings view supplies the selection, or null when it
        // does not exist.
        if (usesSeparateSettings()) {
            TreeSettingsView settingsView = getTreeSettings();
            if (settingsView != null) {
                return settingsView.getAggregationLevelSelection();
            }
            return null;
        }
        return getAggregationLevelSelection();
    }

    protected boolean usesSeparateSettings() {
        return false;
    }

    public boolean isNotAggregated() {
        return !isAggregated();
    }

    public void resetTreeCache() {
        getTreeSettings().getPanelFactory().clearRemoved();
    }

    /**
     * A filter counts as set only when its pattern is neither null nor empty.
     */
    public boolean hasFilter() {
        String filterPattern = getAggregationLevelSelection().getFilterPattern();
        return filterPattern != null && !filterPattern.isEmpty();
    }

    protected void addExtraActions(List<ActionFactory> list) {
        // Order of this list is the order of the extra actions the view offers.
        list.add(new SessionActionFactory(getMainWindow()));
        list.add(new ShowSourceActionFactory());
        list.add(new ShowBytecodeActionFactory());
        list.add(new CallTracerActionFactory());
        list.add(new MethodStatisticsActionFactory());
    }

    /**
     * Counts the current entry's hidden nodes, or 0 without an entry.
     */
    protected int getRootChildCount() {
        NodeEntry entry = getTreeContainer().getEntry();
        if (entry != null) {
            return entry.getHiddenNodes()
                    .size();
        }
        return 0;
    }

    protected List<HiddenNode> getChildNodes() {
        NodeEntry entry = getTreeContainer().getEntry();
        if (entry != null) {
            return entry.getHiddenNodes();
        }
        return Collections.emptyList();
    }

    /**
     * Runs the same sequence as the load-time expansion, expanding every path in a queued Swing
     * task between the two update steps.
     */
    protected void refreshAfterExpand() {
        GuiUtils.runUnchecked(() -> {
            prepareTreeUpdate();
            GuiUtils.runLaterOnEdt(() -> {
                expandAllTreePaths(getTreeContainer().getEntry().getTree());
            });
            prepareTreeUpdate();
        });
    }

    public boolean isExpandingAllowed() {
        return false;
    }

    @Override
    public boolean isTreeAllowed() {
        return false;
    }

    public boolean isFilterable() {
        return false;
    }

    /**
     * computes the maximum value of the top-level nodes and the corresponding average
     */
    protected void updateRootMetrics(ThreadTreeModel rootModel) {
        // Takes the top-level node with the largest value and its average value per count; values
        // 500 with count 4 and 800 with count 16 give a maximum of 800 and an average of 50.
        long maxValue = 0L;
        long meanValue = 0L;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) rootModel.getRoot();
        for (int n = 0; n < root.getChildCount(); n++) {
            CallTree rootData =
                    ((CallTreeNode) root.getChildAt(n)).getData();
            long currentValue = rootData.getValue();
            if (currentValue > maxValue) {
                maxValue = currentValue;
                int totalUsages = rootData.getCount();
                // A count of 0 makes the average equal the value, and on equal values the first
                // node keeps its average.
                if (totalUsages > 0) {
                    meanValue = maxValue / totalUsages;
                } else {
                    meanValue = maxValue;
                }
            }
        }
        rootModel.setMaxValue(maxValue);
        rootModel.setMaxAverage(meanValue);
    }

    protected void updateRootTotals(ThreadTreeModel rootModel,
                                    ThreadTreeBuilder builder) {
        // Sums the top-level counts and subtracts the builder's removed count, and the largest
        // count becomes the maximum: counts 3 and 7 with 2 removed give a total of 8 and a maximum
        // of 7.
        long maxTotal = 0L;
        long rootCount = 0L;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) rootModel.getRoot();
        for (int n = 0; n < root.getChildCount(); n++) {
            CallTree rootData =
                    ((CallTreeNode) root.getChildAt(n)).getData();
            maxTotal = Math.max(maxTotal, rootData.getCount());
            rootCount += (long) rootData.getCount();
        }
        rootModel.setTotal(rootCount - builder.getRemovedCount());
        rootModel.setMaxValue(maxTotal);
    }

    public boolean isSelectionEnabled() {
        return false;
    }

    public boolean isMultiSelect() {
        return false;
    }

    public boolean hasDetailProvider() {
        return getCustomFilterSet() != null;
    }

    public void setAvailableData(List<CallTreeKey> keys) {
        throw new UnsupportedOperationException();
    }

    public String getTruncatedLegend() {
        // JFR snapshots get a text about JFR's stack depth limit, other data one about the agent's
        // sampling depth.
        if (getView().isJfrSnapshot()) {
            return Messages.get("legend.truncated.traces.jfr",
                    "JFR limits the maximum stack depth and will truncate traces if its internal buffers are exhausted. All call stacks below this node have an undetermined number of frames missing at the top <p>By passing <tt>-XX:FlightRecorderOptions=stackdepth=&lt;nnnn&gt;</tt> to the JVM you can increase the corresponding buffer sizes.</p>");
        }
        return Messages.get("legend.truncated.traces",
                "The maximum stack depth for sampling is limited. All call stacks below this node have an undetermined number of frames missing at the top <p>By passing the <tt>samplingstack=nnnn</tt> to the <tt>-agentpath</tt> VM parameter you can increase the maximum stack depth.</p>");
    }

    @Override
    public boolean supportsSidePanel() {
        return true;
    }

    @Override
    public CommandType getCommandType() {
        return null;
    }

    @Override
    protected TreeRenderSettings getTreeRenderSettings() {
        return getRenderSettings();
    }

    @Override
    public TreeMapComponent getTreeView() {
        return getTreeRenderer();
    }

    @Override
    public SettingsSelector getSettings() {
        return getSettingsSelector();
    }

    @Override
    public BaseViewContext getViewContext() {
        return getView();
    }

    @Override
    public MainWindow getMainWindowRef() {
        return super.getMainWindow();
    }

    /**
     * Runs the quick search in the background, fetching missing subtrees on the way.
     */
    private class QuickSearchThread extends Thread {

        /**
         * Written under this thread's monitor by setSearchRequest and read by run after the wait
         * returns.
         */
        private QuickSearchMode searchMode;

        private boolean started = false;

        /**
         * A daemon thread does not keep the JVM alive, so this endless loop never blocks
         * application exit.
         */
        public QuickSearchThread() {
            setDaemon(true);
            setName("Quicksearch daemon thread for " + CallTreeView.this.getName());
        }

        /**
         * sets a new search request
         */
        public synchronized void setSearchRequest(QuickSearchMode mode) {
            // Wakes the thread sleeping in run; the awaitStart handshake makes sure it is already
            // waiting.
            this.searchMode = mode;
            notify();
        }

        /**
         * applies the fetched subtree and resumes the waiting search
         */
        public synchronized void setFoundData(SubTreeResponse data) {
            // Clears the awaited id so later responses take the normal path, applies the subtree
            // and wakes expandForSearch.
            pendingProbeId = -1;
            treeContainer.getEntry()
                    .applyData(data);
            notify();
        }

        /**
         * Returns at once if run has already started; otherwise waits for the notify from run.
         */
        public synchronized void awaitStart() {
            if (!started) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                // On the first pass the thread marks itself started and notifies awaitStart, then
                // waits, still holding the lock, so no notify can arrive before it listens.
                synchronized (this) {
                    if (!started) {
                        started = true;
                        notify();
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the loop and ends the thread.
                        return;
                    }
                }
                // Each notify triggers one search; exceptions are printed and the thread goes back
                // to waiting, and searching is cleared in every case.
                searching = true;
                try {
                    boolean found = searchTree(searchMode);
                    quickSearch.searchFinished(found);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    searching = false;
                }
            }
        }

        /**
         * Starts at the stored hit, else at the tree's selection, else at the root; next and
         * previous step one node first, so the current match is not found again.
         */
        private boolean searchTree(QuickSearchMode op) {
            NodeEntry entry = treeContainer.getEntry();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) entry.getTreeModel()
                    .getRoot();
            TreePath selection = entry.getTree().getSelectionPath();
            if (pendingSelection == null && selection != null) {
                pendingSelection = selection;
            }
            DefaultMutableTreeNode start;
            if (pendingSelection == null) {
                start = root;
            } else {
                start = (DefaultMutableTreeNode) pendingSelection.getLastPathComponent();
            }
            if (op == QuickSearchMode.QUICKSEARCH_NEXT) {
                start = start.getNextNode();
            } else if (op == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                start = start.getPreviousNode();
            }
            // A normal search that started at a selection wraps once to the root, and next or
            // previous always report true even when nothing matched.
            return searchFromNode(start, searchRequest, entry, op) ||
                    op == QuickSearchMode.QUICKSEARCH_NORMAL &&
                            pendingSelection != null && searchFromNode(root, searchRequest, entry, op) ||
                    op != QuickSearchMode.QUICKSEARCH_NORMAL;
        }

        /**
         * search the currently loaded tree data and return true if a match has been found
         */
        private boolean searchFromNode(DefaultMutableTreeNode start, SearchPattern search, NodeEntry entry,
                                       QuickSearchMode op) {
            // Walks the loaded tree one node at a time until a match, the end of the tree or a
            // cancel; items that stand for unloaded children trigger a fetch of their parent's
            // children first.
            TreePath old = pendingSelection;
            DefaultMutableTreeNode node = start;
            while (node != null && !searchCancelled) {
                if (node instanceof ThreadTreeItem) {
                    ThreadTreeItem item = (ThreadTreeItem) node;
                    if (item.isExpandable()) {
                        DefaultMutableTreeNode next;
                        if (op == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                            next = node.getNextNode();
                        } else {
                            next = node.getPreviousNode();
                        }
                        // When a fetch was sent and answered, the walk continues from the
                        // neighbour recorded before the fetch, and a missing neighbour ends the
                        // search without a match.
                        if (expandForSearch(entry, (CallTreeNode) node.getParent())) {
                            if (next == null) {
                                System.err.println("null node");
                                return false;
                            }
                            node = next;
                        }
                    } else if (PatternMatcher.matches(item.getText(), null, search)) {
                        // The hit is stored before the Swing task is queued, so the task
                        // highlights and scrolls to this node.
                        pendingSelection = new TreePath(node.getPath());
                        scrollToSearchResult(entry, old);
                        return true;
                    }
                }
                if (op == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                    node = node.getPreviousNode();
                } else {
                    node = node.getNextNode();
                }
            }
            return false;
        }

        /**
         * Sends the request while holding the view's lock, which profilingDataAvailable also
         * takes, so a response cannot be routed before pendingProbeId holds its id.
         */
        private synchronized boolean expandForSearch(NodeEntry entry, CallTreeNode parent) {
            synchronized (CallTreeView.this) {
                pendingProbeId = entry.loadNodeChildren(parent, 10, 0, false);
            }
            // A non-positive id means no request was sent, such as -1 for a node without a record;
            // otherwise the thread waits on its own monitor, which it holds from method entry,
            // until setFoundData notifies it.
            if (pendingProbeId > 0) {
                // woken up by setFoundData once the children have arrived
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
                return true;
            }
            return false;
        }

        private void scrollToSearchResult(final NodeEntry entry, final TreePath old) {
            // Runs on the Swing thread: highlights the new hit, repaints the previous hit so its
            // highlight goes, then scrolls to the new one.
            SwingUtilities.invokeLater(
                    () -> {
                        ((CallTreeCellRenderer2) entry
                                .getTree().getCellRenderer()).setSearchHighlight(
                                quickSearch.getPattern(),
                                pendingSelection);
                        if (old != null) {
                            entry.getTreeModel()
                                    .nodeChanged(
                                            (TreeNode) old.getLastPathComponent());
                        }
                        scrollToPendingSelection();
                    });
        }
    }

    public class NodeComparator
            implements Comparator {

        /**
         * Maps the sort column index to a metric: without hiding support column 1 is the count;
         * with hiding support column 1 is the value and the count is column 2, or 3 when an
         * average column is at 2.
         */
        public int compareNodes(CallTreeNode n1, CallTreeNode n2) {
            int result = 0;
            int selfMetric;
            int totalMetric;
            if (isHidingSupported()) {
                if (hasAverageColumn()) {
                    selfMetric = 2;
                    totalMetric = 3;
                } else {
                    selfMetric = -1;
                    totalMetric = 2;
                }
            } else {
                selfMetric = -1;
                totalMetric = 1;
            }
            int mode = getSortColumn();
            // Counts and values compare n2 against n1, so larger numbers come first: counts 9 and
            // 5 put the node with 9 first.
            if (mode == totalMetric) {
                int totalCount1 = n1.getData().getCount();
                result = Integer.compare(n2.getData().getCount(), totalCount1);
            } else if (mode == 1) {
                long totalValue1 = n1.getData().getValue();
                result = Long.compare(n2.getData().getValue(), totalValue1);
            } else if (mode == selfMetric) {
                int totalCount1 = n1.getData().getCount();
                int totalCount2 = n2.getData().getCount();
                long totalValue1 = n1.getData().getValue();
                long totalValue2 = n2.getData().getValue();
                // Averages are value divided by count, with the value itself when the count is 0:
                // a value of 900 with count 3 gives 300.
                long n1Average = totalCount1 == 0 ? totalValue1 : totalValue1 / totalCount1;
                result = Long.compare(totalCount2 == 0 ? totalValue2 : totalValue2 / totalCount2, n1Average);
            }
            // Equal metrics fall back to ascending display names, and isSortReversed then flips
            // the whole result.
            if (result == 0) {
                result = n1.getDisplayName()
                        .compareTo(n2.getDisplayName());
            }
            return result * (isSortReversed() ? -1 : 1);
        }

        @Override
        public boolean equals(Object other) {
            return other == this;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNodes((CallTreeNode) o1, (CallTreeNode) o2);
        }
    }

}
