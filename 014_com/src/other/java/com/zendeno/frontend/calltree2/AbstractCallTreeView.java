/*
 * Provides the base for call-tree views inside a CPU view: root CallTreeNodes from the session
 * model become Swing tree models, and expansion, selection, hidden-node filters and tree-map zoom
 * are carried over each time the model is rebuilt. A new root goes from setRootNode or
 * selectRootNode through applyRootNode to updateTree, which builds the model on the calling thread
 * and applies it later through applyModel. Subtree results arrive in profilingDataAvailable and go
 * either to the current holder or to the quick-search daemon thread, depending on whether their
 * request id equals searchRow. Quick search walks tree nodes on that background thread, requests
 * children of filtered nodes and blocks until they arrive, then posts the match to the event
 * thread. Most methods dereference treeManager and quickSearch, which are assigned only in
 * initComponents, and subclasses supply aggregation level, scale, node creation and feature
 * switches such as hidden nodes, root selection and history.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TreeSupport;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.actions.MenuBuilder;
import com.welneria.framework.gui.actions.ToolBarBuilder;
import com.welneria.framework.gui.docking.DockableView;
import com.welneria.framework.gui.hyperlink.Link;
import com.welneria.framework.gui.hyperlink.LinkEvent;
import com.welneria.framework.gui.hyperlink.LinkListener;
import com.welneria.framework.gui.popup.PopupMessage;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.QuickSearchMatcher;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.QuickSearchable;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.tree.TreeComponent;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.cli.CliOption;
import com.zendeno.settings.ProbeType;
import com.zendeno.common.Setting;
import com.zendeno.common.export.ConfirmationKey;
import com.zendeno.export.ExportFormat;
import com.zendeno.common.scale.ValueScale;
import com.zendeno.common.scale.intervals.Interval;
import com.zendeno.core.comm.data.CallStackResult;
import com.zendeno.core.comm.data.CallTreeInfoResult;
import com.zendeno.core.comm.data.CallTreeResult;
import com.zendeno.core.comm.data.CallTreeStatusResult;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.comm.events.ProfilingDataEvent;
import com.zendeno.frontend.views2.ProfilingDataListener;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.core.comm.requests.CallStackRequest;
import com.zendeno.core.comm.requests.RootSpec;
import com.zendeno.core.comm.requests.SubtreeRequest;
import com.zendeno.core.comm.requests.ThreadSettings;
import com.zendeno.core.comm.requests.ThreadStatus;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodSignature;
import com.zendeno.core.model.PathElement;
import com.zendeno.core.model.StackEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionModel;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.display.base.BaseView;
import com.zendeno.frontend.display.base.CallSiteLink;
import com.zendeno.frontend.display.base.DetailsProvider;
import com.zendeno.frontend.display.base.ExecutionSiteLink;
import com.zendeno.frontend.display.base.ExportProperty;
import com.zendeno.frontend.display.base.FilterPanel;
import com.zendeno.frontend.display.base.NodeLink;
import com.zendeno.frontend.display.base.RecordingLink;
import com.zendeno.frontend.display.base.ViewModel;
import com.zendeno.frontend.display.base.columns.ColumnType;
import com.zendeno.frontend.display.base.probe.ProbeLink;
import com.zendeno.frontend.display.base.probe.ProbeLinkNode;
import com.zendeno.frontend.display.base.table.ExpansionModel;
import com.zendeno.frontend.display.base.table.RowBuilder;
import com.zendeno.frontend.display.base.table.TreeTable;
import com.zendeno.frontend.display.base.table.TreeTableModel;
import com.zendeno.frontend.display.base.table.TreeTableView;
import com.zendeno.frontend.view.action.ViewAction;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.display.base.treemap.TreeMapView;
import com.zendeno.frontend.display.base.treemap.ViewMode;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapBorderAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapColorAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapLabelAction;
import com.zendeno.frontend.display.base.treemap.actions.TreeMapLevelAction;
import com.zendeno.frontend.settings.views.CallTreeSettings;
import com.zendeno.frontend.settings.views.ViewSettings;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.ExportSupport;
import com.zendeno.frontend.views.NodeActionSupport;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.views.common.ProbeRenderUtil;
import com.zendeno.frontend.views.common.analysis.AnalysisOptions;
import com.zendeno.frontend.views.common.analysis.items.AnalysisItem;
import com.zendeno.frontend.views.common.analysis.items.NodeAnalysis;
import com.zendeno.frontend.views.common.analysis.items.PathAnalysis;
import com.zendeno.frontend.views.common.analysis.items.TreeAnalysis;
import com.zendeno.frontend.views.common.calltree.actions.CallTreeFilterAction;
import com.zendeno.frontend.views.common.calltree.actions.CollapseAllAction;
import com.zendeno.frontend.views.common.calltree.actions.ExpandAllAction;
import com.zendeno.frontend.views.common.calltree.actions.ExpandBacktracesAction;
import com.zendeno.frontend.views.common.calltree.actions.RootResetAction;
import com.zendeno.frontend.views.common.calltree.actions.RootSelectAction;
import com.zendeno.frontend.views.common.calltree.actions.SelectionAction;
import com.zendeno.frontend.views.common.calltree.actions.ShowHiddenAction;
import com.zendeno.frontend.views.common.calltree.actions.ToggleFilterAction;
import com.zendeno.frontend.tree.action.TreeBoundAction;
import com.zendeno.frontend.views.common.calltree.hidden.HiddenNodeFilter;
import com.zendeno.frontend.views.common.calltree.hidden.HiddenNodeHelper;
import com.zendeno.frontend.views.common.calltree.hidden.HiddenNodesDialog;
import com.zendeno.frontend.views.common.filters.menu.FilterMenuProvider;
import com.zendeno.frontend.views.common.renderers.ValueColumnRenderer;
import com.zendeno.frontend.j.icons.ProbePanel;
import com.zendeno.frontend.views.probes.ProbeViewContainer;
import com.zendeno.frontend.probecalltree.ProbeCallTreeView;
import com.zendeno.frontend.views.probes.ids.CallTreeViewId;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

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
 * Registers itself in the constructor as a data listener for three result types, but
 * profilingDataAvailable acts only on CallTreeResult; the remaining interfaces route hyperlinks,
 * quick-search callbacks and export hooks into the methods below.
 */
public abstract class AbstractCallTreeView extends TreeTableView<SessionFrame>
        implements QuickSearchListener, LinkListener, ProfilingDataListener, ExportSupport, NodeActionSupport {
    /**
     * Owns the tree holders; getCurrentHolder() may return null, which several methods check
     * before use; assigned by createTreeHolder() in initComponents.
     */
    private ActionSupport treeManager;
    /**
     * Maps a TreePath from a previous model to the equivalent path in a newly built model; used in
     * applyModel when restoring expansion, selection, the quick-search match and tree-map focus.
     */
    private TreePathBuilder pathBuilder = new TreePathBuilder(this);
    /**
     * True only while applyModel runs from refreshTree or from the event-thread task scheduled by
     * updateTree; exposed through isRefreshing().
     */
    private boolean refreshing = false;
    private ShowHiddenAction showHiddenAction;
    private ExpandAllAction expandAllAction;
    private CollapseAllAction collapseAllAction;
    private ExpandBacktracesAction expandBacktracesAction;
    private CallTreeFilterAction callTreeFilterAction;
    private SelectionAction selectionAction;
    private TreeMapLevelAction treeMapLevelAction;
    private TreeMapColorAction treeMapColorAction;
    private TreeMapLabelAction treeMapLabelAction;
    private TreeMapBorderAction treeMapBorderAction;
    /**
     * Null unless createSortComparator() is overridden, in which case sortRootChildren reorders
     * the top-level nodes of each new model.
     */
    private NodeComparator sortComparator;
    private QuickSearchHandler quickSearch;
    /**
     * Current quick-search match, written by the search thread and the event thread; null when
     * there is no match, and cleared by searchCancelled or when applyModel cannot map it into a
     * new model.
     */
    private TreePath selectedPath;
    /**
     * Set while a search round is in progress so search() only updates the criteria instead of
     * queuing a second round; cleared in the search thread's finally block.
     */
    private boolean searchRunning = false;
    /**
     * Set by searchCancelled and checked on each step of searchFrom, so a running walk stops at
     * the next node.
     */
    private boolean searchAborted = false;
    private SearchCriteria searchCriteria;
    private QuickSearchThread quickSearchThread;
    /**
     * Request id of the subtree request the search thread is blocked on; profilingDataAvailable
     * routes the result with this id to the search thread; set to -1 by clearData and
     * dataReceived.
     */
    private int searchRow;
    private ProgressDialog progressDialog;
    private FilterMenuProvider addFilterMenu;
    private ViewAction treeBoundAction;
    private ToggleFilterAction toggleFilterAction;
    private HiddenNodesDialog hiddenNodesDialog;
    private RootResetAction rootResetAction;
    private RootSelectAction rootSelectAction;
    private JButton filterButton;
    private TableColumn dataColumn;
    /**
     * Tree path to select after the next model is applied; set by showInTree, rebuilt against the
     * new model and cleared in applyModel, and merged into createSelectedTree while set.
     */
    private TreePath pendingPath;
    /**
     * Holder whose tree supplies the selection and expansion state for the next applyModel;
     * applyModel clears it after reading it, and clearData and doRestoreTreeData also reset it.
     */
    private StatsAction focusedView;
    /**
     * Path list that updateTree selects when no explicit path is passed; cleared after that use.
     */
    private List<PathElement> pendingPathList;
    /**
     * Set by setPendingSelection and passed as the restoreSelection flag by setRootNode;
     * applyRootNode resets it on every call.
     */
    private boolean pendingSelection;
    /**
     * Saved tree data whose selected and expanded paths replace the live ones in the next
     * applyModel, which then sets it to null; while set, getCurrentRootNode returns its root.
     */
    private CallTreeData pendingData;
    /**
     * One-shot path recorded by showCallSite and jumpToSite; storeSelectionInto uses it instead of
     * the live selection and then clears it.
     */
    private TreePath pendingSelectionPath;
    private TreeSelectionState selectionState;
    private CallTreeData treeData;
    /**
     * True only while runRestoring runs its task; read through isRestoring().
     */
    private boolean runningRunnable;
    private WindowSelectDialog windowSelectDialog;
    private CallTreeNode callNodeData;
    /**
     * Non-null only while exportStarting waits for the whole tree; counted down when an applied
     * update finishes or when the holder has no pending subtree requests.
     */
    private CountDownLatch refreshLatch;
    /**
     * Command-line export option; its value is read under EXPAND_BACKTRACES_KEY in
     * expandForExport, and a missing value counts as false.
     */
    protected static final CliOption EXPAND_BACKTRACES_OPTION = new CliOption("expandbacktraces", "true|false",
            "Expand backtraces in HTML or XML format. The default value is \"false\".");
    protected static final String EXPAND_BACKTRACES_KEY = "expandbacktraces";
    /**
     * Lists every ViewMode value as an allowed value; added to the export options only when the
     * view has view modes.
     */
    private static final CliOption VIEW_MODE_OPTION = new CliOption("viewmode", joinValues(ViewMode.values()),
            "Selects the view mode for the export. The default value is \"tree\".");
    private static final String VIEW_MODE_KEY = "viewmode";
    /**
     * Passed with each node's text to QuickSearchMatcher.matches in searchFrom.
     */
    private static final char[] SEARCH_STOP_CHARS = {'('};

    /**
     * Returns the root last passed to buildModel, which is null when an empty tree was built.
     */
    public CallTreeNode getCallNodeData() {
        return this.callNodeData;
    }

    public SessionView getSessionView() {
        return ((SessionFrame)this.getFrame()).getSessionView();
    }

    public ViewAction getShowHiddenAction() {
        return this.showHiddenAction;
    }

    public ExpandAllAction getExpandAllAction() {
        return this.expandAllAction;
    }

    public CollapseAllAction getCollapseAllAction() {
        return this.collapseAllAction;
    }

    public ExpandBacktracesAction getExpandBacktracesAction() {
        return this.expandBacktracesAction;
    }

    public CallTreeFilterAction getCallTreeFilterAction() {
        return this.callTreeFilterAction;
    }

    public SelectionAction getSelectionAction() {
        return this.selectionAction;
    }

    public FilterMenuProvider getAddFilterMenu() {
        return this.addFilterMenu;
    }

    public ViewAction getTreeBoundAction() {
        return this.treeBoundAction;
    }

    public ToggleFilterAction getToggleFilterAction() {
        return this.toggleFilterAction;
    }

    @Override
    public TreeMapLevelAction getTreeMapLevelAction() {
        return this.treeMapLevelAction;
    }

    @Override
    public TreeMapColorAction getTreeMapColorAction() {
        return this.treeMapColorAction;
    }

    @Override
    public TreeMapLabelAction getTreeMapLabelAction() {
        return this.treeMapLabelAction;
    }

    @Override
    public TreeMapBorderAction getTreeMapBorderAction() {
        return this.treeMapBorderAction;
    }

    public void updateState() {
    }

    /**
     * Hides the quick-search popup, then dispatches on the link type; the event's user object is
     * expected to be the TreePath of the clicked node. Call-site and execution-site links need an
     * online session and show a message otherwise, and RecordingLink starts recording on the
     * session model.
     */
    @Override
    public void hyperlinkInvoked(LinkEvent e) {
        getQuickSearch().hide();
        boolean onlineMode = ((SessionFrame) getFrame()).getModel().isOnline();
        Link linkVal = e.getLink();
        TreePath treePath = (TreePath) e.getUserObject();
        if (linkVal instanceof CallSiteLink) {
            if (onlineMode) {
                this.showCallSite((CallSiteLink) linkVal, treePath);
            }
            else {
                FrontendUtil.showMessage(this, "Call site unavailable", "Call sites can only be shown while attached to the profiled JVM.", 2);
            }
        }
        else if (linkVal instanceof ExecutionSiteLink) {
            if (onlineMode) {
                this.showExecutionSite((ExecutionSiteLink)linkVal, treePath);
            }
            else {
                FrontendUtil.showMessage(this, "Execution site unavailable", "Execution sites can only be shown while attached to the profiled JVM.", 2);
            }
        }
        else if (linkVal instanceof NodeLink) {
            this.handleLink(e);
        }
        else if (linkVal instanceof ProbeLink) {
            this.showInProbeCallTree(e, (ProbeLink) linkVal);
        }
        else if (linkVal instanceof RecordingLink) {
            ((SessionFrame)this.getFrame()).getModel().startRecording();
        }
    }

    /**
     * Stops at the first probe view that has a panel for the link's call-site id: that panel is
     * activated, and its probe call tree is asked to show the path of the link node's parent with
     * this view's sort, aggregation, thread status, filter, thread selection, root path and
     * analysis options.
     */
    private void showInProbeCallTree(LinkEvent e, ProbeLink probeLink) {
        int callSiteId = probeLink.getCallSiteId();
        Set<ProbeView> probeViews = ((SessionFrame)this.getFrame()).getSessionView().getViews(ProbeView.class);
        for (ProbeView probeView : probeViews) {
            ProbePanel probePanel = probeView.getProbePanel(callSiteId);
            if (probePanel == null) continue;
            ProbeViewContainer dockingView = probePanel.getOwner().getContainer();
            ProbeCallTreeView probeView2 = (ProbeCallTreeView)dockingView.getView(CallTreeViewId.class);
            // The probe call tree is marked as updating while its panel is activated; if it did
            // not exist before activation, it is looked up again afterwards.
            if (probeView2 != null) {
                probeView2.setUpdating(true);
            }
            try {
                ((SessionFrame)this.getFrame()).getSessionView().getViewManager().activate((DockableView)probePanel);
            }
            finally {
                if (probeView2 != null) {
                    probeView2.setUpdating(false);
                } else {
                    probeView2 = (ProbeCallTreeView)dockingView.getView(CallTreeViewId.class);
                }
            }
            if (probeView2 != null) {
                // The clicked node is a ProbeLinkNode whose parent is a StackNode, and the path
                // sent to the probe view is built from that parent.
                List<PathElement> thePath = AbstractCallTreeView.toPathElements((StackNode)((ProbeLinkNode)((TreePath)e.getUserObject()).getLastPathComponent()).getParent());
                FilterPanel filter = this.getFilterPanel();
                probeView2.showPath(thePath, this.getSortSpec(), this.getAggregationLevel(), this.getThreadStatus(), filter.getFilterText(), filter.getFilterOptions(), this.selectionAction.getSelectedThreads(), this.getRootPath(), this.getAnalysisOptions());
                dockingView.showView(CallTreeViewId.class);
            }
            break;
        }
    }

    /**
     * Null by default; the value is only passed on to the probe call tree in showInProbeCallTree.
     */
    protected AnalysisOptions getAnalysisOptions() {
        return null;
    }

    protected ThreadStatus getThreadStatus() {
        return ThreadStatus.ALL;
    }

    /**
     * The base version only records the path so that the next storeSelectionInto uses it instead
     * of the live selection.
     */
    protected void showCallSite(CallSiteLink link, TreePath treePath) {
        this.pendingSelectionPath = treePath;
    }

    /**
     * Looks up stack entries for the site in this session first, with a zero time offset. If there
     * are none, every open frame is queried with this session's time offset, frames with entries
     * are collected, and the user picks one when there are several; with no match a message is
     * shown, and a cancelled choice returns without jumping. selectedFrame stays null when the
     * site was found locally.
     */
    protected void showExecutionSite(ExecutionSiteLink site, TreePath treePath) {
        List<StackEntry> entries = this.findSiteEntries(site, ((SessionFrame)this.getFrame()).getModel(), 0L);
        SessionFrame selectedFrame = null;
        if (entries.size() == 0) {
            ArrayList<SessionFrame> matchingFrames = Lists.newArrayList();
            long delta = ((SessionFrame)this.getFrame()).getModel().getTimeOffset();
            Map<SessionFrame, List<StackEntry>> frameEntryMap = Maps.newHashMap();
            for (SessionFrame frame : FrontendApplication.getInstance().getFrames()) {
                List<StackEntry> frameEntries = this.findSiteEntries(site, frame.getModel(), delta);
                frameEntryMap.put(frame, frameEntries);
                if (frameEntries.size() <= 0) continue;
                matchingFrames.add(frame);
            }
            if (matchingFrames.size() <= 0) {
                FrontendUtil.showMessage(this, "Execution site not available", "If the execution site is in a remote VM, open a snapshot of that VM or profile the remote VM.\n\nIf the execution site has been recorded, ZendeNo will be able to jump to the execution site\nin that window", 2);
                return;
            }
            selectedFrame = this.chooseWindow(matchingFrames);
            if (selectedFrame == null) {
                return;
            }
            entries = frameEntryMap.get(selectedFrame);
        }
        this.jumpToSite(entries, treePath, selectedFrame);
    }

    /**
     * Builds the request from the aggregation level, site id, time offset and the thread ids of
     * the target session's CPU view of the same class; a null result gives an empty list, so
     * callers only test the size.
     */
    private List<StackEntry> findSiteEntries(ExecutionSiteLink site, SessionModel model, long delta) {
        ThreadSettings threadSelection = ((CpuView)model.getFrame().getSessionView().getView(this.getCpuView().getClass())).getThreadSettings();
        CallStackRequest callStackRequest = new CallStackRequest(this.getAggregationLevel(), site.getSiteId(), delta, threadSelection.getThreadIds());
        CallStackResult callStack = model.request(callStackRequest);
        if (callStack != null) {
            return callStack.getEntries();
        }
        return Collections.emptyList();
    }

    public CpuView getCpuView() {
        return (CpuView)super.getView();
    }

    protected void jumpToSite(List<StackEntry> entries, TreePath treePath, SessionFrame frame) {
        this.pendingSelectionPath = treePath;
    }

    /**
     * One frame is returned directly without a dialog; for several, one dialog is created on first
     * use, reused afterwards, and the method returns null when it was cancelled.
     */
    protected SessionFrame chooseWindow(List<SessionFrame> frames) {
        SessionFrame selectedFrame = null;
        if (frames.size() == 1) {
            selectedFrame = frames.get(0);
        } else {
            if (this.windowSelectDialog == null) {
                this.windowSelectDialog = new WindowSelectDialog(this.getOwnerWindow());
            }
            this.windowSelectDialog.setFrames(frames);
            this.windowSelectDialog.setVisible(true);
            if (!this.windowSelectDialog.isCancelled()) {
                selectedFrame = this.windowSelectDialog.getSelectedFrame();
            }
        }
        return selectedFrame;
    }

    public AbstractCallTreeView(CpuView cpuView) {
        this(cpuView, cpuView.getViewModel());
    }

    /**
     * Selection history and tree data are created before the view registers as a data listener;
     * the initial tree data has no thread selection yet, which is what setThreadSelection detects
     * on its first call.
     */
    public AbstractCallTreeView(CpuView cpuView, ViewModel<SessionFrame> m2dView) {
        super(cpuView, m2dView);
        this.selectionState = new TreeSelectionState();
        this.treeData = this.createTreeData();
        SessionModel modelView = ((SessionFrame)this.getFrame()).getModel();
        modelView.addDataListener(CallTreeResult.class, this);
        modelView.addDataListener(CallTreeInfoResult.class, this);
        modelView.addDataListener(CallTreeStatusResult.class, this);
    }

    @Override
    protected boolean hasTree() {
        return true;
    }

    /**
     * When the whole tree is needed, a progress dialog runs a task that creates the latch, starts
     * loadTreeData, and blocks until the latch reaches zero, then closes the dialog on the event
     * thread. The latch is created before the load starts so that results arriving during the load
     * can count it down.
     */
    @Override
    protected void exportStarting(ExportFormat e) {
        super.exportStarting(e);
        if (this.needsEntireTree()) {
            Runnable r = () -> {
                try {
                    this.refreshLatch = new CountDownLatch(1);
                    this.loadTreeData();
                    try {
                        this.refreshLatch.await();
                        this.refreshLatch = null;
                    }
                    catch (InterruptedException interruptedException) {
                        // empty catch block
                    }
                }
                finally {
                    SwingLafUtils.runOnEdt(() -> {
                        this.progressDialog.setVisible(false);
                        this.progressDialog.dispose();
                    });
                }
            };
            this.progressDialog = new ProgressDialog(this.getOwnerWindow(), "ZendeNo", false, "Fetching entire tree ...", null, false, r, null);
            this.progressDialog.setVisible(true);
        }
    }

    /**
     * Only views whose tree is complete fetch anything here, so for other views the export latch
     * is counted down only by later tree updates.
     */
    protected void loadTreeData() {
        if (this.isCompleteTree()) {
            this.fetchEntireTree();
        }
    }

    /**
     * Complete trees use the superclass search; otherwise the handler is attached to the current
     * holder's tree when that tree supports quick search, and nothing happens when there is no
     * holder.
     */
    @Override
    public void startQuickSearch() {
        if (this.isCompleteTree()) {
            super.startQuickSearch();
        } else {
            StatsAction treeHolder = this.treeManager.getCurrentHolder();
            if (treeHolder == null) {
                return;
            }
            TreeComponent jTree = treeHolder.getTree();
            if (jTree instanceof QuickSearchable) {
                this.quickSearch.attach(jTree);
            }
        }
    }

    /**
     * Resets the abort flag left by an earlier cancel and turns off the tree's own search for as
     * long as this search runs; searchCancelled turns it back on.
     */
    @Override
    public void searchStarted() {
        this.searchAborted = false;
        StatsAction treeHolder = this.treeManager.getCurrentHolder();
        QuickSearchable tree = (QuickSearchable)treeHolder.getTree();
        tree.setSearchDisabled(true);
    }

    /**
     * The criteria are always replaced, but a new round starts only when none is running. The
     * daemon thread is created on the first call, and waitUntilStarted blocks until it is inside
     * its wait loop so that the notify in searchWith is not lost.
     */
    @Override
    public synchronized boolean search(SearchCriteria criteria, QuickSearchMode direction) {
        this.searchCriteria = criteria;
        if (!this.searchRunning) {
            this.searchRunning = true;
            this.quickSearch.showBusy();
            if (this.quickSearchThread == null) {
                this.quickSearchThread = new QuickSearchThread();
                this.quickSearchThread.start();
                this.quickSearchThread.waitUntilStarted();
            }
            this.quickSearchThread.searchWith(direction);
        }
        return true;
    }

    /**
     * Returns -1 without sending anything when the node has no class info; otherwise returns the
     * id from sendRequest. In command-line mode the start position is always 0.
     */
    protected synchronized int requestSubtree(StackNode stackNode, int startPos, int endPos) {
        if (stackNode.getClassInfo() == null) {
            return -1;
        }
        List<PathElement> list = AbstractCallTreeView.toPathElements(stackNode);
        SubtreeRequest threadDumpRequest = new SubtreeRequest(list, endPos, FrontendApplication.getInstance().isCommandLineMode() ? 0 : startPos);
        return ((SessionFrame)this.getFrame()).getModel().sendRequest(threadDumpRequest);
    }

    /**
     * Does nothing for CSV or when the expandbacktraces property is false. Otherwise, on the event
     * queue, it waits for pending requests, fetches the whole tree, waits again, and finally
     * expands every node of the current tree.
     */
    protected void expandForExport(ExportFormat format, Properties exportContext) {
        if (format == ExportFormat.CSV || !this.getBooleanProperty(exportContext, EXPAND_BACKTRACES_KEY, false)) {
            return;
        }
        SwingLafUtils.runOnEventQueue(() -> {
            this.expandBacktraceOutput();
            SwingLafUtils.runOnEdt(this::fetchEntireTree);
            this.expandBacktraceOutput();
            FrontendUtil.runLater(() -> this.expandAll(this.getTreeHolder().getCurrentHolder().getTree()));
        });
    }

    /**
     * Blocks on the session model until its pending requests are done, then hands an empty task to
     * SwingLafUtils.runOnEdt.
     */
    protected void expandBacktraceOutput() {
        ((SessionFrame)this.getFrame()).getModel().waitForPendingRequests();
        SwingLafUtils.runOnEdt(() -> {});
    }

    /**
     * Requests children of every top-level node with level and threshold arguments of zero; the
     * requests are sent while holding the holder's monitor.
     */
    protected void fetchEntireTree() {
        StatsAction holder = this.getTreeHolder().getCurrentHolder();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)holder.getTree().getModel().getRoot();
        int n = root.getChildCount();
        synchronized (holder) {
            for (int i2 = 0; i2 < n; ++i2) {
                holder.requestChildren((StackNode)root.getChildAt(i2), 0, 0, false);
            }
        }
    }

    /**
     * The tree-map options get a note that they only apply in one view mode.
     */
    @Override
    protected void addExportOptions(List<CliOption> list) {
        super.addExportOptions(list);
        list.add(BASE_EXPORT_OPTION);
        if (this.hasViewModes()) {
            list.add(VIEW_MODE_OPTION);
            this.addOptions(list, "tree map", "", " Only relevant if \"viewmode\" is set to \"" + ViewMode.TREE.getKey() + "\".");
        }
    }

    /**
     * Shows the current quick-search match: the renderer is told the pattern and path to
     * highlight, the path is made visible, selected and scrolled to, and nodeChanged repaints the
     * node. It returns at once when there is no match.
     */
    private void createSortActions() {
        if (this.selectedPath == null) {
            return;
        }
        StatsAction holder = this.treeManager.getCurrentHolder();
        JTree jTree = holder.getTree();
        ((NodeRenderer)jTree.getCellRenderer()).setSearchMatch(this.quickSearch.getPattern(), this.selectedPath);
        // The expanding flag on the holder is set only around makeVisible, as at every place where
        // this class expands paths itself.
        this.treeManager.setExpanding(true);
        jTree.makeVisible(this.selectedPath);
        this.treeManager.setExpanding(false);
        jTree.setSelectionPath(this.selectedPath);
        jTree.scrollPathToVisible(this.selectedPath);
        holder.getModel().nodeChanged((TreeNode)this.selectedPath.getLastPathComponent());
    }

    /**
     * Sets the abort flag that the search walk checks, clears the renderer's highlight, repaints
     * the old match node so the highlight disappears, and re-enables the tree's own search. The
     * match is forgotten even when there is no holder.
     */
    @Override
    public void searchCancelled() {
        this.searchAborted = true;
        StatsAction treeHolder = this.treeManager.getCurrentHolder();
        if (treeHolder != null) {
            JTree curTree = treeHolder.getTree();
            NodeRenderer nodeRenderer = (NodeRenderer)curTree.getCellRenderer();
            nodeRenderer.clearSearchMatch();
            if (this.selectedPath != null) {
                treeHolder.getModel().nodeChanged((TreeNode)this.selectedPath.getLastPathComponent());
            }
            this.selectedPath = null;
            ((QuickSearchable)curTree).setSearchDisabled(false);
        } else {
            this.selectedPath = null;
        }
    }

    protected boolean isQuickSearchActive() {
        return this.quickSearch.isActive();
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        this.treeManager.refresh();
    }

    /**
     * Besides clearing the holders, this resets the search state; with searchRow at -1, no result
     * is routed to the search thread until it requests data again. Selection is reset only if
     * resetsSelection(), and the root only when root selection is supported, because
     * rootResetAction is null otherwise.
     */
    @Override
    public void clearData() {
        super.clearData();
        this.treeManager.clear();
        this.searchRunning = false;
        this.searchRow = -1;
        this.focusedView = null;
        if (this.resetsSelection()) {
            this.selectionAction.reset();
        }
        if (this.supportsRootSelection()) {
            this.rootResetAction.reset();
        }
        this.updateScales();
    }

    protected boolean resetsSelection() {
        return true;
    }

    /**
     * Starts a fresh tree data object and clears the back/forward history, so records from earlier
     * data cannot be restored.
     */
    @Override
    public void dataExpected() {
        super.dataExpected();
        this.treeManager.showMessage("expecting data, please wait ...", SessionView.expectingViewDataIcon);
        this.treeData = this.createTreeData();
        this.selectionState.clear();
    }

    @Override
    public void jvmTerminated() {
        this.treeManager.showMessage("No data was received because the profiled JVM has terminated", NodeRenderer.TERMINATED);
        this.showHiddenAction.setEnabled(false);
    }

    /**
     * Copies the current aggregation level into treeData and, for RootViewData, also the root path
     * and root state.
     */
    public void applyTreeData() {
        this.treeData.setAggregationLevel(this.getAggregationLevel());
        if (this.treeData instanceof RootViewData) {
            RootViewData treeViewData = (RootViewData)this.getTreeData();
            treeViewData.setRootPath(this.getRootPath());
            treeViewData.setRootState(this.getRootSelection().getRootResetAction().getRootState());
        }
    }

    @Override
    public void viewModeChanged() {
        this.treeData.setViewMode(this.getViewModeSelector().getSelectedMode());
        super.viewModeChanged();
    }

    protected CallTreeData createTreeData() {
        return new CallTreeData(this);
    }

    public CallTreeData getTreeData() {
        return this.treeData;
    }

    protected TreeSelectionState getSelectionState() {
        return this.selectionState;
    }

    public void clearSelectionState() {
        this.selectionState.clear();
    }

    protected void setPendingPath(List<PathElement> path) {
        this.pendingPathList = path;
    }

    public void setPendingData(CallTreeData treeData) {
        this.pendingData = treeData;
    }

    /**
     * On the first call, while treeData has no thread selection, the tree data is fully
     * initialised. If no focused holder is set and the selection matches the stored one, the
     * current holder becomes the source for the next applyModel. Button states are updated later
     * through runLater.
     */
    public void setThreadSelection(ThreadSelection threadSelection) {
        boolean init = this.treeData.getThreadSelection() == null;
        if (init) {
            this.initTreeData(threadSelection);
        }
        this.treeData.setThreadSelection(threadSelection);
        if (this.focusedView == null && threadSelection.matches(this.treeData.getThreadSelection())) {
            this.focusedView = this.treeManager.getCurrentHolder();
        }
        this.treeManager.setThreadSelection(threadSelection);
        FrontendUtil.runLater(this::updateButtonStates);
    }

    protected void initTreeData(ThreadSelection threadSelection) {
        this.treeData.setThreadSelection(threadSelection);
        this.treeData.setAggregationLevel(this.getAggregationLevel());
        this.treeData.setViewMode(this.getViewMode());
        if (this.treeData instanceof RootViewData) {
            RootViewData treeViewData = (RootViewData)this.getTreeData();
            treeViewData.setRootPath(this.getRootPath());
            treeViewData.setRootState(this.getRootSelection().getRootResetAction().getRootState());
        }
    }

    protected void threadSelectionChanged(ThreadSelection threadSelection) {
        this.setThreadSelection(threadSelection);
    }

    /**
     * Runs the restore inside runRestoring, so isRestoring() returns true for its whole duration.
     */
    protected final void restoreTreeData(CallTreeData treeData) {
        this.runRestoring(() -> this.doRestoreTreeData(treeData));
    }

    /**
     * The flag is reset in finally, so an exception thrown by the task does not leave the view
     * marked as restoring.
     */
    protected void runRestoring(Runnable r) {
        this.runningRunnable = true;
        try {
            r.run();
        }
        finally {
            this.runningRunnable = false;
        }
    }

    /**
     * Keeps treeData.copy() rather than the record passed in, then reapplies thread selection,
     * aggregation level and view mode. With history support, the saved path and data become
     * pending for the next applyModel, and saved root nodes are put back; root mode is switched on
     * only when the record has root nodes.
     */
    protected void doRestoreTreeData(CallTreeData treeData) {
        this.treeData = treeData.copy();
        this.threadSelectionChanged(treeData.getThreadSelection());
        this.focusedView = null;
        this.setAggregationLevel(treeData.getAggregationLevel());
        this.getViewModeSelector().setViewMode(treeData.getViewMode());
        if (this.supportsHistory()) {
            this.setPendingPath(treeData.getPendingPath());
            this.setPendingData(treeData);
            if (treeData instanceof RootViewData) {
                RootViewData rootViewData = (RootViewData)treeData;
                List<StackNode> nodes = rootViewData.getRootNodes();
                StatsModel aDModel = (StatsModel)this.getTreeHolder().getCurrentHolder();
                aDModel.setRootMode(nodes != null);
                aDModel.getModel().setRootNodes(nodes);
                this.getRootSelection().getRootResetAction().setRootState(rootViewData.getRootState());
            }
        }
    }

    public boolean isRestoring() {
        return this.runningRunnable;
    }

    /**
     * Only views with hidden-node support touch the toggle action and filter button, since both
     * are created only in that case; the button is visible only while at least one hidden-node
     * filter exists.
     */
    private void updateButtonStates() {
        if (this.supportsHiddenNodes()) {
            StatsAction statsAction = this.treeManager.getCurrentHolder();
            boolean hasHidden = statsAction != null && statsAction.getHiddenNodeFilters().size() > 0;
            this.toggleFilterAction.setEnabled(hasHidden);
            this.filterButton.setVisible(hasHidden);
        }
    }

    public void configureTree(boolean flag, JTree jTree) {
    }

    /**
     * Ignores anything but CallTreeResult and does nothing when there is no holder. A result whose
     * id equals searchRow is handed to the waiting search thread; any other result is added to the
     * current holder later, and the export latch is counted down once the holder has no pending
     * requests. The method is synchronized on the view, as is the block in loadChildren that
     * assigns searchRow, so a response cannot be checked between the request being sent and
     * searchRow being set.
     */
    @Override
    public synchronized void profilingDataAvailable(ProfilingDataEvent event) {
        ProfilingData returnedData = event.getData();
        if (this.treeManager.getCurrentHolder() != null && returnedData instanceof CallTreeResult) {
            if (returnedData.getRequestId() == this.searchRow) {
                SwingUtilities.invokeLater(() -> this.quickSearchThread.dataReceived((CallTreeResult)returnedData));
            } else {
                FrontendUtil.runLater(() -> {
                    StatsAction holder2 = this.treeManager.getCurrentHolder();
                    holder2.addData((CallTreeResult)returnedData);
                    if (this.refreshLatch != null && !holder2.hasPendingRequests()) {
                        this.refreshLatch.countDown();
                    }
                });
            }
        }
    }

    public void setPendingSelection() {
        this.pendingSelection = true;
    }

    /**
     * Consumes the flag set by setPendingSelection as the restoreSelection argument.
     */
    public synchronized void setRootNode(CallTreeNode newRootNode) {
        this.applyRootNode(newRootNode, this.pendingSelection, null);
    }

    public synchronized void selectRootNode(CallTreeNode newRootNode, List<PathElement> path) {
        this.applyRootNode(newRootNode, false, path);
    }

    /**
     * Clears the pending-selection flag whatever the argument, hides an active quick search, hands
     * the new root to updateTree, and sets it on the current holder.
     */
    public synchronized void applyRootNode(CallTreeNode newRootNode, boolean restoreSelection, List<PathElement> path) {
        this.pendingSelection = false;
        if (this.isQuickSearchActive()) {
            this.quickSearch.hide();
        }
        StatsAction holder = this.treeManager.getCurrentHolder();
        this.updateTree(holder, newRootNode, restoreSelection, path);
        holder.setRoot(newRootNode);
    }

    /**
     * Reapplies the holder's existing model without building a new one, so prepareModel, sorting
     * and state restoration run again on the same nodes.
     */
    @Override
    public synchronized void refreshTree() {
        StatsAction holder = this.treeManager.getCurrentHolder();
        CallTreeModel aDTreeModel = (CallTreeModel)((TreeTable)holder.getTree()).getModel();
        this.refreshing = true;
        this.applyModel(holder, aDTreeModel, false, null);
        this.refreshing = false;
    }

    protected void treeUpdated() {
    }

    /**
     * While saved data is pending, its root is returned instead of one built from the current
     * selection.
     */
    public CallTreeNode getCurrentRootNode() {
        if (this.pendingData != null) {
            return this.pendingData.getRootNode();
        }
        return this.createSelectedTree();
    }

    /**
     * In tree-map mode the focused tree-map node's CallTreeNode is returned, or null with no
     * focus. Otherwise every selected path, plus pendingPath if set, is merged under a new
     * synthetic root; null when nothing is selected. For example, selections root>A>B and root>A>C
     * give synthetic root>A>{B,C}, because addPathToTree reuses an existing child with the same
     * method id and line.
     */
    public CallTreeNode createSelectedTree() {
        StatsAction holder = this.getFocusedHolder();
        if (holder == null) {
            return null;
        }
        if (holder.getModel().isTreeMapMode()) {
            TreeMapNode aDRoot = holder.getTreeMap().getFocusedNode();
            if (aDRoot == null) {
                return null;
            }
            return ((StackNode)aDRoot).getCallTreeNode();
        }
        List<TreePath> treePaths = TreeSupport.getSelectedPaths(holder.getTree());
        if (this.pendingPath != null) {
            treePaths.add(this.pendingPath);
        }
        if (treePaths.size() == 0) {
            return null;
        }
        CallTreeNode resultNode = new CallTreeNode(0L, (short)0);
        for (TreePath treePath : treePaths) {
            this.addPathToTree(resultNode, treePath);
        }
        return resultNode;
    }

    /**
     * Prefers the holder recorded as focused over the current one.
     */
    protected StatsAction getFocusedHolder() {
        return this.focusedView != null ? this.focusedView : this.treeManager.getCurrentHolder();
    }

    /**
     * StackNodes in an online session get their children requested with the analysis model's level
     * and threshold, and only when auto-expand is on; other nodes, or an offline session, use the
     * superclass expansion.
     */
    @Override
    public void expandNode(DefaultMutableTreeNode node) {
        if (this.needsRequest(node)) {
            if (this.isAutoExpand()) {
                StackNode selectedNode = (StackNode)node;
                AnalysisModel model = this.getAnalysisModel();
                this.treeManager.getCurrentHolder().requestChildren(selectedNode, model.getLevels(), model.getThreshold(), true);
            }
        } else {
            super.expandNode(node);
        }
    }

    protected boolean needsRequest(DefaultMutableTreeNode node) {
        return node instanceof StackNode && ((SessionFrame)this.getFrame()).getModel().isOnline();
    }

    @Override
    protected ExpansionModel createExpansionModel() {
        return new AnalysisModel(this);
    }

    protected AnalysisModel getAnalysisModel() {
        return (AnalysisModel)super.getExpansionModel();
    }

    /**
     * Delegates with a threshold of zero, so every StackNode child with any share above zero is
     * expanded down to numLevels.
     */
    @Override
    public void expandNodes(DefaultMutableTreeNode node, int numLevels, int level) {
        this.expandLevels(node, numLevels, 0, level);
    }

    // Expands children whose share of the parent's total exceeds the threshold (in per mille).
    public void expandLevels(DefaultMutableTreeNode node, int numLevels, int percentThreshold, int level) {
        // Expands the node first, then increments level before comparing it to numLevels; for
        // example, level 0 and numLevels 2 expand the node and its qualifying children but not
        // their children. With a threshold of 50, a parent total of 1000 and child totals of 60
        // and 50 give shares of 0.06 and 0.05, and only the first exceeds 0.05. Math.max with 1
        // avoids dividing by zero when the parent total is 0.
        TreePath treePath = new TreePath(node.getPath());
        this.treeManager.setExpanding(true);
        this.treeManager.getCurrentHolder().getTree().expandPath(treePath);
        if (++level < numLevels) {
            int n = node.getChildCount();
            double threshold = (double)percentThreshold / 1000.0;
            for (int i = 0; i < n; ++i) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
                if (!(child instanceof StackNode) || !(node instanceof StackNode) || 1.0 * (double)((StackNode)child).getTotalValue() / (double)Math.max(((StackNode)node).getTotalValue(), 1L) <= threshold) continue;
                this.expandLevels(child, numLevels, percentThreshold, level);
            }
        }
        this.treeManager.setExpanding(false);
    }

    public ActionSupport getTreeHolder() {
        return this.treeManager;
    }

    /**
     * The capacity is one less than the node path because the model root is skipped; see
     * collectPathElements for where the list stops.
     */
    public static List<PathElement> toPathElements(StackNode node) {
        TreeNode[] treePath = node.getPath();
        ArrayList<PathElement> curPath = new ArrayList<PathElement>(treePath.length - 1);
        AbstractCallTreeView.collectPathElements(treePath, curPath);
        return curPath;
    }

    public boolean isRefreshing() {
        return this.refreshing;
    }

    public boolean isCallTree() {
        return true;
    }

    @Override
    public boolean isCompleteTree() {
        return this.hasCompleteTree();
    }

    /**
     * An average column is added only when a table is given and both the average column and the
     * scale are shown; the value column takes the next index. With a scale it gets
     * ValueColumnRenderer; otherwise, when a table is given, it is configured by the subclass and
     * the table is sorted by count. The value column is kept so applyModel can refresh its header.
     */
    @Override
    public DefaultTableColumnModel createColumnModel(TreeTable jTable) {
        DefaultTableColumnModel columnModel = this.createBaseColumnModel(jTable);
        int idx = columnModel.getColumnCount();
        if (jTable != null && this.showsAverageColumn() && this.showsScale()) {
            TableColumn avgColumn = new TableColumn(idx++);
            avgColumn.setHeaderValue(this.getAverageColumnName());
            avgColumn.setPreferredWidth(85);
            avgColumn.setMinWidth(50);
            avgColumn.setCellRenderer(new ScaleRenderer(((CallTreeModel)jTable.getModel()).getScale()));
            columnModel.addColumn(avgColumn);
        }
        TableColumn column = this.dataColumn = new TableColumn(idx++);
        column.setHeaderValue(this.getValueColumnName());
        column.setPreferredWidth(85);
        column.setMinWidth(50);
        if (this.showsScale()) {
            column.setCellRenderer(new ValueColumnRenderer());
        } else if (jTable != null) {
            this.configureValueColumn(jTable, column);
            jTable.getColumnSorter().setSortColumn(ColumnType.COUNT);
        }
        columnModel.addColumn(column);
        return columnModel;
    }

    /**
     * Returns null when there is no current holder.
     */
    @Override
    protected JTree getTree() {
        StatsAction statsAction = this.treeManager.getCurrentHolder();
        if (statsAction != null) {
            return statsAction.getTree();
        }
        return null;
    }

    /**
     * Returns the current holder's tree map, or null when there is no holder.
     */
    public TreeViewFactory getCurrentTreeMap() {
        StatsAction statsAction = this.treeManager.getCurrentHolder();
        if (statsAction != null) {
            return statsAction.getTreeMap();
        }
        return null;
    }

    protected boolean showsAverageColumn() {
        return false;
    }

    @Override
    public abstract AggregationLevel getAggregationLevel();

    public abstract void setAggregationLevel(AggregationLevel level);

    public abstract ValueScale<?> getScaleSetting();

    /**
     * Also used by prepareModel to build the synthetic self-value child added in tree-map mode.
     */
    public abstract StackNode createNode(CallTreeNode node, CallTreeModel model);

    protected abstract String getValueColumnName();

    /**
     * Drives isCompleteTree, and with it the quick-search strategy, whether export fetches the
     * whole tree, and getTimeRatio.
     */
    protected abstract boolean hasCompleteTree();

    protected abstract boolean supportsHiddenNodes();

    protected abstract ColumnType getDefaultColumnType();

    public abstract RootSelection getRootSelection();

    /**
     * Despite its return type, this value is passed as the sort argument of showPath in
     * showInProbeCallTree.
     */
    protected abstract ThreadSelection getSortSpec();

    protected boolean supportsRootSelection() {
        return false;
    }

    public RootResetAction getRootResetAction() {
        return this.rootResetAction;
    }

    public RootSelectAction getRootSelectAction() {
        return this.rootSelectAction;
    }

    protected void recalculateTree() {
    }

    protected String getAverageColumnName() {
        return "Average";
    }

    protected QuickSearchHandler getQuickSearch() {
        return this.quickSearch;
    }

    protected boolean isNavigable() {
        return true;
    }

    @Override
    protected String getHotSpotName() {
        return "Hot spot";
    }

    /**
     * Null by default, which makes sortRootChildren return the model unchanged.
     */
    protected NodeComparator createSortComparator() {
        return null;
    }

    protected boolean isBacktraceMode() {
        return false;
    }

    /**
     * Passed to TreeModelBuilder in buildModel.
     */
    protected float getThresholdPercent() {
        return 0.0f;
    }

    /**
     * Hidden-node and root-selection actions are created only when the subclass supports them and
     * stay null otherwise; the menu, toolbar, button-state and clearData code checks the same
     * switches before using them.
     */
    @Override
    protected void createActions() {
        super.createActions();
        this.showHiddenAction = new ShowHiddenAction(this);
        this.expandAllAction = new ExpandAllAction(this);
        this.collapseAllAction = new CollapseAllAction(this);
        this.expandBacktracesAction = new ExpandBacktracesAction(this);
        this.callTreeFilterAction = new CallTreeFilterAction(this);
        this.selectionAction = new SelectionAction(this, this.getThreadSettings());
        this.addFilterMenu = new FilterMenuProvider(this);
        if (this.supportsHiddenNodes()) {
            this.treeBoundAction = new TreeBoundAction(this);
            this.toggleFilterAction = new ToggleFilterAction(this);
        }
        if (this.supportsRootSelection()) {
            this.rootSelectAction = new RootSelectAction(this);
            this.rootResetAction = new RootResetAction(this, this.rootSelectAction);
        }
        this.treeMapLevelAction = new TreeMapLevelAction(this);
        this.treeMapColorAction = new TreeMapColorAction(this);
        this.treeMapLabelAction = new TreeMapLabelAction(this);
        this.treeMapBorderAction = new TreeMapBorderAction(this);
    }

    protected ThreadSettings getThreadSettings() {
        return this.getCpuView().getThreadSettings();
    }

    /**
     * Entries go into the default group in a fixed order: optional show-hidden, expand,
     * backtraces, filter, collapse, optional selection, optional history, then hidden-node, root
     * and filter-menu entries after a separator; superclass items follow after a separator in the
     * next group.
     */
    @Override
    protected void addMenuItems(MenuBuilder menu) {
        if (this.showsHiddenToggle()) {
            menu.add(this.showHiddenAction, MenuBuilder.DEFAULT_GROUP);
        }
        menu.add(this.expandAllAction, MenuBuilder.DEFAULT_GROUP);
        menu.add(this.expandBacktracesAction, MenuBuilder.DEFAULT_GROUP);
        menu.add(this.callTreeFilterAction, MenuBuilder.DEFAULT_GROUP);
        menu.add(this.collapseAllAction, MenuBuilder.DEFAULT_GROUP);
        if (this.showsSelectionAction()) {
            menu.add(this.selectionAction, MenuBuilder.DEFAULT_GROUP);
        }
        if (this.supportsHistory()) {
            menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
            menu.add(this.selectionState.getBackAction(), MenuBuilder.DEFAULT_GROUP);
            menu.add(this.selectionState.getForwardAction(), MenuBuilder.DEFAULT_GROUP);
        }
        menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
        if (this.supportsHiddenNodes()) {
            menu.add(this.treeBoundAction, MenuBuilder.DEFAULT_GROUP);
            menu.add(this.toggleFilterAction, MenuBuilder.DEFAULT_GROUP);
        }
        if (this.supportsRootSelection()) {
            menu.add(this.rootResetAction, MenuBuilder.DEFAULT_GROUP);
            menu.add(this.rootSelectAction, MenuBuilder.DEFAULT_GROUP);
        }
        menu.add(this.addFilterMenu.getMenu(), MenuBuilder.DEFAULT_GROUP);
        menu.addSeparator(Integer.valueOf(MenuBuilder.DEFAULT_GROUP.intValue() + 1));
        super.addMenuItems(menu);
    }

    public boolean showsHiddenToggle() {
        return false;
    }

    /**
     * treeManager, sortComparator and the quick-search handler are created here after the
     * superclass setup; layoutComponents and most other methods need treeManager to exist.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        this.treeManager = this.createTreeHolder();
        this.sortComparator = this.createSortComparator();
        this.quickSearch = new QuickSearchHandler(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel p = this.getContentPanel();
        p.setLayout(new BorderLayout());
        p.add(this.treeManager, "Center");
    }

    // For tree maps, drops nodes without call data and adds a child holding the node's own value
    // to nodes where that value is significant.
    protected void prepareModel(CallTreeModel treeModel) {
        // Nodes are first collected during the depth-first walk and only removed or given children
        // after it ends, so the tree is not changed while the enumeration is running.
        if (this.getViewMode() == ViewMode.TREE_MAP) {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
            Enumeration<?> enumeration = root.depthFirstEnumeration();
            HashSet<DefaultMutableTreeNode> nodesToRemove = new HashSet<DefaultMutableTreeNode>();
            HashSet<StackNode> replacementNodesToAdd = new HashSet<StackNode>();
            while (enumeration.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumeration.nextElement();
                if (node == root) continue;
                if (node instanceof StackNode) {
                    StackNode stackNode = (StackNode)node;
                    CallTreeNode treeNode = stackNode.getCallTreeNode();
                    // StackNodes without call data, with filtered data or with method id 0 are
                    // dropped from the tree map.
                    if (treeNode == null || CallTreeNode.isFiltered(treeNode) || treeNode.getMethodId() == 0L) {
                        nodesToRemove.add(node);
                        continue;
                    }
                    // Non-leaf nodes whose self value exceeds 5% of their total get a self-value
                    // child: a total of 1000 with self 60 gets one, while self 50 does not.
                    if (stackNode.isLeaf() || nodesToRemove.contains(node) || (double)stackNode.getSelfValue() <= 0.05 * (double)stackNode.getTotalValue()) continue;
                    replacementNodesToAdd.add(stackNode);
                    continue;
                }
                if (!this.showsArgumentNodes() && node instanceof ArgumentNode) continue;
                nodesToRemove.add(node);
            }
            for (DefaultMutableTreeNode node : nodesToRemove) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
                if (parent != null) {
                    parent.remove(node);
                    continue;
                }
                // A collected node without a parent is reported on standard output and left as is.
                System.out.println("no parent for " + node);
            }
            for (StackNode node : replacementNodesToAdd) {
                CallTreeNode treeNode = node.getCallTreeNode();
                // The child copies the node's values, then its value is replaced by the node's
                // self value and it is flagged as a self-time node before being inserted first.
                CallTreeNode newTreeNode = treeNode.createNode(treeNode.getMethodId(), treeNode.getLineNumber());
                newTreeNode.copyValues(treeNode);
                newTreeNode.setValue(node.getSelfValue());
                StackNode newNode = this.createNode(newTreeNode, treeModel);
                newNode.setSelfTimeNode(true);
                node.insert(newNode, 0);
            }
        } else {
            // Outside tree-map mode the new model takes over the current model's settings; when a
            // root path is set and the aggregation level differs from the old model's, the holder
            // leaves root mode.
            CallTreeModel oldTreeModel = this.getCurrentModel();
            treeModel.copySettings(oldTreeModel);
            if (treeModel.getRootPath() != null && oldTreeModel.getAggregationLevel() != this.getAggregationLevel()) {
                ((StatsModel)this.getTreeHolder().getCurrentHolder()).setRootMode(false);
            }
        }
    }

    /**
     * Returns null when there is no holder or model.
     */
    protected List<PathElement> getRootPath() {
        if (this.getTreeHolder().getCurrentHolder() != null) {
            CallTreeModel model = this.getCurrentModel();
            if (model != null) {
                return model.getRootPath();
            }
        }
        return null;
    }

    protected CallTreeModel getCurrentModel() {
        return this.getTreeHolder().getCurrentHolder().getModel();
    }

    protected boolean showsSelectionAction() {
        return false;
    }

    protected ActionSupport createTreeHolder() {
        return new ActionSupport(this);
    }

    @Override
    protected RowBuilder createRowBuilder() {
        return new StatsRowBuilder(this);
    }

    protected TreePathBuilder getPathBuilder() {
        return this.pathBuilder;
    }

    /**
     * Hook called after each build; the builder argument is null when the root was null.
     */
    protected void modelCreated(CallTreeModel absoluteModel, TreeModelBuilder extraInfo) {
    }

    /**
     * The model is built on the calling thread and applied later on the event thread, with the
     * explicit path taking precedence over pendingPathList. After applying, the pending list is
     * cleared and an export waiting in exportStarting is released through the latch.
     */
    protected synchronized void updateTree(StatsAction statsAction, CallTreeNode newRootNode, boolean restoreSelection, List<PathElement> path) {
        CallTreeModel treeModel = this.buildModel(newRootNode, statsAction);
        FrontendUtil.runLater(() -> {
            this.refreshing = true;
            this.applyModel(statsAction, treeModel, restoreSelection, path != null ? path : this.pendingPathList);
            this.updateView();
            this.pendingPathList = null;
            this.refreshing = false;
            CountDownLatch latch = this.refreshLatch;
            if (latch != null) {
                latch.countDown();
            }
        });
    }

    /**
     * Only holders whose tree component is a TreeTable receive the new scale interval.
     */
    protected void updateScales() {
        for (StatsAction holder : this.getTreeHolder().getHolders()) {
            TreeComponent treeComponent = holder.getTree();
            if (!(treeComponent instanceof TreeTable)) continue;
            this.updateScale((TreeTable)treeComponent);
        }
    }

    /**
     * Does nothing without a scale setting; the scale renderer of the table component is updated
     * only when the scale is shown and a renderer exists.
     */
    protected void updateScale(TreeTable tree) {
        ValueScale<?> aScale = this.getScaleSetting();
        if (aScale == null) {
            return;
        }
        Interval openInterval = (Interval)aScale.getInterval();
        tree.setInterval(openInterval);
        if (this.showsScale()) {
            ScaleRenderer scaleRenderer = ((ScaleSource)tree.getTableComponent()).getScaleRenderer();
            if (scaleRenderer != null) {
                scaleRenderer.setInterval(openInterval);
            }
        }
    }

    /**
     * Skips index 0, the model root, and stops at the first node without a method signature: for
     * the path root, A, B with no signature, C, the result holds only A.
     */
    private static void collectPathElements(Object[] treePath, List<PathElement> thePath) {
        for (int i = 1; i < treePath.length; ++i) {
            StackNode node = (StackNode)treePath[i];
            MethodSignature classMethodSig = node.getMethodSignature();
            short lineNumber = node.getLineNumber();
            if (classMethodSig == null) break;
            thePath.add(new PathElement(classMethodSig.getId(), lineNumber));
        }
    }

    /**
     * Records the root for getCallNodeData, lets transformRoot replace it, and has a
     * TreeModelBuilder visit it with the holder's hidden-node filters; for a null root the model
     * stays as created and modelCreated receives a null builder.
     */
    private CallTreeModel buildModel(CallTreeNode newRootNode, StatsAction statsAction) {
        this.callNodeData = newRootNode;
        CallTreeModel treeModel = this.treeManager.createModel();
        TreeModelBuilder extraInfo = null;
        if (newRootNode != null) {
            CallTreeNode tmpRootNode = this.transformRoot(newRootNode);
            extraInfo = new TreeModelBuilder(this, treeModel, null, true, this.isBacktraceMode(), this.getThresholdPercent(), statsAction.getHiddenNodeFilters());
            tmpRootNode.accept(extraInfo);
        }
        this.modelCreated(treeModel, extraInfo);
        return treeModel;
    }

    protected CallTreeNode transformRoot(CallTreeNode newRootNode) {
        return newRootNode;
    }

    protected void reloadTree() {
        StatsAction holder = this.getTreeHolder().getCurrentHolder();
        holder.reload();
        this.updateView();
    }

    /**
     * Re-labels the value column, prepares the model, and decides where the old state comes from:
     * pending data if present, otherwise the live tree unless the focused holder differs from the
     * target holder. The focused holder is cleared here, so it applies to one update only.
     */
    private void applyModel(StatsAction statsAction, CallTreeModel treeModel, boolean restoreSelection, List<PathElement> path) {
        if (this.dataColumn != null) {
            this.dataColumn.setHeaderValue(this.getValueColumnName());
        }
        this.prepareModel(treeModel);
        boolean isPendingView = this.focusedView != null && this.focusedView != statsAction;
        TreeComponent holderTree = this.focusedView != null ? this.focusedView.getTree() : statsAction.getTree();
        this.focusedView = null;
        List<TreePath> selectedPath = null;
        List<TreePath> expPaths = null;
        TreePath[] selectedNodes = null;
        if (this.pendingData != null) {
            selectedPath = this.pendingData.getSelectedPaths();
            expPaths = this.pendingData.getExpandedPaths();
            this.pendingData = null;
        } else {
            if (!isPendingView) {
                selectedPath = TreeSupport.getSelectedPaths(holderTree);
                expPaths = TreeSupport.getExpandedPaths(holderTree);
            }
            // With live state, a single selection that a hidden-node filter now matches is moved
            // to a neighbouring node before it is restored.
            selectedNodes = this.adjustSelectionForHidden(holderTree);
        }
        // The sorted model can be a new object, so its return value replaces treeModel before it
        // is set on the holder.
        treeModel = this.sortRootChildren(treeModel);
        statsAction.setModel(treeModel);
        JTree curTree = statsAction.getTree();
        if (!restoreSelection) {
            if (expPaths != null && !expPaths.isEmpty()) {
                // Paths with at most two components are the root or the root plus one top-level
                // node; they are not restored, so top-level nodes open only as the new model
                // defines. Restored StackNodes are marked as having been expanded.
                expPaths.removeIf(path2 -> path2.getPathCount() <= 2);
            }
            TreeSupport.restoreExpandedPaths(curTree, expPaths, this.pathBuilder, path2 -> {
                if (path2.getPathCount() > 1 && path2.getLastPathComponent() instanceof StackNode) {
                    ((StackNode)path2.getLastPathComponent()).setWasExpanded(true);
                }
            });
            this.treeManager.setExpanding(true);
            TreeSupport.restoreSelection(curTree, selectedPath, this.pathBuilder);
            this.treeManager.setExpanding(false);
            if (this.selectedPath != null) {
                TreePath tmpTreePath = TreeSupport.findPath(curTree, this.selectedPath, this.pathBuilder);
                // A quick-search match survives only if the new tree holds a path to it of the
                // same depth; otherwise it is dropped and the handler reports no match.
                if (tmpTreePath != null && this.selectedPath.getPathCount() == tmpTreePath.getPathCount()) {
                    this.selectedPath = tmpTreePath;
                    this.createSortActions();
                } else {
                    this.selectedPath = null;
                    this.quickSearch.notFound();
                }
            } else if (path == null) {
                TreeSupport.restoreSelectionPaths(curTree, selectedNodes, this.pathBuilder);
            }
        }
        // pendingPath is rebuilt against the new model and selected when found, and is cleared in
        // finally even when building it fails.
        if (this.pendingPath != null) {
            try {
                this.pendingPath = this.pathBuilder.buildPath(this.pendingPath, treeModel);
                if (this.pendingPath != null) {
                    curTree.setSelectionPath(this.pendingPath);
                }
            }
            finally {
                this.pendingPath = null;
            }
        } else if (path != null) {
            this.selectPath(path, this.selectDirectChildrenOnly());
        }
        // A queued history record is filled with the current selection state only once; the
        // applied flag stops later updates from overwriting it.
        SelectionRecord queueRecord = this.selectionState.getQueuedRecord();
        if (queueRecord != null) {
            CallTreeData queueTreeViewData = queueRecord.getTreeData();
            if (!queueTreeViewData.isApplied()) {
                this.storeSelection(queueTreeViewData);
                queueTreeViewData.setApplied(true);
            }
        }
        statsAction.modelUpdated();
        this.treeManager.refresh();
        this.updateButtonStates();
        // The tree map keeps its zoom: the focused node is mapped into the new model, zoom is
        // reset when it maps to the root and moved to the mapped node otherwise; without focus the
        // model root becomes the tree-map root.
        if (this.getViewMode() == ViewMode.TREE_MAP) {
            TreeMapNode aDNode;
            TreeMapView treeMapView = statsAction.getTreeMap();
            TreeMapNode focusedNode = treeMapView.getFocusedNode();
            if (focusedNode != null) {
                aDNode = (TreeMapNode)this.pathBuilder.buildPath(new TreePath(focusedNode.getPath()), treeModel).getLastPathComponent();
                if (aDNode == treeModel.getRoot()) {
                    treeMapView.resetZoom();
                } else {
                    treeMapView.zoomTo(aDNode);
                }
            } else {
                aDNode = (TreeMapNode)treeModel.getRoot();
            }
            treeMapView.setRootNode(aDNode);
            treeMapView.repaint();
        }
        this.treeUpdated();
    }

    protected boolean selectDirectChildrenOnly() {
        return true;
    }

    protected void storeSelection(CallTreeData queueTreeViewData) {
        this.storeSelectionInto(queueTreeViewData);
    }

    /**
     * Does nothing without a holder. The one-shot pendingSelectionPath is preferred to the live
     * selection and cleared; the record receives the selected node path, the merged selection tree
     * and the tree's selected and expanded paths.
     */
    protected void storeSelectionInto(CallTreeData pendingData) {
        StatsAction holder = this.treeManager.getCurrentHolder();
        if (holder != null) {
            TreeComponent holderTree = holder.getTree();
            List<CallTreeNode> selectedPath = this.pendingSelectionPath != null ? this.toCallTreeNodes(this.pendingSelectionPath) : this.getSelectedPath();
            this.pendingSelectionPath = null;
            pendingData.storeState(selectedPath, this.createSelectedTree(), TreeSupport.getSelectedPaths(holderTree), TreeSupport.getExpandedPaths(holderTree));
        }
    }

    /**
     * Only a single selection below the root that ends in a StackNode is adjusted; the array,
     * which may be null, is returned otherwise unchanged. If a hidden-node filter matches, the
     * selection moves to the next sibling, else the previous one, else the parent when the parent
     * is not the root.
     */
    private TreePath[] adjustSelectionForHidden(JTree jtree) {
        TreePath[] selectedPathList = jtree.getSelectionPaths();
        if (selectedPathList != null && selectedPathList.length == 1 && selectedPathList[0].getPathCount() > 1) {
            DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)selectedPathList[0].getLastPathComponent();
            if (lastNode instanceof StackNode) {
                CallTreeNode treeNode = ((StackNode)lastNode).getCallTreeNode();
                for (HiddenNodeFilter filter : this.treeManager.getCurrentHolder().getHiddenNodeFilters()) {
                    if (!filter.matches(treeNode)) continue;
                    DefaultMutableTreeNode sibling = lastNode.getNextSibling();
                    if (sibling == null) {
                        sibling = lastNode.getPreviousSibling();
                    }
                    if (sibling == null && lastNode.getParent().getParent() != null) {
                        sibling = (DefaultMutableTreeNode)lastNode.getParent();
                    }
                    if (sibling == null) continue;
                    selectedPathList[0] = new TreePath(sibling.getPath());
                }
            }
        }
        return selectedPathList;
    }

    /**
     * Expands the path of every node in post-order with the holder's expanding flag set; the tree
     * is taken from the model root, so nodes not yet loaded are not reached.
     */
    protected void expandAll(JTree jtree) {
        this.treeManager.setExpanding(true);
        Enumeration<?> treeEnum = ((DefaultMutableTreeNode)jtree.getModel().getRoot()).postorderEnumeration();
        while (treeEnum.hasMoreElements()) {
            DefaultMutableTreeNode expNode = (DefaultMutableTreeNode)treeEnum.nextElement();
            jtree.expandPath(new TreePath(expNode.getPath()));
        }
        this.treeManager.setExpanding(false);
    }

    /**
     * Only top-level children are sorted; each is prepared for sorting first, and then all are
     * detached from the old root and appended to the root of a fresh model that copies the old
     * model's settings.
     */
    private CallTreeModel sortRootChildren(CallTreeModel treeModel) {
        if (this.sortComparator == null) {
            return treeModel;
        }
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
        ArrayList<StackNode> list = new ArrayList<StackNode>(rootNode.getChildCount());
        for (int i = 0; i < rootNode.getChildCount(); ++i) {
            StackNode child = (StackNode)rootNode.getChildAt(i);
            child.prepareSort();
            list.add(child);
        }
        list.sort(this.sortComparator);
        rootNode.removeAllChildren();
        CallTreeModel sortedModel = this.treeManager.createModel();
        sortedModel.copySettings((TreeTableModel)treeModel);
        DefaultMutableTreeNode newRootNode = (DefaultMutableTreeNode)sortedModel.getRoot();
        for (StackNode node : list) {
            newRootNode.add(node);
        }
        return sortedModel;
    }

    /**
     * Walks the path from index 1 and stops at the first non-StackNode or node without a method
     * signature. At each step a child with the same method id and line number is reused, otherwise
     * a new child copying the node's values is added, so overlapping selections share their common
     * prefix.
     */
    private void addPathToTree(CallTreeNode parentTreeNode, TreePath treePath) {
        CallTreeNode curTreeNode = parentTreeNode;
        int n = treePath.getPathCount();
        for (int i = 1; i < n; ++i) {
            Object treeObject = treePath.getPathComponent(i);
            if (!(treeObject instanceof StackNode)) break;
            StackNode treeNode = (StackNode)treeObject;
            MethodSignature classMethodSig = treeNode.getMethodSignature();
            if (classMethodSig == null) break;
            long classMethodId = classMethodSig.getId();
            short lineNumber = treeNode.getLineNumber();
            boolean foundChild = false;
            Iterator initIt = curTreeNode.children();
            while (initIt.hasNext()) {
                CallTreeNode tmpTreeNode = (CallTreeNode)initIt.next();
                if (tmpTreeNode.getMethodId() != classMethodId || tmpTreeNode.getLineNumber() != lineNumber) continue;
                curTreeNode = tmpTreeNode;
                foundChild = true;
                break;
            }
            if (foundChild) continue;
            CallTreeNode newChild = new CallTreeNode(treeNode.getCallTreeNode().getMethodId(), treeNode.getCallTreeNode().getLineNumber());
            newChild.copyValues(treeNode.getCallTreeNode());
            curTreeNode.addChild(newChild);
            curTreeNode = newChild;
        }
    }

    /**
     * Expands the sole child of the node; nodes with zero or several children are left as they
     * are.
     */
    public void expandSingleChild(StackNode newRootNode) {
        if (newRootNode.getChildCount() == 1) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)newRootNode.getFirstChild();
            TreePath treePath = new TreePath(child.getPath());
            this.treeManager.getCurrentHolder().getTree().expandPath(treePath);
        }
    }

    public boolean isExcluded(StackNode newRootNode) {
        return false;
    }

    /**
     * An empty path does nothing. Every node matching the path is expanded, but only the first
     * match is scrolled to and selected; with no match a popup is shown over the tree.
     */
    protected void selectPath(List<PathElement> path, boolean onlyDirectChildren) {
        if (path.isEmpty()) {
            return;
        }
        StatsAction holder = this.treeManager.getCurrentHolder();
        StackNode rootNode = (StackNode)holder.getModel().getRoot();
        ArrayList<StackNode> nodes = new ArrayList<StackNode>();
        this.findNodes(rootNode, path, nodes, onlyDirectChildren);
        if (nodes.size() > 0) {
            JTree jTree = holder.getTree();
            this.treeManager.setExpanding(true);
            boolean first = true;
            for (StackNode node : nodes) {
                TreePath treePath = new TreePath(node.getPath());
                jTree.expandPath(treePath);
                if (!first) continue;
                jTree.scrollPathToVisible(treePath);
                jTree.setSelectionPath(treePath);
                first = false;
            }
            this.treeManager.setExpanding(false);
        } else {
            this.showPathNotFoundMessage();
        }
    }

    protected void showPathNotFoundMessage() {
        PopupMessage.show(this.getPathNotFoundText(), this.getTreeHolder().getCurrentHolder().getTree());
    }

    protected String getPathNotFoundText() {
        return "<html>The selected path could not be found in the call tree.";
    }

    /**
     * Matches one path element per level: for [A, B], the root's children matching A are found,
     * then children matching B under each of them, and all final matches are collected.
     */
    private void findNodes(StackNode parentTreeNode, List<PathElement> path, List<StackNode> resultList, boolean onlyDirectChildren) {
        if (path.isEmpty()) {
            return;
        }
        List<StackNode> children = parentTreeNode.findChildren(path.get(0), onlyDirectChildren);
        if (path.size() == 1) {
            resultList.addAll(children);
        } else {
            for (StackNode child : children) {
                this.findNodes(child, path.subList(1, path.size()), resultList, onlyDirectChildren);
            }
        }
    }

    /**
     * Uses JTree.getSelectionPath, so only the first selected path of the focused holder counts;
     * null when there is no holder.
     */
    protected List<CallTreeNode> getSelectedPath() {
        StatsAction holder = this.getFocusedHolder();
        if (holder != null) {
            return this.toCallTreeNodes(holder.getTree().getSelectionPath());
        }
        return null;
    }

    /**
     * Skips the model root and stops at the first component that is not a StackNode; a null path
     * gives null rather than an empty list.
     */
    protected List<CallTreeNode> toCallTreeNodes(TreePath selectedTreePath) {
        if (selectedTreePath != null) {
            int i;
            Object[] treePath = selectedTreePath.getPath();
            ArrayList<CallTreeNode> selectedPath = new ArrayList<CallTreeNode>();
            for (i = 1; i < treePath.length; ++i) {
                Object treeObject = treePath[i];
                if (!(treeObject instanceof StackNode)) break;
                selectedPath.add(((StackNode)treeObject).getCallTreeNode());
            }
            return selectedPath;
        }
        return null;
    }

    /**
     * Returns at once unless a selected path ends in a StackNode. A filter is created for each
     * path, and filters already present are skipped; the confirmation is asked only when there is
     * something new, and declining leaves the filters unchanged. Accepted filters are added to the
     * holder's list, then the tree is recalculated and the buttons updated.
     */
    public void hideSelectedNodes(TreePath[] selectedPathList) {
        if (!this.containsStackNode(selectedPathList)) {
            return;
        }
        List<HiddenNodeFilter> hiddenNodeFilters = this.getTreeHolder().getCurrentHolder().getHiddenNodeFilters();
        ArrayList<HiddenNodeFilter> newFilters = new ArrayList<HiddenNodeFilter>();
        for (TreePath treePath : selectedPathList) {
            Object lastObject = treePath.getLastPathComponent();
            HiddenNodeFilter filter = new HiddenNodeFilter((StackNode)lastObject, this.isTopLevelHidingOnly());
            if (hiddenNodeFilters.contains(filter)) continue;
            newFilters.add(filter);
        }
        String nodesText = selectedPathList.length > 1 ? "nodes" : "node";
        if (newFilters.size() <= 0 || FrontendUtil.confirm(this, "Confirm hiding " + nodesText, "Really hide the selected " + nodesText + "?\n\n" + "The " + nodesText + " will only be hidden for the current view parameters.\n\n" + "You can show hidden " + nodesText + "s again by choosing \"View->Show Hidden\" from the main menu.", YesNo.YES, YesNo.NO, 3, ConfirmationKey.HIDE_NODE) != YesNo.YES) {
            return;
        }
        hiddenNodeFilters.addAll(newFilters);
        this.recalculateTree();
        this.updateButtonStates();
    }

    private boolean containsStackNode(TreePath[] selectedPathList) {
        for (TreePath treePath : selectedPathList) {
            if (!(treePath.getLastPathComponent() instanceof StackNode)) continue;
            return true;
        }
        return false;
    }

    /**
     * The dialog is created on first use and reused; it gets the holder's current filters, and
     * after a confirmed close the filters it reports as removed are dropped and the tree is
     * recalculated.
     */
    public void showHiddenNodesDialog() {
        if (this.hiddenNodesDialog == null) {
            this.hiddenNodesDialog = new HiddenNodesDialog(this.getOwnerWindow(), this);
        }
        StatsAction holder = this.getTreeHolder().getCurrentHolder();
        this.hiddenNodesDialog.setFilters(holder.getHiddenNodeFilters());
        this.hiddenNodesDialog.setVisible(true);
        if (this.hiddenNodesDialog.isCancelled()) {
            return;
        }
        holder.getHiddenNodeFilters().removeAll(this.hiddenNodesDialog.getRemovedFilters());
        this.recalculateTree();
    }

    protected HiddenNodeHelper createHiddenNodeHelper() {
        return new HiddenNodeHelper(this.getAggregationLevel());
    }

    protected boolean isTopLevelHidingOnly() {
        return false;
    }

    /**
     * Only StackNodes with a method, below the root, can be hidden; with top-level-only hiding the
     * node's parent must also be the root.
     */
    public boolean canHide(DefaultMutableTreeNode node) {
        return node.getParent() != null && node instanceof StackNode && ((StackNode)node).hasMethod() && (!this.isTopLevelHidingOnly() || node.getParent().getParent() == null);
    }

    /**
     * Returns true only for a StackNode below the root whose class info exists and is marked
     * filtered.
     */
    public boolean isFilteredClass(DefaultMutableTreeNode node) {
        if (node.getParent() != null && node instanceof StackNode) {
            ClassInfo classInfo = ((StackNode)node).getClassInfo();
            if (classInfo != null && classInfo.isFiltered()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The filter button starts hidden; updateButtonStates shows it once hidden-node filters exist.
     */
    @Override
    protected void addToolBarItems(ToolBarBuilder toolBar) {
        super.addToolBarItems(toolBar);
        if (this.supportsHiddenNodes()) {
            this.filterButton = this.toggleFilterAction.createButton(true);
            this.filterButton.setVisible(false);
            toolBar.add(this.filterButton, ToolBarBuilder.FILTER_GROUP);
        }
        if (this.supportsHistory()) {
            toolBar.addAction(this.selectionState.getBackAction(), ToolBarBuilder.VIEW_GROUP);
            toolBar.addAction(this.selectionState.getForwardAction(), ToolBarBuilder.VIEW_GROUP);
            toolBar.addSeparator(ToolBarBuilder.VIEW_GROUP);
        }
        if (this.showsHiddenToggle()) {
            toolBar.addAction(this.showHiddenAction, ToolBarBuilder.VIEW_GROUP);
        }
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

    @Override
    protected boolean supportsTableExport() {
        return super.supportsTableExport() && this.getViewMode() != ViewMode.TREE_MAP;
    }

    public TreeViewFactory createTreeMap(JTree jtree) {
        return new TreeViewFactory(this, jtree);
    }

    @Override
    protected boolean supportsSorting() {
        return this.getViewMode() != ViewMode.TREE_MAP;
    }

    @Override
    protected void addExportProperties(List<ExportProperty> elements) {
        super.addExportProperties(elements);
        if (this.hasViewModes()) {
            elements.add(new ExportProperty("View mode", this.getViewMode().toString()));
        }
    }

    /**
     * Stops at the first failing step: superclass configuration, then the tree-map options, then
     * selecting the view mode named by the viewmode property.
     */
    @Override
    public boolean configureExport(Properties exportProperties, ExportFormat exportFormat) {
        if (!super.configureExport(exportProperties, exportFormat)) {
            return false;
        }
        if (this.hasViewModes()) {
            return this.configureTreeMapExport(exportProperties, exportFormat, "") && this.getViewModeSelector().selectViewMode(exportProperties.getProperty(VIEW_MODE_KEY));
        }
        return true;
    }

    /**
     * Returns 20 in tree-map mode, 10000 for a full export or in command-line mode, and 0
     * otherwise.
     */
    protected int getExportDepth(boolean full) {
        if (this.getViewMode() == ViewMode.TREE_MAP) {
            return 20;
        }
        if (full || FrontendApplication.getInstance().isCommandLineMode()) {
            return 10000;
        }
        return 0;
    }

    public JPanel decorateFilterPanel(JPanel panelThatHoldsTheFilterAction) {
        return panelThatHoldsTheFilterAction;
    }

    /**
     * Remembers the tree map's selected node as pendingPath and switches to tree mode; the next
     * applyModel maps that path into the new model and selects it.
     */
    @Override
    public void showInTree() {
        this.pendingPath = new TreePath(this.getCurrentTreeMap().getSelectedNode().getPath());
        this.getViewModeSelector().setViewMode(ViewMode.TREE);
    }

    public void showProbeData(StackNode stackNode, CallTreeNode probeNodeData) {
    }

    public void repaintTree() {
        StatsAction drAction = this.getTreeHolder().getCurrentHolder();
        if (drAction != null) {
            drAction.getTree().refreshRows();
        }
    }

    @Override
    public void viewShown() {
        super.viewShown();
        this.repaintTree();
    }

    /**
     * Null by default, which makes the probe tooltip and icon null and formatProbeText fall back
     * to plain styled text.
     */
    protected ProbeType getProbeType(ArgumentNode node) {
        return null;
    }

    public String getProbeTooltip(ArgumentNode node) {
        ProbeType probeType = this.getProbeType(node);
        if (probeType != null) {
            return ProbeRenderUtil.getDescription(probeType, false);
        }
        return null;
    }

    /**
     * The probe descriptor is looked up by the probe type's id in the session model's descriptor
     * table.
     */
    public String formatProbeText(String text, ArgumentNode node) {
        ProbeType probeType = this.getProbeType(node);
        if (probeType != null) {
            return ProbeRenderUtil.formatText(text, (ProbeDescriptor)((SessionFrame)this.getFrame()).getModel().getProbeDescriptors().get(probeType.getId()));
        }
        return StyledLabelUtil.toStyledText(text);
    }

    protected Icon getProbeIcon(String text, ArgumentNode node) {
        ProbeType probeType = this.getProbeType(node);
        if (probeType != null) {
            return ProbeRenderUtil.getIcon(text, probeType, (ProbeDescriptor)((SessionFrame)this.getFrame()).getModel().getProbeDescriptors().get(probeType.getId()));
        }
        return null;
    }

    @Override
    protected boolean supportsFiltering() {
        return this.getViewMode() != ViewMode.TREE_MAP;
    }

    public boolean hasProbeData(StackNode stackNode) {
        return false;
    }

    @Override
    public void viewRefreshed() {
        super.viewRefreshed();
        this.repaintTree();
    }

    /**
     * Always throws unless a subclass overrides it.
     */
    public void setRootMethod(long rootClassMethodId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reacts only to the key of this view's scale setting and only when a holder exists. After
     * rescaling, a holder with root data is either recalculated or reloaded depending on
     * recalculatesOnChange, and the holders are refreshed.
     */
    @Override
    public void settingChanged(Setting setting) {
        super.settingChanged(setting);
        if (this.getScaleSetting() == null || !setting.getKey().equals(this.getScaleSettingKey())) {
            return;
        }
        StatsAction dRAction = this.getTreeHolder().getCurrentHolder();
        if (dRAction == null) {
            return;
        }
        this.updateScales();
        if (dRAction.getRootData() != null) {
            if (this.recalculatesOnChange()) {
                this.recalculateTree();
            } else {
                this.reloadTree();
            }
        }
        this.getTreeHolder().refresh();
    }

    protected boolean recalculatesOnChange() {
        return this.getSettings().isRebuildOnChange();
    }

    protected String getScaleSettingKey() {
        return this.getScaleSetting().getKey();
    }

    public CallTreeSettings getSettings() {
        return (CallTreeSettings)super.getViewSettings();
    }

    public boolean showsArgumentNodes() {
        return true;
    }

    /**
     * For argument nodes, the descriptor's description is used as the icon text; other objects, or
     * a null description, give no icon.
     */
    public Icon getIcon(Object argumentObject) {
        if (argumentObject instanceof ArgumentNode) {
            ArgumentNode argumentNode = (ArgumentNode)argumentObject;
            String probeId = argumentNode.getDescriptor().getDescription();
            if (probeId != null) {
                return this.getProbeIcon(probeId, argumentNode);
            }
        }
        return null;
    }

    public Icon getOverlayIcon(StackNode operSpecNode) {
        return null;
    }

    /**
     * Returns null when there is no root selection or it has no reset action.
     */
    protected RootSpec getRootSpec() {
        RootResetAction rootResetAction;
        RootSelection rootSelection = this.getRootSelection();
        if (rootSelection != null && (rootResetAction = rootSelection.getRootResetAction()) != null) {
            return rootResetAction.getRootSpec();
        }
        return null;
    }

    @Override
    public boolean isRecorded(SnapshotData.RecordedState recordedState) {
        return false;
    }

    /**
     * Details are offered only in an online session and only for StackNodes that have a method.
     */
    protected DetailsProvider getDetailsProvider(DefaultMutableTreeNode selectedTreeNode) {
        if (((SessionFrame)this.getFrame()).getModel().isOnline() && this.isMethodNode(selectedTreeNode)) {
            return this.createNodeDetails((StackNode)selectedTreeNode);
        }
        return null;
    }

    private boolean isMethodNode(DefaultMutableTreeNode selectedTreeNode) {
        return selectedTreeNode instanceof StackNode && ((StackNode)selectedTreeNode).hasMethod();
    }

    protected NodeDetails createNodeDetails(StackNode probeNode) {
        return null;
    }

    public void addNodeData(DefaultMutableTreeNode defaultMutableTreeNode, Set<Object> set) {
    }

    /**
     * Returns 0 for views with a complete tree and -1 otherwise.
     */
    public float getTimeRatio(StackNode node) {
        if (this.hasCompleteTree()) {
            return 0.0f;
        }
        return -1.0f;
    }

    public String getFilteredNodeText(boolean filter) {
        if (filter) {
            return "direct calls to methods of unprofiled classes";
        }
        return "filtered call stacks";
    }

    /**
     * Returns false when the filter panel is not a text filter.
     */
    public boolean matchesFilter(String filterText) {
        FilterPanel filterPanel = this.getFilterPanel();
        if (filterPanel instanceof FilterPanel.TextFilter) {
            return ((FilterPanel.TextFilter)filterPanel).matches(filterText);
        }
        return false;
    }

    public boolean isIncompleteTree() {
        return !this.isCompleteTree();
    }

    public void resetRoot() {
        this.getRootSelection().getRootResetAction().resetRoot();
    }

    public boolean hasFilterText() {
        String filterText = this.getFilterPanel().getFilterText();
        return filterText != null && !filterText.isEmpty();
    }

    protected void addAnalyses(List<AnalysisItem> list) {
        list.add(new TreeAnalysis());
        list.add(new NodeAnalysis());
        list.add(new PathAnalysis());
    }

    protected int getHiddenNodeCount() {
        StatsAction holder = this.getTreeHolder().getCurrentHolder();
        if (holder != null) {
            return holder.getHiddenNodeFilters().size();
        }
        return 0;
    }

    /**
     * Same waiting sequence as expandForExport but without fetching the entire tree first.
     */
    protected void expandAllForExport() {
        SwingLafUtils.runOnEventQueue(() -> {
            this.expandBacktraceOutput();
            FrontendUtil.runLater(() -> this.expandAll(this.getTreeHolder().getCurrentHolder().getTree()));
            this.expandBacktraceOutput();
        });
    }

    public boolean isMergedView() {
        return false;
    }

    @Override
    protected ExpansionModel getExpansionModel() {
        return this.getAnalysisModel();
    }

    @Override
    public TreeMapView getTreeMapView() {
        return this.getCurrentTreeMap();
    }

    @Override
    public ViewSettings getViewSettings() {
        return this.getSettings();
    }

    @Override
    public BaseView getView() {
        return this.getCpuView();
    }

    /**
     * One daemon thread per view, created on the first search. run() waits on the thread's
     * monitor, searchWith stores the mode and wakes it, and each round runs matchMode and reports
     * to the handler; searchRunning is cleared in finally so the next search() call can start
     * another round.
     */
    private class QuickSearchThread
    extends Thread {
        private QuickSearchMode pendingMode;
        private boolean started = false;

        public QuickSearchThread() {
            this.setDaemon(true);
            this.setName("Quicksearch daemon thread for " + AbstractCallTreeView.this.getName());
        }

        public synchronized void searchWith(QuickSearchMode mode) {
            this.pendingMode = mode;
            this.notify();
        }

        /**
         * Runs on the event thread via invokeLater from profilingDataAvailable; it resets
         * searchRow, adds the subtree to the holder, and wakes loadChildren, which is waiting on
         * this monitor.
         */
        public synchronized void dataReceived(CallTreeResult query) {
            AbstractCallTreeView.this.searchRow = -1;
            AbstractCallTreeView.this.treeManager.getCurrentHolder().addData(query);
            this.notify();
        }

        /**
         * Both this and run() hold the thread's monitor, so either started is already true or the
         * wait ends with run()'s notify.
         */
        public synchronized void waitUntilStarted() {
            if (!this.started) {
                try {
                    this.wait();
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
            }
        }

        /**
         * The first pass sets started and notifies waitUntilStarted; every pass then waits for
         * searchWith. An interrupt ends the thread, while an exception in a round is printed and
         * the loop carries on.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    if (!this.started) {
                        this.started = true;
                        this.notify();
                    }
                    try {
                        this.wait();
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
                AbstractCallTreeView.this.searchRunning = true;
                try {
                    boolean movedSelection = this.matchMode(this.pendingMode);
                    AbstractCallTreeView.this.quickSearch.searchDone(movedSelection);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    AbstractCallTreeView.this.searchRunning = false;
                }
            }
        }

        /**
         * The walk starts at the current match, else the tree's selection, else the root. NEXT and
         * PREVIOUS move one node first, while NORMAL tests the start node itself. A NORMAL search
         * that had a start point and fails retries from the root, and NEXT or PREVIOUS report true
         * even without a match.
         */
        private boolean matchMode(QuickSearchMode mode) {
            StatsAction oldActiveHolder = AbstractCallTreeView.this.treeManager.getCurrentHolder();
            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)oldActiveHolder.getModel().getRoot();
            TreePath oldSelectedPath = oldActiveHolder.getTree().getSelectionPath();
            if (AbstractCallTreeView.this.selectedPath == null && oldSelectedPath != null) {
                AbstractCallTreeView.this.selectedPath = oldSelectedPath;
            }
            DefaultMutableTreeNode startNode = AbstractCallTreeView.this.selectedPath == null ? rootNode : (DefaultMutableTreeNode)AbstractCallTreeView.this.selectedPath.getLastPathComponent();
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT) {
                startNode = startNode.getNextNode();
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                startNode = startNode.getPreviousNode();
            }
            return this.searchFrom(startNode, AbstractCallTreeView.this.searchCriteria, oldActiveHolder, mode) || mode == QuickSearchMode.QUICKSEARCH_NORMAL && AbstractCallTreeView.this.selectedPath != null && this.searchFrom(rootNode, AbstractCallTreeView.this.searchCriteria, oldActiveHolder, mode) || mode != QuickSearchMode.QUICKSEARCH_NORMAL;
        }

        /**
         * Walks nodes in pre-order, backwards for PREVIOUS, until the end of the tree or an abort.
         * For a filtered node the parent's children are requested and the walk resumes from a
         * neighbour captured before the request. A match needs a method signature and text
         * accepted by the matcher; it becomes the current match and is shown on the event thread.
         */
        private boolean searchFrom(DefaultMutableTreeNode startNode, SearchCriteria searchCriteria, StatsAction oldActiveHolder, QuickSearchMode mode) {
            TreePath oldSearchSelectedPath = AbstractCallTreeView.this.selectedPath;
            while (startNode != null && !AbstractCallTreeView.this.searchAborted) {
                if (startNode instanceof StackNode) {
                    StackNode canvasNode = (StackNode)startNode;
                    if (CallTreeNode.isFiltered(canvasNode.getCallTreeNode())) {
                        DefaultMutableTreeNode nextNode = mode == QuickSearchMode.QUICKSEARCH_PREVIOUS ? startNode.getNextNode() : startNode.getPreviousNode();
                        if (this.loadChildren(oldActiveHolder, (StackNode)canvasNode.getParent())) {
                            if (nextNode == null) {
                                System.err.println("null node");
                                return false;
                            }
                            startNode = nextNode;
                        }
                    } else if (canvasNode.getMethodSignature() != null && QuickSearchMatcher.matches(canvasNode.getText(), AbstractCallTreeView.SEARCH_STOP_CHARS, searchCriteria)) {
                        AbstractCallTreeView.this.selectedPath = new TreePath(canvasNode.getPath());
                        this.showResult(oldActiveHolder, oldSearchSelectedPath);
                        return true;
                    }
                }
                startNode = mode == QuickSearchMode.QUICKSEARCH_PREVIOUS ? startNode.getPreviousNode() : startNode.getNextNode();
            }
            return false;
        }

        /**
         * searchRow is assigned while holding the view's lock, the same lock
         * profilingDataAvailable uses. A positive id makes the thread wait on its own monitor;
         * dataReceived needs that monitor too, so its notify cannot arrive before the wait starts.
         * A non-positive id returns false without waiting.
         */
        private synchronized boolean loadChildren(StatsAction oldActiveHolder, StackNode quickSearchNode) {
            synchronized (AbstractCallTreeView.this) {
                AbstractCallTreeView.this.searchRow = oldActiveHolder.requestChildren(quickSearchNode, 10, 0, false);
            }
            if (AbstractCallTreeView.this.searchRow > 0) {
                try {
                    this.wait();
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                return true;
            }
            return false;
        }

        /**
         * On the event thread, highlights the new match, repaints the node of the previous match
         * so its highlight is removed, and reveals the new one.
         */
        private void showResult(StatsAction oldActiveHolder, TreePath oldSearchSelectedPath) {
            SwingUtilities.invokeLater(() -> {
                JTree tree = oldActiveHolder.getTree();
                NodeRenderer renderer = (NodeRenderer)tree.getCellRenderer();
                renderer.setSearchMatch(AbstractCallTreeView.this.quickSearch.getPattern(), AbstractCallTreeView.this.selectedPath);
                if (oldSearchSelectedPath != null) {
                    oldActiveHolder.getModel().nodeChanged((TreeNode)oldSearchSelectedPath.getLastPathComponent());
                }
                AbstractCallTreeView.this.createSortActions();
            });
        }
    }

    /**
     * Maps the view's sort mode to a column: the count column is 1 without a scale, 2 with a
     * scale, and 3 with a scale and an average column, where 2 is the average. Sort mode 1 means
     * the value column unless it is the count column, because the count check comes first. Values
     * sort descending, ties fall back to ascending node text, and reverse sort negates the whole
     * result.
     */
    public class NodeComparator
    implements Comparator {
        /**
         * Equality is identity, so two comparator instances are never equal.
         */
        @Override
        public boolean equals(Object object) {
            return object == this;
        }

        @Override
        public int compare(Object node1, Object node2) {
            return this.compareNodes((StackNode)node1, (StackNode)node2);
        }

        public int compareNodes(StackNode treeNode1, StackNode treeNode2) {
            int sortType = 0;
            int tmpSortType1 = -1;
            int tmpSortType2 = -1;
            if (AbstractCallTreeView.this.showsScale()) {
                if (AbstractCallTreeView.this.showsAverageColumn()) {
                    tmpSortType2 = 2;
                    tmpSortType1 = 3;
                } else {
                    tmpSortType1 = 2;
                }
            } else {
                tmpSortType1 = 1;
            }
            int type = AbstractCallTreeView.this.getSortMode();
            if (type == tmpSortType1) {
                int invoc2 = treeNode1.getCallTreeNode().getCount();
                sortType = Integer.compare(treeNode2.getCallTreeNode().getCount(), invoc2);
            } else if (type == 1) {
                long time1 = treeNode1.getCallTreeNode().getValue();
                sortType = Long.compare(treeNode2.getCallTreeNode().getValue(), time1);
            } else if (type == tmpSortType2) {
                int invoc1 = treeNode1.getCallTreeNode().getCount();
                int invoc2 = treeNode2.getCallTreeNode().getCount();
                long time1 = treeNode1.getCallTreeNode().getValue();
                long time2 = treeNode2.getCallTreeNode().getValue();
                // A count of zero leaves the value undivided. For example, 900 over 3 calls gives
                // 300 and 500 over 1 call gives 500, so the second node comes first.
                if (invoc1 != 0) {
                    time1 /= (long)invoc1;
                }
                if (invoc2 != 0) {
                    time2 /= (long)invoc2;
                }
                sortType = Long.compare(time2, time1);
            }
            if (sortType == 0) {
                sortType = treeNode1.getText().compareTo(treeNode2.getText());
            }
            return sortType * (AbstractCallTreeView.this.isReverseSort() ? -1 : 1);
        }
    }
}
