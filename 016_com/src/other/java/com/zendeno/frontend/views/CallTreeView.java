/*
 * Abstract base for Swing views that show a profiling call tree in a tree table, built from a root
 * Backtrace and swapped onto the container's active tree holder. Data flows from setRoot or
 * setRootAndSearch through updateRoot and updateTree: buildModel lets a CallTreeBuilder visit the
 * root, rerender gathers the paths to restore, and applyModel installs the sorted model later on
 * the event thread. Navigation keeps CallTreeState snapshots in a CallTreeNavigationHistory;
 * applyState stages pendingState and pendingSearchTrace, which the next rerender and applyModel
 * consume once. Quick search runs on a daemon QuickSearchThread that walks nodes and waits while
 * missing children are fetched.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.MessageChoice;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.gui.UiUpdateSupport;
import com.welneria.framework.gui.actions.ActionCollector;
import com.welneria.framework.gui.balloon.BalloonTip;
import com.welneria.framework.gui.history.NavigationHistory;
import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkEvent;
import com.welneria.framework.gui.hyperlink.HyperlinkListener;
import com.welneria.framework.gui.navigation.Navigable;
import com.welneria.framework.gui.quicksearch.QuickSearchMatcher;
import com.welneria.framework.gui.quicksearch.QuickSearchOptions;
import com.welneria.framework.gui.quicksearch.QuickSearchPanel;
import com.welneria.framework.gui.quicksearch.QuickSearchTree;
import com.welneria.framework.gui.quicksearch.QuickSearchType;
import com.welneria.framework.gui.quicksearch.QuickSearchable;
import com.welneria.framework.gui.table.ColumnWidths;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.tree.ExtendedTree;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.cli.CommandLineOption;
import com.zendeno.common.PayloadDescriptor;
import com.zendeno.common.SeriesChangeEvent;
import com.zendeno.session.Session;
import com.zendeno.common.series.DataSeries;
import com.zendeno.common.series.legend.LegendProvider;
import com.zendeno.common.settings.ExportFormat;
import com.zendeno.settings.MessageFlag;
import com.zendeno.core.annotation.HelpBacktrace;
import com.zendeno.core.calltree.Backtrace;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.calltree.ExecutionSite;
import com.zendeno.core.calltree.MethodInfo;
import com.zendeno.core.calltree.MethodLocation;
import com.zendeno.core.protocol.ProtocolCommand;
import com.zendeno.core.protocol.SessionType;
import com.zendeno.core.protocol.params.AggregationSettings;
import com.zendeno.core.protocol.params.CallSiteMode;
import com.zendeno.core.protocol.params.ExecutionSitesRequest;
import com.zendeno.core.protocol.params.ExpandRequest;
import com.zendeno.core.protocol.params.ProfilingMethod;
import com.zendeno.core.protocol.params.SearchOptions;
import com.zendeno.core.protocol.params.ViewParameters;
import com.zendeno.core.protocol.replies.ExecutionSitesReply;
import com.zendeno.core.protocol.replies.ExpandReply;
import com.zendeno.core.protocol.replies.ProgressReply;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.SessionManager;
import com.zendeno.frontend.base.view.AbstractViewSection;
import com.zendeno.frontend.base.view.CallSiteHyperlink;
import com.zendeno.frontend.base.view.DetailProvider;
import com.zendeno.frontend.base.view.ExecutionSiteHyperlink;
import com.zendeno.frontend.base.view.FilterSpec;
import com.zendeno.frontend.base.view.FilterType;
import com.zendeno.frontend.base.view.MoreHyperlink;
import com.zendeno.frontend.base.view.RecordingHyperlink;
import com.zendeno.frontend.base.view.RootHyperlink;
import com.zendeno.frontend.base.view.ViewProperties;
import com.zendeno.frontend.base.view.hyperlink.HyperlinkNode;
import com.zendeno.frontend.base.view.hyperlink.ProbeHyperlink;
import com.zendeno.frontend.base.view.mode.ValueMode;
import com.zendeno.frontend.base.view.scope.ViewScope;
import com.zendeno.frontend.base.view.scope.ViewScopeKind;
import com.zendeno.frontend.base.view.settings.SettingsPanelFactory;
import com.zendeno.frontend.base.view.tree.AbstractTreeView;
import com.zendeno.frontend.base.view.tree.CallTreeTable;
import com.zendeno.frontend.tree.expansion.ExpansionDialog;
import com.zendeno.frontend.base.view.tree.TreeDecorator;
import com.zendeno.frontend.base.view.tree.TreeModelBase;
import com.zendeno.frontend.base.view.tree.actions.ViewAction;
import com.zendeno.frontend.config.view.AbstractViewSettings;
import com.zendeno.frontend.config.view.ViewSettings;
import com.zendeno.frontend.views.AggregationView;
import com.zendeno.frontend.views.NavigableView;
import com.zendeno.frontend.views.ProbeViewProvider;
import com.zendeno.frontend.views.RootBacktraceProvider;
import com.zendeno.frontend.views.ViewSection;
import com.zendeno.frontend.views.probe.ProbeTooltipProvider;
import com.zendeno.frontend.views.probe.ProbeView;
import com.zendeno.frontend.views.probe.ProbeViewContainer;
import com.zendeno.frontend.probe.calltree.ProbeCallTreeView;
import com.zendeno.frontend.views.probe.nodes.ProbeTreeNode;
import com.zendeno.frontend.views.probe.panel.ProbeCallTreePanel;
import com.zendeno.frontend.views.profiling.ProbeFormatting;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.profiling.calltree.actions.CallSiteAction;
import com.zendeno.frontend.views.profiling.calltree.actions.CutAction;
import com.zendeno.frontend.views.profiling.calltree.actions.ExecutionAction;
import com.zendeno.frontend.views.profiling.calltree.actions.ExportAction;
import com.zendeno.frontend.views.profiling.calltree.actions.HideNodeAction;
import com.zendeno.frontend.views.profiling.calltree.actions.HotspotAction;
import com.zendeno.frontend.views.profiling.calltree.actions.LegendAction;
import com.zendeno.frontend.views.profiling.calltree.actions.RootAction;
import com.zendeno.frontend.views.profiling.calltree.actions.ScopeSelectorAction;
import com.zendeno.frontend.views.profiling.calltree.actions.SearchAction;
import com.zendeno.frontend.views.profiling.calltree.hidden.HiddenNode;
import com.zendeno.frontend.views.profiling.calltree.hidden.HiddenNodeFilter;
import com.zendeno.frontend.views.profiling.calltree.hidden.NodeFilterDialog;
import com.zendeno.frontend.views.profiling.details.CallTreeDetailProvider;
import com.zendeno.frontend.views.profiling.details.DetailTarget;
import com.zendeno.frontend.views.profiling.hotspots.CallSiteFilter;
import com.zendeno.frontend.views.profiling.hotspots.HotspotsView;
import com.zendeno.frontend.views.profiling.hotspots.annotators.CountNodeAnnotator;
import com.zendeno.frontend.views.profiling.hotspots.annotators.MethodNodeAnnotator;
import com.zendeno.frontend.views.profiling.hotspots.annotators.NodeAnnotator;
import com.zendeno.frontend.views.profiling.hotspots.annotators.PercentNodeAnnotator;
import com.zendeno.frontend.views.profiling.hotspots.annotators.SessionNodeAnnotator;
import com.zendeno.frontend.views.profiling.hotspots.annotators.TimeNodeAnnotator;
import com.zendeno.frontend.views.profiling.renderers.CountCellRenderer;
import com.zendeno.frontend.views.profiling.shared.actions.FilterAction;
import com.zendeno.frontend.views.profiling.shared.actions.RendererOptionsAction;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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
 * Base class for views containing call trees.
 */
abstract public class CallTreeView extends AbstractTreeView<MainFrame>
        implements QuickSearchable, HyperlinkListener, DetailTarget, NavigableView, RootBacktraceProvider {
    /**
     * One shared ViewScope of kind DEFAULT, created once when the class loads and reused by every
     * caller that refers to it.
     */
    public static final ViewScope defaultFilter=new ViewScope(ViewScopeKind.DEFAULT);

    /**
     * Property key "expandbacktraces"; prepareCommandLineExport reads it from the export
     * properties, and expandBacktracesParam uses the same text as its option name, so the two stay
     * in step.
     */
    protected final static String expandBacktracesOption="expandbacktraces";
    
    /**
     * Describes the expandbacktraces option with the accepted values "true|false" and a help text
     * taken from the message bundle.
     */
    protected final static CommandLineOption expandBacktracesParam=new CommandLineOption(expandBacktracesOption, "true|false",
            FrontendMessages.getMessage("expand.backtraces.help.console"));
    
    public final static long refreshIntervalMillis=1000;
    
    /**
     * Created in createComponents rather than in the constructor, so any method that dereferences
     * it needs createComponents to have run first.
     */
    private CallTreeContainer treeContainer;
    /**
     * Maps TreePaths of an old model onto nodes of a new one; applyModel passes it to TreeUtil
     * when restoring expansion and selection and calls its buildPath for pendingSelectionPath.
     */
    private TreePathBuilder hyperlinkHandler;
    /**
     * True only while rerender runs inside updateTree or rerenderTree; rerender merely schedules
     * applyModel, so the flag is already false again when the new model is installed.
     */
    private boolean treeUpdating=false;

    /**
     * This action and the action fields below are assigned in initActions and stay null before it
     * runs; scopeSelector and hideNodeAction are created only when supportsHiding() is true.
     */
    private RootAction rootAction;
    
    private HotspotAction hotspotAction;

    private ExecutionAction executionAction;
    
    private CallSiteAction callSiteAction;
    
    private CutAction cutAction;
    
    private ExportAction exportAction;
    
    private FilterAction filterAction;
    
    /**
     * Set from createComparator(), which returns null in this class; while it is null, sortModel
     * hands models back unchanged.
     */
    private NodeComparator sortComparator;
    
    private QuickSearchPanel quickSearch;
    
    /**
     * Current quick search match; the search thread writes it and restoreSelection reads it on the
     * event thread, and applyModel maps it onto each new model or drops it when it no longer fits.
     */
    private TreePath selectedPath;
    
    /**
     * Keeps performQuickSearch from starting a search while one is running; the search thread
     * clears it in its finally block and resetViewState clears it as well.
     */
    private boolean quickSearching=false;
    
    /**
     * Checked on every step of the searchFrom loop; cancelQuickSearch sets it and
     * resumeQuickSearch clears it.
     */
    private boolean quickSearchCancelled=false;
    
    /**
     * Last options given to performQuickSearch; search reads this field when it starts a pass, so
     * options stored during a running search take effect on the next pass.
     */
    private QuickSearchOptions quickSearchOptions;
    
    /**
     * Created on the first quick search and kept for the life of the view; later searches reuse
     * it.
     */
    private QuickSearchThread quickSearchThread;
    
    /**
     * Shown by prepareExport; the export runnable hides and disposes it on the event thread in its
     * finally block.
     */
    private ProgressDialog progressDialog;
    
    private RendererOptionsAction treeRenderer;
    
    private ViewAction scopeSelector;
    
    private HideNodeAction hideNodeAction;
    
    /**
     * Created on the first showNodeFilterDialog call and reused afterwards.
     */
    private NodeFilterDialog nodeFilterDialog;

    private SearchAction searchAction;

    private LegendAction legendAction;
    
    /**
     * Built in buildToolBar only when supportsHiding() is true; updateHideNodeAction shows it only
     * while the active holder has hidden nodes.
     */
    private JButton filterButton;

    /**
     * Holds the column that createColumnModel adds last, headed by getHotspotHeader(); rerender
     * refreshes its header each time a model is replaced.
     */
    private TableColumn averageColumn;

    /**
     * When set, getSelectedCallStack adds it to the selection, and the next applyModel maps it
     * onto the new model, selects it and clears it.
     */
    private TreePath pendingSelectionPath;

    /**
     * Holder pinned by applyScope; getActiveTreeHolder prefers it over the container's active
     * holder, and rerender reads it to decide whether live paths are copied and then clears it.
     */
    private CallTreeHolder activeTree;

    /**
     * Staged by applyState; updateTree takes and clears it, and uses it only when no explicit
     * search trace is given.
     */
    private List<MethodLocation> pendingSearchTrace;

    /**
     * Set by markTreeDirty; the next setRoot passes it as keepSelection and updateRoot clears it.
     */
    private boolean reloadPending;

    /**
     * Navigation state whose selected and expanded paths replace the live ones in the next
     * rerender, which then clears it; until then getCurrentCallStack reports its call stack.
     */
    private CallTreeState pendingState;

    /**
     * Path of the last call site or execution site hyperlink; captureStateFromTree takes the
     * backtraces of this path instead of the selection and then clears it.
     */
    private TreePath pendingPath;

    /**
     * Back/forward history; applyModel writes the tree state into its current entry once per
     * entry, guarded by the entry's captured flag.
     */
    private CallTreeNavigationHistory navigationStack;

    /**
     * Replaced by createState() on construction and in clearView, and by a copy of the restored
     * state in applyState.
     */
    private CallTreeState currentState;

    /*
     * Indicates that the state is currently being updated in response to an
     * navigation action.
     */
    private boolean updatingFromRunnable;

    /**
     * FrameChooserDialog created the first time chooseFrame has more than one frame to offer, then
     * reused.
     */
    private FrameChooserDialog getProfilingSessionRef;

    /**
     * Last root handed to buildModel, possibly null; getRootNodeHolder returns it.
     */
    private Backtrace currentRootCallSite;

    /**
     * Created by the full-export runnable and counted down by notifyExpansionDone; null whenever
     * no full export is waiting.
     */
    private CountDownLatch expansionLatch;

    /**
     * Uses the parent section's view properties.
     */
    public CallTreeView(ViewSection parent) {
        this(parent, parent.getViewProperties());
    }

    public CallTreeView(ViewSection parent, ViewProperties<MainFrame> props) {
        super(parent, props);
        
        // createState is an overridable call made from the constructor, so a subclass override
        // runs before that subclass's own field initializers have been applied.
        hyperlinkHandler=new TreePathBuilder(this);
        navigationStack=new CallTreeNavigationHistory();
        currentState=createState();
    }

    /**
     * Returns the same history whatever mouse event is passed.
     */
    @Override
    public NavigationHistory getNavigationHistory(MouseEvent e) {
        return navigationStack;
    }

    @Override
    public Backtrace getRootNodeHolder() {
        return currentRootCallSite;
    }

    public ProfilingSession getProfilingSession() {
        return ((MainFrame)getOwnerFrame()).getProfilingSession();
    }

    /**
     * Each getter in this group returns the action field assigned in initActions and returns null
     * before initActions runs.
     */
    public ViewAction getTreeModelHolder() {
        return rootAction;
    }
    
    public HotspotAction getCallSiteAction() {
		return hotspotAction;
	}
    
    public ExecutionAction getExecutionSiteAction() {
		return executionAction;
	}
    
    public CallSiteAction getCallSiteHotspotAction() {
		return callSiteAction;
	}
    
    public CutAction getExpandAction() {
		return cutAction;
	}
    
    public ExportAction getFilterAction() {
		return exportAction;
	}
    
    public RendererOptionsAction getRendererHolder() {
        return treeRenderer;
    }
    
    /**
     * Null unless supportsHiding() was true when initActions ran.
     */
    public ViewAction getTreeModelHolderRaw() {
		return scopeSelector;
	}
    
    public HideNodeAction getCutAction() {
        return hideNodeAction;
    }
    
    /**
     * Empty in this class.
     */
    public void refreshStatus() {}

    /**
     * Fetch the entire tree before exporting if required.
     * @param exportMode the export format
     */
    @Override
    protected void prepareExport(ExportFormat exportMode) {
        // For a full export of a tree with top-level nodes, the runnable handed to the
        // ProgressDialog blocks on expansionLatch until notifyExpansionDone counts it down, either
        // after the last expansion reply of expandAllSnapshot or at the end of an updateTree.
        super.prepareExport(exportMode);
        
        if (isFullExport() && !isTreeEmpty()) {
            // The latch is created before showFetchingTreeDialog is queued, so a countDown from
            // the expansion replies cannot arrive before a latch exists.
            Runnable runnable=() -> {
                try {
                    expansionLatch=new CountDownLatch(1);

                    // showFetchingTreeDialog expands only when isCompleteTree() is true; otherwise
                    // the latch waits for the next notifyExpansionDone from updateTree.
                    ComponentBinder.invokeLater(this::showFetchingTreeDialog);

                    try {
                        expansionLatch.await();
                        expansionLatch=null;
                    }
                    catch (InterruptedException eIgnore) {
                    }
                }
                finally {
                    // Runs in finally so the dialog is hidden and disposed even when the wait is
                    // interrupted.
                    ComponentBinder.runOnEdt(() -> {
                        progressDialog.setVisible(false);
                        progressDialog.dispose();
                    });
                }
            };

            progressDialog=new ProgressDialog(getOwnerWindow(), "ZendeNo", false, FrontendMessages.getMessage("fetching.entire.tree.label"), null, false,
                    runnable, null);

            progressDialog.setVisible(true);
        }
    }

    /**
     * Looks only at the root's direct children of the active holder's model; a root with no
     * top-level nodes counts as empty.
     */
    protected boolean isTreeEmpty() {
        return ((DefaultMutableTreeNode)getTreeContainer().getActiveHolder().getModel().getRoot()).getChildCount()==0;
    }

    @Override
    public void hyperlinkInvoked(HyperlinkEvent e) {
        // Closes the quick search panel first, so any search highlight is gone before the click is
        // handled.
        getQuickSearchPanel().close();
        
        // Liveness is read once here; call site and execution site links need a live session and
        // otherwise show a warning dialog.
        boolean available=((MainFrame)getOwnerFrame()).getSessionManager().isAlive();
        
        Hyperlink hyperlink=e.getHyperlink();
        
        // The event's data is taken to be the TreePath of the clicked hyperlink node.
        TreePath path=(TreePath)e.getData();
        
        if (hyperlink instanceof CallSiteHyperlink) {
            if (available) {
                showCallSite((CallSiteHyperlink)hyperlink, path);
            }
            else {
                Dialogs.showMessage(this,
                    FrontendMessages.getMessage("call.site.unavailable.alert"),
                    FrontendMessages.getMessage("call.site.unavailable.message"),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (hyperlink instanceof ExecutionSiteHyperlink) {
            if (available) {
                showExecutionSite((ExecutionSiteHyperlink)hyperlink, path);
            }
            else {
                Dialogs.showMessage(this,
                    FrontendMessages.getMessage("execution.site.unavailable.alert"),
                    FrontendMessages.getMessage("execution.site.unavailable.message"),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (hyperlink instanceof RootHyperlink) {
            handleRootHyperlink();
        }
        else if (hyperlink instanceof MoreHyperlink) {   
            handleHyperlink(e);
        }
        else if (hyperlink instanceof ProbeHyperlink) {
            openProbeCallTree(e, (ProbeHyperlink)hyperlink);
        }
        else if (hyperlink instanceof RecordingHyperlink) {
            ((MainFrame)getOwnerFrame()).getSessionManager().startRecording();
        }
    }

    /**
     * Only a HotspotsView reacts, by opening its root selector; other views ignore root links.
     */
    protected void handleRootHyperlink() {
        if (this instanceof HotspotsView) {
            ((HotspotsView)this).getRootSelector().selectRoot();
        }
    }

    /**
     * Uses the first ProbeViewProvider whose getProbeView returns a view for the link's probe
     * number, then stops because of the break at the end of the loop.
     */
    private void openProbeCallTree(HyperlinkEvent e, ProbeHyperlink hyperlink) {
        int number=hyperlink.getProbeNumber();
        
        for (Iterator iterator=((MainFrame)getOwnerFrame()).getProfilingSession().getViews(ProbeViewProvider.class).iterator(); iterator.hasNext();) {
            ProbeViewProvider view=(ProbeViewProvider)iterator.next();
            
            ProbeView node=view.getProbeView(number);
            
            if (node==null) continue;
            
            ProbeViewContainer refresher=node.getViewPanel().getContainer();

            ProbeCallTreePanel probeView=(ProbeCallTreePanel)refresher.getPanel(ProbeCallTreeView.class);
            
            // The probe call tree panel is marked as updating for the duration of navigateTo and
            // reset in finally, so an exception during navigation still clears the mark.
            if (probeView!=null)
                probeView.setUpdating(true);
            
            try {
                ((MainFrame)getOwnerFrame()).getProfilingSession().getNavigator().navigateTo((Navigable)node);
            }
            finally {
                if (probeView!=null)
                    probeView.setUpdating(false);
                else
                    probeView=(ProbeCallTreePanel)refresher.getPanel(ProbeCallTreeView.class);
            }
            
            if (probeView!=null) {
                // The chain is built from the parent of the clicked hyperlink node, that is the
                // call tree node the link belongs to; buildNodeChain turns its path into method
                // locations without the root.
                List list=buildNodeChain((CallTreeNode)((HyperlinkNode)((TreePath)e.getData())
                    .getLastPathComponent()).getParent());
                
                FilterSpec filter=getFilterSpec();
                
                // The probe tree is opened with this view's scope, parameters, call site mode,
                // filter text and options, export settings, average call stacks and call site
                // filter.
                probeView.openCallTree(list, getTreeFilterKind(),
                        getViewParameters(), getCallSiteMode(), filter.getFilterText(), filter.getFilterOptions(),
                        exportAction.getExportSettings(),getCurrentAverageCallStacks(), getCallSiteFilter());

                refresher.showPanel(ProbeCallTreeView.class);
            }
            
            break;
        }
    }
    
    /**
     * Return the call site filter for this view.
     * 
     * @return the call site filter for this view, may be <code>null</code>.
     */
    protected CallSiteFilter getCallSiteFilter() {
    	// This class supplies no call site filter.
    	return null;
    }
    
    /**
     * Query whether this call tree view type can display execution sites.
     * 
     * @return <code>true</code> if execution sites can be shown.
     */
    public boolean canShowExecutionSites() {
    	// Needs a JFR session and a call site mode other than RUNNING; with the default mode ALL
    	// this holds for every JFR session.
    	return getSessionState().isJfr() && getCallSiteMode()!=CallSiteMode.RUNNING;
    }
    
    /**
     * Return the call site mode of this view.
     * 
     * @return the call site mode.
     */
    public CallSiteMode getCallSiteMode() {
    	// Returns ALL in this class.
    	return CallSiteMode.ALL;
    }

    /**
     * In this class it only records the path, which the next captureStateFromTree consumes.
     */
    public void showCallSite(CallSiteHyperlink callSite, TreePath path) {
    	pendingPath=path;
    }

    public void showExecutionSite(ExecutionSiteHyperlink execution, TreePath path) {
        // First asks this window's session with anchor 0; if that returns nothing, every main
        // frame, this one included, is asked with this session's timestamp as anchor.
        List list = fetchExecutionSites(execution, ((MainFrame)getOwnerFrame()).getSessionManager(), 0);

        // Stays null when the local lookup found sites, so showExecutionSites gets a null frame in
        // that case.
        MainFrame target=null;
        
        if (list.isEmpty()) {
            List<MainFrame> frames = new ArrayList<>();
            long timeStamp = ((MainFrame)getOwnerFrame()).getDataManager().getTimestamp();

            Map<MainFrame, List<ExecutionSite>> map=new HashMap<>();

            // The per-frame results are kept in the map so the chosen frame's list does not have
            // to be fetched again.
            for (MainFrame frame : FrontendApplication.getInstance().getMainFrames()) {
                List<ExecutionSite> l = fetchExecutionSites(execution, frame.getSessionManager(), timeStamp);

                map.put(frame, l);

                if (!l.isEmpty()) {
                    frames.add(frame);
                }
            }

            if (frames.isEmpty()) {
                Dialogs.showMessage(this,
                        FrontendMessages.getMessage("execution.site.unavailable.alert"),
                        FrontendMessages.getText("execution.site.unavailable.remote.message",
                                "If the execution site is in a remote VM, open a snapshot of that VM or profile the remote VM.\n\n" +
                                "If the execution site has been recorded, ZendeNo will be able to jump to the execution site\n" +
                                "in that window.\n\n" +
                                "The same request tracking type that captured this call site must be active in the profiling settings for the remote VM."),
                        JOptionPane.WARNING_MESSAGE);

                return;
            }

            // One frame with results is used directly; two or more open the chooser, and a
            // cancelled chooser ends the call.
            target=chooseFrame(frames);
            
            if (target==null) return;
            
            list=map.get(target);
        }

        showExecutionSites(list, path, target);
    }

    /**
     * With anchor 0 a request is sent only if ExecutionSitesRequest.LOCAL_LOOKUP is set; otherwise
     * the method returns an empty list at once, for example when called with anchor 0 and
     * LOCAL_LOOKUP false.
     */
    private List<ExecutionSite> fetchExecutionSites(ExecutionSiteHyperlink execution, SessionManager sessionManager, long anchorTimeStamp) {
        if ((anchorTimeStamp!=0) || ExecutionSitesRequest.LOCAL_LOOKUP) {
            // Parameters and aggregation level come from the target session's AggregationView, not
            // from this view.
            AggregationView view0=sessionManager.getFrame().getProfilingSession().getView(AggregationView.class);

            AggregationSettings aggregationSettings=view0.getAggregationSettings();

            ViewParameters specification=view0.getParameterPanel().getParameters();

            ExecutionSitesRequest request=new ExecutionSitesRequest(specification,
                    execution.getSiteId(),
                    anchorTimeStamp,
                    aggregationSettings.getLevel());
            
            // Blocking call on the session connection; a null reply gives an empty list.
            ExecutionSitesReply reply=sessionManager.getConnection().executeSync(ProtocolCommand.GET_EXECUTION_SITES,
                    request,ExecutionSitesReply.class);

            if (reply!=null) {
                return reply.getExecutionSites();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Returns the section cast to ViewSection; getSection and several other methods route through
     * here.
     */
    public ViewSection getSessionState() {
        return (ViewSection)super.getSection();
    }

    /**
     * In this class it only records the path for the next state capture.
     */
    protected void showExecutionSites(List<ExecutionSite> list, TreePath path, MainFrame frame) {
        pendingPath=path;
    }

    /**
     * Returns null when the chooser is cancelled; a single candidate is returned without showing a
     * dialog.
     */
    protected MainFrame chooseFrame(List<MainFrame> list) {
        if (list.size()==1) {
            return list.get(0);
        }
        else {
            if (getProfilingSessionRef==null) {
                getProfilingSessionRef=new FrameChooserDialog(getOwnerWindow());
            }
        
            getProfilingSessionRef.setFrames(list);
            getProfilingSessionRef.setVisible(true);
            if (!getProfilingSessionRef.isCanceled()) {
                return getProfilingSessionRef.getSelectedFrame();
            }
            else {
                return null;
            }
        }
    }
    
    @Override
    protected boolean isTreeView() {
        return true;
    }
    
    /**
     * Starts expandAllSnapshot only when the tree holds complete data.
     */
    protected void showFetchingTreeDialog() {
        if (isCompleteTree()) {
            expandAllSnapshot();
        }
    }

    /**
     * Initiate the quick search dialog for the active tree.
     */
    @Override
    public void startQuickSearch() {
        // A complete tree uses the inherited search; a partial one shows the panel on the active
        // tree if that tree is a QuickSearchTree and does nothing when there is no active holder.
        if (isCompleteTree()) {
            super.startQuickSearch();
        }
        else {
            CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
            
            if (activeTreeHolder==null) return;
            
            ExtendedTree c=activeTreeHolder.getTree();
            
            if (c instanceof QuickSearchTree)
                quickSearch.show(c);
        }
    }

    @Override
    public void resumeQuickSearch() {
        // Clearing the flag lets the searchFrom loop run again after a cancel.
        quickSearchCancelled=false;
        
        ((QuickSearchTree)treeContainer.getActiveHolder().getTree()).setSearchActive(true);
    }

    /**
     * Perform the quick search.
     * 
     * @param options quick search options.
     * @return always <code>true</code>
     */
    @Override
    public synchronized boolean performQuickSearch(QuickSearchOptions options, QuickSearchType search_type) {
        // The options are stored even when a search is already running; the call then returns
        // without starting another pass.
        quickSearchOptions=options;
        
        if (!quickSearching) {
            quickSearching=true;
            
            quickSearch.searchStarted();

            // Start quicksearch thread if not already started
            if (quickSearchThread==null) {
                // Created lazily; awaitStart returns only after run() has set started and reached
                // wait(), because run holds the thread's monitor until it waits, so the notify
                // from beginSearch is not lost.
                quickSearchThread=new QuickSearchThread();
                quickSearchThread.start();
                quickSearchThread.awaitStart();
            }

            quickSearchThread.beginSearch(search_type);
        }
        
        return true;
    }

    protected synchronized void requestExpansion(CallTreeNode node, int levels, int ratioThreshold, Consumer<ExpandReply> callback) {
    	// Nodes without a server node are not sent to the profiled JVM.
    	if (node.getServerNode()==null) return;
    	
        // The chain identifies the node by method and line; in batch mode the level count is sent
        // as 0, otherwise as given, for example 3 levels interactively and 0 in batch.
        ExpandRequest request = new ExpandRequest(buildNodeChain(node),
                ratioThreshold,
                FrontendApplication.getInstance().isBatchMode() ? 0 : levels);

        ((MainFrame)getOwnerFrame()).getDataManager().execute(ProtocolCommand.EXPAND_HOTSPOT_NODE, request, ExpandReply.class, callback);
    }

    /**
     * Add the command line options of this view.
     * 
     * @param list list of command line options
     */
    @Override
    protected void addCommandLineOptions(List<CommandLineOption> list) {
        // Appends treeViewOption after the options contributed by the superclass.
        super.addCommandLineOptions(list);
        list.add(treeViewOption);
    }

    /**
     * Expand option
     * 
     * @param mode save mode
     * @property expandbacktraces whether the tree should be expanded and profiling data downloaded
     */
    protected void prepareCommandLineExport(ExportFormat mode, Properties properties) {
        // Applies to every format except CSV and only when the property is true; a missing
        // property counts as false.
        if ((mode!=ExportFormat.CSV) && getBooleanProperty(properties, expandBacktracesOption, false)) {
            // In the background: load all data, run expandAllSnapshot on the event thread, load
            // all data again, and then queue expandAll of the active tree.
            ComponentBinder.runInBackground(() -> {
                expandAllNodes();
        		
                ComponentBinder.runOnEdt(this::expandAllSnapshot);
                    
                expandAllNodes();

                ComponentBinder.invokeLater(() -> {
                    expandAll(getTreeContainer().getActiveHolder().getTree());
                });
            });
        }
    }
    
    protected void expandAllNodes() {
        ((MainFrame)getOwnerFrame()).getDataManager().loadAll();

        ComponentBinder.runOnEdt(() -> {
        });
    }

    /**
     * HTML and legacy text export expand all
     */
    protected void expandAllSnapshot() {
        // Issues one expansion request per top-level node with 0 levels and threshold 0; each
        // reply lowers the counter and the last one calls notifyExpansionDone.
        CallTreeHolder activeTreeHolder=getTreeContainer().getActiveHolder();

        DefaultMutableTreeNode node=(DefaultMutableTreeNode)
            activeTreeHolder.getTree().getModel().getRoot();

        int count=node.getChildCount();

        synchronized (activeTreeHolder) {
            // Starts at the number of top-level nodes: with 3 nodes the counter goes 3, 2, 1, 0
            // and the third reply releases the export latch. With no top-level nodes no request is
            // sent and nothing is released here.
            AtomicInteger rest=new AtomicInteger(count);

            for (int i=0;i<count;i++) {
                activeTreeHolder.expand((CallTreeNode)node.getChildAt(i), 0, 0, false, reply -> {
                        if (rest.decrementAndGet()==0) {
                            notifyExpansionDone();
                        }
                });
            }
        }
    }

    /**
     * Select and reveal the current quick search match.
     */
    private void restoreSelection() {
        if (selectedPath==null) return;
        
        // Called on the event thread, from applyModel or from the runnable queued by showMatch.
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        JTree tree=activeTreeHolder.getTree();
        
        ((CallTreeCellRenderer)tree.getCellRenderer()).setQuickSearchMatch(quickSearch.getSearchText(), selectedPath);
        
        // The container is told the expansion is a user request while makeVisible opens the
        // ancestors of the match.
        treeContainer.setUserExpansion(true);
        
        tree.makeVisible(selectedPath);
        
        treeContainer.setUserExpansion(false);
        
        tree.setSelectionPath(selectedPath);
        
        // Make selection visible
        tree.scrollPathToVisible(selectedPath);
        
        // Makes the model repaint the matched node so the renderer's highlight shows.
        activeTreeHolder.getModel().nodeChanged((TreeNode)selectedPath.getLastPathComponent());
    }

    /**
     * Cancel the search for the active tree even if it is running. Clears
     * all results in the active tree.
     */
    @Override
    public void cancelQuickSearch() {
        // Set before anything else so a running search thread stops at its next step.
        quickSearchCancelled=true;
        
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        if (activeTreeHolder!=null) {
            JTree tree=activeTreeHolder.getTree();
            
            ((CallTreeCellRenderer)tree.getCellRenderer()).clearQuickSearch();

            if (selectedPath!=null)
                activeTreeHolder.getModel().nodeChanged((TreeNode)selectedPath.getLastPathComponent());

            selectedPath=null;
            
            ((QuickSearchTree)tree).setSearchActive(false);
        }
        else {
            selectedPath=null;
        }
    }

    /**
     * Is quick search currently active.
     * 
     * @return <code>true</code> if quick search is active.
     */
    protected boolean isQuickSearchActive() {
        return quickSearch.isActive();
    }

    @Override
    public void refreshView() {
        // Runs the inherited refresh before updating the container.
        super.refreshView();
        
        treeContainer.updateView();
    }

    @Override
    public void resetViewState() {
        super.resetViewState();
        
        // Discards the trees and clears quickSearching, so the next performQuickSearch can start a
        // new pass.
        treeContainer.resetTrees();
        
        quickSearching=false;

        // Drops the pinned holder so the container's active holder is used again.
        activeTree=null;
        
        if (shouldRefreshOnReset()) {
            // Export settings are reset only when shouldRefreshOnReset() is true, which it is in
            // this class.
            exportAction.reset();
        }

	// searchAction is always created in initActions, but it is cleared only for views that report
	// hasSearch().
	if (hasSearch())
	    searchAction.clear();

        // Reapplies the legend to every call tree table.
        refreshAllTrees();
    }

    protected boolean shouldRefreshOnReset() {
        return true;
    }

    @Override
    public void clearView() {
        // The container shows a wait message, the current state starts over and the history is
        // emptied.
        super.clearView();        
        
        treeContainer.showMessage("expecting data, please wait ...",ProfilingSession.WAIT_ICON);
        
        currentState=createState();
        navigationStack.clear();
    }

    @Override
    public void showTerminated() {
        // Also disables the root action, since there is no data to choose a root from.
        treeContainer.showMessage("No data was received because the profiled JVM has terminated",CallTreeCellRenderer.TERMINATED_ICON);
        
        rootAction.setEnabled(false);
    }

    /**
     * Update the current state from the current view settings.
     */
    public void updateCurrentState() {
        // Copies the view parameters; backtrace states also take the average call stacks and the
        // search state of the parent view, which must then exist and have a search action.
        currentState.setViewParameters(getViewParameters());
        
        if (currentState instanceof BacktraceCallTreeState) {
            BacktraceCallTreeState state=(BacktraceCallTreeState)getCurrentState();
            
            state.setAverageCallStacks(getCurrentAverageCallStacks());
            state.setSearchState(getParentView().getSearchAction().getSearchState());
        }
    }

    protected CallTreeState createState() {
        return new CallTreeState(this);
    }

    public CallTreeState getCurrentState() {
        return currentState;
    }

    protected CallTreeNavigationHistory getNavigationState() {
        return navigationStack;
    }

    /**
     * Clear the navigation history.
     */
    public void resetNavigation() {
        navigationStack.clear();
    }

    protected void setPendingSearchTrace(List<MethodLocation> newSearchTrace) {
        pendingSearchTrace=newSearchTrace;
    }

    public void setPendingState(CallTreeState newState) {
        pendingState=newState;
    }

    /**
     * Apply a new scope to the current state and the tree container.
     */
    public void applyScope(ViewScope filter) {
        // The first scope a state receives goes through initScope, which also fills in parameters
        // and backtrace data.
        if (currentState.getScope()==null) {
            initScope(filter);
        }

        currentState.setScope(filter);

        // The scope was set to filter just before, so this asks filter.affects(filter); when that
        // holds and no holder is pinned, the active holder is pinned for the next rerender.
        if ((activeTree==null) && filter.affects(currentState.getScope())) {
            activeTree=treeContainer.getActiveHolder();
        }

        // The container switches its scope on the event thread; updating the hide action is queued
        // after that.
        ComponentBinder.runOnEdt(() ->  {
            treeContainer.showScope(filter);
        });

        ComponentBinder.invokeLater(this::updateHideNodeAction);
    }

    /**
     * Initialize the current state with a scope.
     *
     * @param newState the new scope.
     */
    protected void initScope(ViewScope newState) {
        // Same steps as updateCurrentState, plus setting the scope.
        currentState.setScope(newState);
        currentState.setViewParameters(getViewParameters());
        
        if (currentState instanceof BacktraceCallTreeState) {            
            BacktraceCallTreeState state=(BacktraceCallTreeState)getCurrentState();
            
            state.setAverageCallStacks(getCurrentAverageCallStacks());
            state.setSearchState(getParentView().getSearchAction().getSearchState());
        }
    }

    /**
     * @param newState the new scope.
     */
    protected void changeScope(ViewScope newState) {
        // Hook for subclasses; in this class it just applies the scope.
        applyScope(newState);
    }

    /**
     * Update the state from a snapshot.
     */
    protected final void restoreState(CallTreeState newState) {
        // isUpdating() reports true while the state is applied.
        runUpdating(() -> {
            applyState(newState);
        });
    }

    protected void runUpdating(Runnable r) {
        // The flag is not counted, so a nested runUpdating leaves it false after the inner call
        // returns.
        updatingFromRunnable=true;
        
        try {
            r.run();
        }
        finally {
            updatingFromRunnable=false;
        }
    }

    /**
     * Update the state from a snapshot.
     */
    protected void applyState(CallTreeState newState) {
        // currentState receives newState.copy() rather than newState itself.
        currentState=newState.copy();
        changeScope(newState.getScope());

        // changeScope may have pinned a holder; it is released here so rerender uses the active
        // holder.
        activeTree=null;

        setViewParameters(newState.getViewParameters());

        // Only views with navigation stage the search trace and the state for the next model
        // update.
        if (hasNavigation()) {
            
        	setPendingSearchTrace(newState.getSearchTrace());
            
            setPendingState(newState);

            if (newState instanceof BacktraceCallTreeState) {
                BacktraceCallTreeState state=(BacktraceCallTreeState)newState;

                List backtraceMapping=state.getBacktraceMapping();

                // The active holder is taken to be a BacktraceTreeHolder here; its mapping is
                // active only when the state carries a mapping.
                BacktraceTreeHolder activeTree=
                        (BacktraceTreeHolder)getTreeContainer().getActiveHolder();

                activeTree.setMappingActive(backtraceMapping!=null);
                activeTree.getModel().setBacktraceMapping(backtraceMapping);

                // The parent's search state is restored only when this view offers search.
                if (hasSearch())
                    getParentView().getSearchAction().setSearchState(state.getSearchState());
            }
        }
    }

    public boolean isUpdating() {
        return updatingFromRunnable;
    }

    /**
     * Update enabled state of hide node action.
     */
    private void updateHideNodeAction() {
        // Without hiding support the action and filter button were never created, so the method
        // returns early.
        if (!supportsHiding()) return;
        
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        // Enabled and shown only when an active holder exists and has at least one hidden node.
        boolean b=(activeTreeHolder!=null) && !activeTreeHolder.getHiddenNodes().isEmpty();
        
        hideNodeAction.setEnabled(b);
        filterButton.setVisible(b);
    }

    /**
     * Empty in this class.
     */
    public void onTreeChanged(boolean activate, JTree tree) {}

    public void markTreeDirty() {
        // The next setRoot then passes true for keepSelection.
        reloadPending=true;
    }

    /**
     * Set a new root backtrace for the active tree.
     * 
     * @param rootNodeHolder rootNodeHolder.
     */
    public synchronized void setRoot(Backtrace rootNodeHolder) {
        // Passes reloadPending as keepSelection and no search trace.
        updateRoot(rootNodeHolder, reloadPending, null);
    }

    public synchronized void setRootAndSearch(Backtrace rootNodeHolder, List<MethodLocation> searchTrace) {
        // Never keeps the selection; the search trace is expanded once the new model is applied.
        updateRoot(rootNodeHolder, false, searchTrace);
    }

    public synchronized void updateRoot(Backtrace rootNodeHolder,
                                    boolean keepSelection,
                                    List<MethodLocation> searchTrace) {
        // Cleared first, so a markTreeDirty affects only one update.
        reloadPending=false;

        // An open quick search is closed before the model is replaced.
        if (isQuickSearchActive()) {
            quickSearch.close();
        }

        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();

        updateTree(activeTreeHolder, rootNodeHolder, keepSelection, searchTrace);

        // The root is recorded on the holder after updateTree, which only schedules the model
        // swap.
        activeTreeHolder.setRootBacktrace(rootNodeHolder);
    }

    @Override
    public synchronized void rerenderTree() {
        // Re-sorts and reapplies the active holder's current model without rebuilding it from a
        // backtrace; the selection is restored, not kept.
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();

        CallTreeModel model=
            (CallTreeModel)((CallTreeTable)activeTreeHolder.getTree()).getModel();

        treeUpdating=true;

        rerender(activeTreeHolder, model, false, null);

        treeUpdating=false;
    }

    /**
     * Called after a new tree model has been applied.
     */
    protected void afterTreeUpdate() {
    }

    /**
     * Return the call stack of the pending state if there is one, otherwise
     * the call stack of the current selection.
     *
     * @return current call stack.
     */
    public Backtrace getCurrentCallStack() {
        // A staged navigation state takes precedence over the live selection.
        if (pendingState!=null) {
            return pendingState.getCallStack();
        }
        else {
            return getSelectedCallStack();
        }
    }

    /**
     * Return the call stack representing the current selection.
     */
    public Backtrace getSelectedCallStack() {
        // Merges every selected path, plus any pending selection path, into one backtrace tree
        // below a synthetic root; returns null when nothing is selected or no holder exists.
        CallTreeHolder activeTreeHolder=getActiveTreeHolder();
        
        if (activeTreeHolder==null) return null;
        
        List<TreePath> list=TreeUtil.getSelectedPaths(activeTreeHolder.getTree());

        if (pendingSelectionPath!=null) {
            list.add(pendingSelectionPath);
        }
        
        if (list.isEmpty()) return null;

        Backtrace root=
            new Backtrace(0, (short)0);

        for (TreePath path:list) {
            addPath(root, path);
        }

        return root;
    }

    protected CallTreeHolder getActiveTreeHolder() {
        // The pinned holder wins while one is set.
        return (activeTree!=null) ? activeTree : treeContainer.getActiveHolder();
    }

    @Override
    public void expandNode(DefaultMutableTreeNode node) {
        // For a call tree node in a live session the node is expanded by a server request using
        // the levels and threshold from the expansion panel, and only when canExpand() is true;
        // other nodes use the inherited expansion.
        if (isServerExpandable(node)) {
            if (canExpand()) {
                CallTreeNode treeNode=(CallTreeNode)node;
                
                ExpansionThresholdPanel nodeProvider=getNodeProvider();
                
                treeContainer.getActiveHolder().expandTo(treeNode,
                        nodeProvider.getLevels(),
                        nodeProvider.getThreshold(),
                        true);
            }
        }
        else {
            super.expandNode(node);
        }
    }

    /**
     * Query whether this node is expanded by a request to the profiled JVM.
     *
     * @return <code>true</code> if the node is a call tree node and the session is alive.
     */
    protected boolean isServerExpandable(DefaultMutableTreeNode node) {
        // Any call tree node counts once the session manager reports the session alive.
        return (node instanceof CallTreeNode) &&
               ((MainFrame)getOwnerFrame()).getSessionManager().isAlive();
    }

    @Override
    protected ExpansionDialog createExpansionDialog() {
        // The expansion dialog is always an ExpansionThresholdPanel, which getNodeProvider relies
        // on when it casts.
        return new ExpansionThresholdPanel(this);
    }

    protected ExpansionThresholdPanel getNodeProvider() {
        return (ExpansionThresholdPanel)super.getExpansionDialog();
    }

    /**
     * Recursively expands the children up to
     * a given depth level which contain a necessary ratio of hits in
     * relation to the parent node.
     *
     * @param node nodes whose children to expand.
     * @param levels number of tree levels to expand.
     * @param ratioThreshold the threshold to use.
     */
    public final void expandLevels(CallTreeNode node, final int levels, int ratioThreshold) {
        // Starts at level 0 with the given ratio threshold.
        expandRecursively(node, levels, ratioThreshold, 0);
    }

    @Override
    public void expandNodeLevels(DefaultMutableTreeNode node, int levels, int ratioThreshold) {
        expandRecursively(node, levels, 0, ratioThreshold);
    }

    public void expandRecursively(DefaultMutableTreeNode node,
                        int levels,
                        int ratioThreshold,
                        int lev) {
        
        // lev counts levels already expanded; levels = 1 expands only the node itself, because lev
        // becomes 1 and the children are not visited.
        TreePath path=new TreePath(node.getPath());
        
        // Expand due to explicit user request
        treeContainer.setUserExpansion(true);
        
        treeContainer.getActiveHolder().getTree().expandPath(path);

        lev++;
        
        // Recursively process children
        if (lev < levels) {            
        	int count=node.getChildCount();
        	
            // The threshold is in tenths of a percent: 50 gives 0.05.
            double d_threshold=(double)ratioThreshold/1000d;
            
            for (int i=0;i<count;i++) {    
            	DefaultMutableTreeNode child=(DefaultMutableTreeNode)node.getChildAt(i);
            	
            	// A child is followed when its share of the parent's total is strictly above the
            	// threshold; with parent 1000 and threshold 50, a child of 60 (0.06) is expanded
            	// and a child of 50 (0.05) is not. The parent total is raised to at least 1 to
            	// avoid dividing by zero.
            	if ((child instanceof CallTreeNode) && (node instanceof CallTreeNode) &&
                    (1d*((CallTreeNode)child).getTotalValue()/
                     Math.max(((CallTreeNode)node).getTotalValue(),1) > d_threshold)) {
                    expandRecursively(child, levels, ratioThreshold, lev);
                }
            }
        }
        
        // The flag is cleared when each call ends, including nested ones.
        treeContainer.setUserExpansion(false);
    }

    public CallTreeContainer getTreeContainer() {
        return treeContainer;
    }
    
    /**
     * Return the methods and line numbers on the path from the root to the expand node.
     * 
     * @param expandNode the expand node
     * @return the method locations, never <code>null</code>.
     */
    public static List<MethodLocation> buildNodeChain(CallTreeNode expandNode) {
        // getPath starts with the root, which collectTrace skips; every later entry must be a
        // CallTreeNode. For root, A, B the result is the locations of A and B.
        TreeNode[] path=expandNode.getPath();
        
        ArrayList<MethodLocation> l=new ArrayList(path.length-1);
        
        collectTrace(path, l);
        
        return l;
    }

    public boolean isTreeUpdating() {
        return treeUpdating;
    }

    public boolean usesSingleTree() {
        return true;
    }

    @Override
    public boolean isCompleteTree() {
        // Completeness comes from the subclass's hasCompleteData().
        return hasCompleteData();
    }

    @Override
    public DefaultTableColumnModel createColumnModel(CallTreeTable view) {
        // The added columns are numbered after the base columns: with n base columns an optional
        // average column gets index n and the last column gets n+1, otherwise the last column gets
        // n.
        DefaultTableColumnModel model=createBaseColumnModel(view);
        
        int trueColumnIndex=model.getColumnCount();
        
        // The average column needs a table, showsAverageColumn() and a value column; its renderer
        // is sized by the model's average maximum.
        if ((view!=null) && showsAverageColumn() && hasValueColumn()) {
            TableColumn column=new TableColumn(trueColumnIndex++);
            
            setupColumn(column, getAverageHeader());

            column.setCellRenderer(new AverageCellRenderer(((CallTreeModel)view.getModel()).getAverageMaximum()));
            
            model.addColumn(column);
        }
        
        averageColumn=new TableColumn(trueColumnIndex++);

        setupColumn(averageColumn, getHotspotHeader());
            
        // With a value column the last column only gets a count renderer; without one it becomes
        // the sort column and the table sorts by count.
        if (hasValueColumn()) {
            averageColumn.setCellRenderer(new CountCellRenderer());
        }
        else if (view!=null) {
            setupSortColumn(view, averageColumn);
            
            view.getSortModel().setMode(ValueMode.COUNT);
        }
        
        model.addColumn(averageColumn);
             
        return model;
    }

    protected void setupColumn(TableColumn column, String header) {
        // Preferred and minimum width both come from the header text, so the column cannot be
        // narrowed below its header.
        int width=ColumnWidths.getPreferredWidth(header);
        
        column.setHeaderValue(header);

        // Ensure column is not too wide
        column.setPreferredWidth(width);
        column.setMinWidth(width);
    }

    @Override
    protected JTree getActiveTree() { 
        // Null when the container has no active holder.
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();

        if (activeTreeHolder!=null) {
            return activeTreeHolder.getTree();
        }
        else {
            return null;
        }
    }

    /**
     * Query whether an average column is added to the tree table.
     */
    protected boolean showsAverageColumn() {
        // False in this class, so no average column is added unless a subclass says otherwise.
        return false;
    }

    @Override
    abstract public ViewParameters getViewParameters();

    /**
     * Set the view parameters.
     * 
     * @param filterSettings the new view parameters for the call tree.
     */
    abstract public void setViewParameters(ViewParameters filterSettings);

    /**
     * Source of the legend and of the session key; may be null, which seriesChanged and
     * getLegendProvider check for.
     */
    abstract public DataSeries<?> getDataSeries();

    /**
     * Supplies the root node for a model built from a root backtrace.
     */
    abstract public CallTreeNode createRootNode(Backtrace rootNodeHolder, CallTreeModel model);

    abstract protected String getHotspotHeader();

    /**
     * Drives isCompleteTree, and through it quick search, snapshot expansion and getRatio.
     */
    abstract public boolean hasCompleteData();

    /**
     * Whether nodes can be hidden in this view.
     */
    abstract protected boolean supportsHiding();

    /**
     * Return current hotspot mode.
     */
    abstract public ValueMode getHotspotMode();

    /**
     * Source of the shared search action and, when usesParentFilter() is true, of the filter.
     */
    abstract public ParentTreeView getParentView();

    /**
     * Returns the scope of the tree.
     *
     * @return the scope.
     */
    abstract protected ViewScope getTreeFilterKind();

    /**
     * Return whether this view offers a search action.
     */
    protected boolean hasSearch() {
        // False in this class, so the search and legend actions are left out of the collected
        // actions.
        return false;
    }

    public SearchAction getSearchAction() {
        return searchAction;
    }

    public LegendAction getLegendAction() {
        return legendAction;
    }

    public FilterAction getHotspotActions() {
        return filterAction;
    }

    protected void onNodesHidden() {}

    protected String getAverageHeader() {
        return FrontendMessages.getMessage("average.column");
    }

    protected QuickSearchPanel getQuickSearchPanel() {
        return quickSearch;
    }

    protected boolean allowsQuickSearch() {
        return true;
    }

    @Override
    protected String getHotspotColumnName() {
        return FrontendMessages.getMessage("hotspot.column");
    }

    protected NodeComparator createComparator() {
        return null;
    }

    protected boolean isInverted() {
        return false;
    }

    protected float getMinimumRatio() {
        return 0;
    }

    /**
     * Initialize all actions.
     */
    @Override
    protected void initActions() {
        // The superclass actions are created first; searchAction takes legendAction, so
        // legendAction must already exist.
        super.initActions();

        rootAction=new RootAction(this);
        hotspotAction=new HotspotAction(this);
        executionAction=new ExecutionAction(this);
        callSiteAction=new CallSiteAction(this);
        cutAction=new CutAction(this);
        exportAction=new ExportAction(this, getAggregationSettings());
        filterAction=new FilterAction(this);
        treeRenderer=new RendererOptionsAction(this);
        if (supportsHiding()) {
            scopeSelector=new ScopeSelectorAction(this);
            hideNodeAction=new HideNodeAction(this);
        }
        
        legendAction=new LegendAction(this);
        searchAction=new SearchAction(this, legendAction);
    }
    
    /**
     * Return the aggregation settings to use for this call tree view.
     * 
     * @return the aggregation settings to use.
     */
    protected AggregationSettings getAggregationSettings() {
    	// Taken from the section; ExportAction receives it in initActions.
    	return getSessionState().getAggregationSettings();
    }

    @Override
    protected void collectActions(ActionCollector collector) {            
        // Actions are added in this order: root, filter, hotspot, call site, cut, execution,
        // export, navigation, then hiding, search and legend, the renderer toggle, and a separator
        // in the next group before the superclass actions.
        if (hasRootAction())
            collector.add(rootAction, ActionCollector.DEFAULT_GROUP);
        
        if (showsFilterAction())
            collector.add(filterAction, ActionCollector.DEFAULT_GROUP);
        
        collector.add(hotspotAction, ActionCollector.DEFAULT_GROUP);
        collector.add(callSiteAction, ActionCollector.DEFAULT_GROUP);
        collector.add(cutAction, ActionCollector.DEFAULT_GROUP);

        collector.add(executionAction, ActionCollector.DEFAULT_GROUP);
        
        if (hasExport()) {
            collector.add(exportAction, ActionCollector.DEFAULT_GROUP);
        }
        
        // Navigation buttons
        if (hasNavigation()) {
            collector.addSeparator(ActionCollector.DEFAULT_GROUP);
            collector.add(navigationStack.getBackAction(), ActionCollector.DEFAULT_GROUP);
            collector.add(navigationStack.getForwardAction(), ActionCollector.DEFAULT_GROUP);
        }
        
        collector.addSeparator(ActionCollector.DEFAULT_GROUP);

        if (supportsHiding()) {
            collector.add(scopeSelector, ActionCollector.DEFAULT_GROUP);
            collector.add(hideNodeAction, ActionCollector.DEFAULT_GROUP);
        }
        
        if (hasSearch()) {
            collector.add(searchAction, ActionCollector.DEFAULT_GROUP);
    
            collector.add(legendAction, ActionCollector.DEFAULT_GROUP);
        }

        collector.add(treeRenderer.getToggleAction(), ActionCollector.DEFAULT_GROUP);
                
        collector.addSeparator(ActionCollector.DEFAULT_GROUP + 1);

        super.collectActions(collector);
    }

    protected boolean showsFilterAction() {
        return false;
    }

    public boolean hasRootAction() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Built after the superclass components; buildUi and most methods expect the container,
        // comparator and quick search panel to exist.
        this.treeContainer=createTreeContainer();
        sortComparator=createComparator();
        quickSearch=new QuickSearchPanel(this);
    }

    @Override
    protected void buildUi() {
        super.buildUi();
        
        JPanel panel=getContentPanel();        
        panel.setLayout(new BorderLayout());
        // The tree container fills the content panel.
        panel.add(treeContainer, BorderLayout.CENTER);

        // Each UI update refreshes the tree container.
        UiUpdateSupport.addUpdateHandler(this, c -> c.getTreeContainer().refresh());
    }

    /**
     * Transfer the state of the current tree model to a new model.
     *
     * @param newModel the new model.
     */
    protected void transferState(CallTreeModel newModel) {
        CallTreeModel model=getCurrentTreeModel();
        
        // The new model takes over the current model's state before it is installed.
        newModel.takeStateFrom(model);

        // The parameters are compared by identity, so an equal but distinct ViewParameters object
        // also turns the backtrace mapping off when the new model has average call stacks.
        if ((newModel.getAverageCallStacks()!=null) &&
            (model.getParameters()!=getViewParameters())) {
            ((BacktraceTreeHolder)getTreeContainer().getActiveHolder()).setMappingActive(false);
        }
    }

    /**
     * Return current average backtraces held by the call tree model.
     *
     * @return current average backtraces.
     */
    protected List<MethodLocation> getCurrentAverageCallStacks() {
        // Null when there is no active holder or no model.
        if (getTreeContainer().getActiveHolder()!=null) {
            CallTreeModel model=getCurrentTreeModel();
        
            if (model!=null) {
                return model.getAverageCallStacks();
            }
        }
        
        return null;
    }

    /**
     * Return the current tree model.
     *
     * @return currently active tree model.
     */
    protected CallTreeModel getCurrentTreeModel() {
        // Needs an active holder; it is dereferenced without a check.
        return getTreeContainer().getActiveHolder().getModel();
    }

    protected boolean hasExport() {
        return false;
    }

    protected CallTreeContainer createTreeContainer() {
        return new CallTreeContainer(this);
    }

    @Override
    protected TreeDecorator createDecorator() {
        return new CallTreeDecorator(this);
    }
    
    public TreePathBuilder getHyperlinkHandler() {
        return hyperlinkHandler;
    }

    /**
     * Empty in this class; view is null when the root passed to buildModel was null.
     */
    protected void onModelBuilt(CallTreeModel newModel, CallTreeBuilder view) {
    }

    /**
     * Update the tree UI.
     *
     * @param activeTreeHolder active tree panel.
     * @param rootNodeHolder the new root backtrace.
     * @param keepSelection keep current selection.
     * @param searchTrace call stack trace to automatically open.
     */
    protected synchronized void updateTree(CallTreeHolder activeTreeHolder, Backtrace rootNodeHolder,
                                       boolean keepSelection,
                                       List<MethodLocation> searchTrace) {
        
        // The pending search trace is taken and cleared before anything else, so it is consumed
        // exactly once even when an explicit trace takes precedence.
        List pendingSearchTrace=this.pendingSearchTrace;
        this.pendingSearchTrace=null;        
        
        // The model is built on the calling thread; only installing it happens later on the event
        // thread.
        CallTreeModel model=buildModel(rootNodeHolder, activeTreeHolder);

        treeUpdating=true;

        rerender(activeTreeHolder, model, keepSelection, (searchTrace!=null) ?
            searchTrace : pendingSearchTrace);

        ComponentBinder.invokeLater(this::repaintView);
        
        treeUpdating=false;
        
        // Releases a waiting full export, if any, once this update has been scheduled.
        notifyExpansionDone();
    }

    /**
     * Trigger the completion event for full expansion.
     */
    protected void notifyExpansionDone() {
        // The field is read once into a local because the export thread sets it to null after its
        // wait; the local avoids a null dereference between the check and countDown.
        CountDownLatch counter=this.expansionLatch;
        
        if (counter!=null)
            counter.countDown();
    }

    /**
     * Refresh all call trees.
     */
    protected void refreshAllTrees() {
        // Only holders whose tree is a CallTreeTable get the legend.
        for (CallTreeHolder holder:getTreeContainer().getHolders()) {
            ExtendedTree treeComponent=holder.getTree();
            
            if (treeComponent instanceof CallTreeTable) {
                applyLegend((CallTreeTable)treeComponent);
            }
        }
    }

    protected void applyLegend(CallTreeTable tree) {
        LegendProvider provider=getLegendProvider();
        
        // Without a legend provider the table is left unchanged.
        if (provider==null) return;
        
        tree.setLegend(provider);
        
        if (hasValueColumn()) {
            AverageCellRenderer renderer=((CallTreeTableUI)tree.getTreeUI()).getAverageRenderer();

            /*
             * Can be null
             */
            if (renderer!=null)
                renderer.setLegendProvider(provider);
        }
    }
    
    /**
     * Return the legend provider for this view, if any.
     * 
     * @return the legend provider for this view, may be <code>null</code>.
     */
    public LegendProvider getLegendProvider() {
        // Null when the view has no data series; otherwise the series' legend cast to
        // LegendProvider.
        DataSeries series=getDataSeries();
    	
        if (series==null) return null;
    	
        return (LegendProvider)series.getLegend();
    }

    private static void collectTrace(Object[] path, List<MethodLocation> trace) {
        // Index 0 is the root and is skipped; the walk stops at the first node without method
        // info, so synthetic nodes end the chain.
        for (int i=1;i<path.length;i++) {
            CallTreeNode treeNode=(CallTreeNode)path[i];

            MethodInfo node=treeNode.getMethodInfo();
            
            short lineNumber=treeNode.getLineNumber();
            
            if (node == null) break;

            trace.add(new MethodLocation(node.getId(),lineNumber));
        }
    }

    private CallTreeModel buildModel(Backtrace rootNode,
                                        CallTreeHolder activeTreeHolder) {
        // The root is recorded even when it is null.
        currentRootCallSite=rootNode;

        CallTreeModel model=treeContainer.createModel();
        
        CallTreeBuilder view=null;
        
        // With a null root the model stays empty and onModelBuilt receives a null builder.
        if (rootNode!=null) {
            Backtrace newRoot=transformRoot(rootNode);

            // The builder receives the inversion flag, the minimum ratio and the holder's hidden
            // nodes, and fills the model while visiting the transformed root.
            view=new CallTreeBuilder(this, model, null, true,
                    isInverted(),
                    getMinimumRatio(),
                    activeTreeHolder.getHiddenNodes());
            
            newRoot.accept(view);
        }
        
        onModelBuilt(model, view);
        
        return model;
    }

    protected Backtrace transformRoot(Backtrace RootNodeHolder) {
    	// Returns the root unchanged in this class.
    	return RootNodeHolder;
    }

    /**
     * Reset and regenerate call tree.
     */
    protected void resetAndRefresh() {
        // Refreshes the container and then repaints the view.
        getTreeContainer().refresh();
        
        repaintView();
    }

    /**
     * Rerender the tree with a new model.
     *
     * @param activeTreeHolder active tree panel.
     * @param newModel new model.
     * @param keepSelection whether to avoid changing the current selection.
     * @param searchTrace stack trace to look up and expand if it exists.
     */
    private void rerender(CallTreeHolder activeTreeHolder, CallTreeModel newModel,
                                   boolean keepSelection,
                                   List<MethodLocation> searchTrace) {
        /*
         * Update header column
         */
        if (averageColumn!=null) {
            averageColumn.setHeaderValue(getHotspotHeader());
        }
        
        // The new model takes the current model's state before the paths below are gathered.
        transferState(newModel);
        
        // True when a holder was pinned and it is not the one being updated; then the live
        // selection and expansion are not copied.
        boolean refresh=((activeTree!=null) && (activeTree!=activeTreeHolder));
        
        // Paths are read from the pinned holder's tree when there is one; the pin is released
        // immediately afterwards.
        ExtendedTree tree=(activeTree!=null) ? activeTree.getTree() : activeTreeHolder.getTree();

        activeTree=null;
        
        List<TreePath> selectedPaths=null;
        List<TreePath> expandedPaths=null;
        TreePath[] paths=null;

        // A staged navigation state supplies the paths and is consumed here.
        if (pendingState!=null) {
            selectedPaths=pendingState.getSelectedPaths();
            expandedPaths=pendingState.getExpandedPaths();

            pendingState=null;
        }
        else {
            if (!refresh) {
                selectedPaths=TreeUtil.getSelectedPaths(tree);
                expandedPaths=TreeUtil.getExpandedPaths(tree);
            }

            // Selection to restore if nothing else applies, moved off nodes that are hidden.
            paths=getRedirectedSelection(tree);
        }

        // Sorting happens on the calling thread; applying the sorted model is deferred.
        scheduleModelUpdate(activeTreeHolder, sortModel(newModel), keepSelection, searchTrace,
                selectedPaths, expandedPaths, paths);
    }

    private void scheduleModelUpdate(CallTreeHolder activeTreeHolder, CallTreeModel model,
                                  boolean keepSelection,
                                  List<MethodLocation> searchTrace,
                                  List<TreePath> selectedPaths,
                                  List<TreePath> expandedPaths,
                                  TreePath[] paths) {
        // invokeLater runs applyModel on the event thread after the current event, not during this
        // call.
        ComponentBinder.invokeLater(() -> {
            applyModel(activeTreeHolder, model, keepSelection, searchTrace, selectedPaths, expandedPaths,
                    paths);
        });
    }

    private void applyModel(CallTreeHolder activeTreeHolder, CallTreeModel newModel,
                                  boolean keepSelection,
                                  List<MethodLocation> searchTrace,
                                  List<TreePath> selectedPaths,
                                  List<TreePath> expandedPaths,
                                  TreePath[] paths) {
        // Large-model mode is switched on above 1000 top-level nodes, for example with 1001.
        JTree tree=activeTreeHolder.getTree();

        tree.setLargeModel(
            ((DefaultMutableTreeNode) newModel.getRoot()).getChildCount() > 1000);

        activeTreeHolder.setModel(newModel);

        if (!keepSelection) {
            // Paths with at most two components, the root and one top-level node, are dropped, so
            // top-level nodes are not reopened.
            if ((expandedPaths!=null) && !expandedPaths.isEmpty()) {
                expandedPaths.removeIf(path -> {
                    return path.getPathCount()<=2;
                });
            }

            // Each node reopened through a restored path is marked as expanded before.
            TreeUtil.expandPaths(tree, expandedPaths, hyperlinkHandler, path -> {
                if ((path.getPathCount()>1) &&
                    (path.getLastPathComponent() instanceof CallTreeNode)) {
                    ((CallTreeNode)path.getLastPathComponent()).setExpandedBefore(true);
                }
            });

            // Selecting counts as a user expansion, so the container treats any ancestors this
            // opens as user-requested.
            treeContainer.setUserExpansion(true);
            TreeUtil.selectPaths(tree, selectedPaths, hyperlinkHandler);
            treeContainer.setUserExpansion(false);

            // The quick search match is looked up in the new model; a mapped path of the same
            // length is re-highlighted, otherwise the search is cancelled.
            if (selectedPath!=null) {
                TreePath path=TreeUtil.findPath(tree,
                        selectedPath, hyperlinkHandler);

                if ((path!=null)
                        && (selectedPath.getPathCount()==path.getPathCount())) {
                    selectedPath=path;

                    restoreSelection();
                }
                else {
                    /* 
                     * Cancel quick search if selection is no longer valid
                     */
                    selectedPath=null;
                    
                    quickSearch.cancel();
                }
            }
            else if (searchTrace==null) {
                TreeUtil.restoreSelection(tree, paths, hyperlinkHandler);
            }
        }

        if (pendingSelectionPath!=null) {
            try {
                // Mapped onto the new model and selected if found; the finally block clears it
                // even if mapping throws.
                pendingSelectionPath=
                    hyperlinkHandler.buildPath(pendingSelectionPath, newModel);

                if (pendingSelectionPath!=null) {
                    tree.setSelectionPath(pendingSelectionPath);
                }
            }
            finally {
                pendingSelectionPath=null;
            }
        }
        else if (searchTrace!=null) {
            // Used only when no pending selection path was set.
            expandTrace(searchTrace, isLocalAttach());
        }

        // The current history entry is filled from the tree the first time a model is applied for
        // it, and marked captured so later updates leave it alone.
        NavigationEntry node=navigationStack.getCurrentEntry();

        if (node!=null) {
            CallTreeState state=node.getState();

            if (!state.isCaptured()) {
                captureState(state);

                state.setCaptured(true);
            }
        }

        // Holder and container are told about the new model, the hide action is updated and the
        // subclass hook runs last.
        activeTreeHolder.modelUpdated();

        treeContainer.updateView();

        updateHideNodeAction();
        
        afterTreeUpdate();
    }

    /**
     * Query whether single nodes are expanded when a search trace is expanded.
     */
    protected boolean isLocalAttach() {
        // True in this class; passed to expandTrace as its expand flag.
        return true;
    }

    /**
     * Store the current tree state in the given state.
     */
    protected void captureState(CallTreeState newState) {
        // Captures from the active tree in this class.
        captureStateFromTree(newState);
    }

    /**
     * Store the selection, the expansion and the call stacks of the active
     * tree in the given state.
     */
    protected void captureStateFromTree(CallTreeState newState) {
        CallTreeHolder activeTreeHolder=
            treeContainer.getActiveHolder();

        if (activeTreeHolder!=null) {
            ExtendedTree tree=activeTreeHolder.getTree();

            // Backtraces of the last hyperlink path take precedence over the selection and are
            // used once.
            List<Backtrace> pendingBacktrace=
                (pendingPath!=null) ? (getBacktraces(pendingPath)) :
                                                     getCurrentSelectionStack();

            pendingPath=null;
            
            newState.capture(pendingBacktrace, getSelectedCallStack(),
                    TreeUtil.getSelectedPaths(tree),
                    TreeUtil.getExpandedPaths(tree));
        }
    }
    
    private TreePath[] getRedirectedSelection(JTree tree) {
        // Only a single selected node below the root is redirected; other selections come back as
        // they were.
        TreePath[] paths=tree.getSelectionPaths();
    
        /*
         * Reroute selection away from hidden nodes
         */
        if (paths!=null && paths.length==1 &&
            paths[0].getPathCount()>1) {
            
            DefaultMutableTreeNode mutableTreeNode=(DefaultMutableTreeNode)paths[0].getLastPathComponent();
            
            if (mutableTreeNode instanceof CallTreeNode) {
                CallTreeNode treeNode=(CallTreeNode)mutableTreeNode;
                
                Backtrace rootNode = treeNode.getBacktrace();
                List<HiddenNode> hiddenNodes =
                        treeContainer.getActiveHolder().getHiddenNodes();
                
                // When the selected node's backtrace matches a hidden node, the selection moves to
                // the next sibling, else the previous sibling, else the parent unless the parent
                // is the root: hiding B among A, B, C selects C, and hiding C selects B.
                for (HiddenNode node:hiddenNodes) {
                    if (node.matches(rootNode)) {
                        DefaultMutableTreeNode nextNode=
                            mutableTreeNode.getNextSibling();
                        
                        if (nextNode==null) {
                            nextNode=mutableTreeNode.getPreviousSibling();
                        }

                        if ((nextNode==null) &&
                            (mutableTreeNode.getParent().getParent()!=null))
                            nextNode=(DefaultMutableTreeNode)mutableTreeNode.getParent();
                        
                        if (nextNode!=null) {
                            paths[0]=new TreePath(nextNode.getPath());
                        }
                    }
                }
            }
        }
        
        return paths;
    }
    
    /**
     * Expand all nodes of the tree.
     */
    protected void expandAll(JTree tree) {
        // The whole walk counts as a user expansion.
        treeContainer.setUserExpansion(true);

        // Postorder visits every child before its parent, and each visited node's path is
        // expanded.
        Enumeration e=((DefaultMutableTreeNode)tree.getModel().getRoot()).postorderEnumeration();
        
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node=(DefaultMutableTreeNode)e.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
        
        treeContainer.setUserExpansion(false);
    }
    
    private CallTreeModel sortModel(CallTreeModel model) {
        // Without a comparator the model comes back unchanged.
        if (sortComparator==null) return model;
        
        DefaultMutableTreeNode root=(DefaultMutableTreeNode)model.getRoot();
        
        // Only the top-level nodes are reordered; deeper levels keep their order.
        List<CallTreeNode> list=new ArrayList<>(root.getChildCount());
        
        for (int i=0;i<root.getChildCount();i++) {
            CallTreeNode child=(CallTreeNode)root.getChildAt(i);
            
            // Each child is detached before it is moved to the new model.
            child.detach();
            
            list.add(child);
        }
        
        list.sort(sortComparator);
        
        root.removeAllChildren();
        
        // The sorted children go into a fresh model that copies the old one's settings, and each
        // child is pointed at the new model; the caller gets a different object from the one
        // passed in.
        CallTreeModel newModel=treeContainer.createModel();
        
        newModel.copyFrom((TreeModelBase)model);
                
        root=(DefaultMutableTreeNode)newModel.getRoot();
        
        for (CallTreeNode child:list) {
            child.setModel(newModel);
            root.add(child);
        }
        
        return newModel;
    }

    /**
     * Add the backtraces of a tree path below the given root, re-using
     * existing backtraces.
     * 
     * @param rootNodeHolder root node.
     * @param treePath tree path to process.
     */
    private void addPath(Backtrace rootNodeHolder, TreePath treePath) {
        // Walks the path from below the root and stops at the first component that is not a
        // CallTreeNode or has no method info.
        Backtrace parentBt=rootNodeHolder;
        
        int count=treePath.getPathCount();

        for (int i=1; i<count; i++) {
            Object child=treePath.getPathComponent(i);
            
            if (!(child instanceof CallTreeNode)) break;
            
            CallTreeNode treeNode=(CallTreeNode)child;
           
            // Reached outside the real facade hierarchy
            MethodInfo method=treeNode.getMethodInfo();
            
            if (method==null) break;
            
            long methodId=method.getId();
            
            short lineNumber=treeNode.getLineNumber();

            // Look for a matching backtrace at the current level
            boolean found=false;
            
            for (Iterator iterator=parentBt.childIterator();
                 iterator.hasNext();) {
                
                Backtrace childBt=(Backtrace)iterator.next();
                
                // A child with the same method id and line number is reused, so shared prefixes of
                // several paths end up in one branch.
                if ((childBt.getMethodId()==methodId) && (childBt.getLineNumber()==lineNumber)) {
                    parentBt=childBt;
                    found=true;
                    break;
                }
            }
            
            // Create new entry if none was found
            if (!found) {
                // Otherwise a new backtrace with the node's method id and line number is created,
                // filled from the node's backtrace and attached.
                Backtrace node = new Backtrace(treeNode.getBacktrace().getMethodId(), treeNode.getBacktrace().getLineNumber());
                node.copyFrom(treeNode.getBacktrace());

                parentBt.addChild(node);
                
                parentBt=node;
            }
        }
    }

    /**
     * Expand the single child of the node if it has only one.
     * 
     * @param newNode the new node.
     */
    public void expandSingleChild(CallTreeNode newNode) {
        // Only a node with exactly one child has that child expanded.
        if (newNode.getChildCount()==1) {
            TreePath path=new TreePath(((DefaultMutableTreeNode)newNode.getFirstChild()).getPath());
            
            treeContainer.getActiveHolder().getTree().expandPath(path);
        }
    }
    
    public boolean hasExcessTime(CallTreeNode node) {
        // False in this class.
        return false;
    }

    /**
     * Expand search trace and select first node found.
     *
     * @param methodTrace list of method locations denoting a call trace
     * @param expand expand all single trees
     */
    protected void expandTrace(List<MethodLocation> methodTrace, boolean expand) {
        // An empty trace changes nothing and shows no message.
        if (methodTrace.isEmpty())
            return;

        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
                
        CallTreeNode root=(CallTreeNode)activeTreeHolder.getModel().getRoot();
        
        List<CallTreeNode> nodes=new ArrayList<>();
        
        // Collects every node that ends the trace along any matching branch.
        findNodes(root, methodTrace, nodes, expand);
        
        if (!nodes.isEmpty()) {
            JTree tree=activeTreeHolder.getTree();
            
            treeContainer.setUserExpansion(true);
            
            boolean first=true;
            
            // Every found node is expanded; only the first is scrolled to and selected.
            for (CallTreeNode node:nodes) {
                TreePath path=new TreePath(node.getPath());
                
                tree.expandPath(path);
                
                if (first) {
                    tree.scrollPathToVisible(path);
                    tree.setSelectionPath(path);
                    
                    first=false;
                }
            }

            treeContainer.setUserExpansion(false);
        }
        else {
            // No node matched, so a balloon with the not-found text is shown on the active tree.
            showSelectedPathNotFound();
        }
    }
    
    /**
     * Express that the selected path was not found.
     */
    protected void showSelectedPathNotFound() {
        BalloonTip.show(getSelectedPathNotFoundText(), getTreeContainer().getActiveHolder().getTree());
    }
    
    /**
     * Return the text to display when the selected path was not found.
     * 
     * @return the text.
     */
    protected String getSelectedPathNotFoundText() {
        return FrontendMessages.getMessage("selected.path.not.found.label");
    }
    
    /**
     * For trace A, B the root's children matching A are found first, then under each of them the
     * children matching B; the matches for the last location are collected. subList passes a view,
     * not a copy.
     */
    private void findNodes(CallTreeNode node, List<MethodLocation> methodTrace, List<CallTreeNode> nodes, boolean expand) {
        if (methodTrace.isEmpty()) {
            return;
        }
        
        List<CallTreeNode> newNodes=node.findChildren(methodTrace.get(0), expand);

        if (methodTrace.size()==1) {
            nodes.addAll(newNodes);
        }
        else {
            for (CallTreeNode newNode:newNodes) {            
                findNodes(newNode, methodTrace.subList(1, methodTrace.size()), nodes, expand);
            }
        }
    }

    /**
     * Get current selection stack.
     * 
     * @return <code>null</code> if there is no active tree, otherwise the selected stack
     */
    protected List<Backtrace> getCurrentSelectionStack() {
        // Uses the tree's lead selection path only; null without an active holder or selection.
        CallTreeHolder activeTreeHolder=getActiveTreeHolder();
        
        if (activeTreeHolder!=null) {
            return getBacktraces(activeTreeHolder.getTree().getSelectionPath());
        }
        else {
            return null;
        }
    }
    
    protected List<Backtrace> getBacktraces(TreePath path) {
        // The root is skipped and the list stops at the first component that is not a
        // CallTreeNode; a null path gives null.
        if (path!=null) {
            Object[] elements=path.getPath();

            List<Backtrace> list=new ArrayList<>();

            // Skip root node
            for (int i=1; i<elements.length; i++) {
                Object element=elements[i];
                
                if (!(element instanceof CallTreeNode)) break;
                
                list.add(((CallTreeNode)element).getBacktrace());
            }
            
            return list;
        }
        else {
            return null;
        }
    }

    /**
     * Hide a list of selected representations.
     * 
     * @param paths selected paths.
     */
    public void hideNodes(TreePath[] paths) {
        // Returns at once when no selected path ends in a call tree node.
        if (!containsCallTreeNode(paths)) return;
        
        List<HiddenNode> hiddenNodes=treeContainer.getActiveHolder().getHiddenNodes();
        
        List<HiddenNode> newNodes=new ArrayList<>();
        
        for (TreePath path:paths) {
            Object object=path.getLastPathComponent();
            
            HiddenNode node=new HiddenNode((CallTreeNode)object, hidesTopLevelOnly());
            
            // Nodes already hidden are skipped; only new ones are confirmed and added.
            if (!hiddenNodes.contains(node)) {
                newNodes.add(node);
            }
        }
        
        if (!newNodes.isEmpty()) {
            // The confirmation counts all selected paths, including already hidden ones; the
            // choice format gives "node" for 1 and "nodes" above 1.
            MessageChoice choice=Dialogs.showConfirmation(this, 
                FrontendMessages.getMessage("confirm.hiding.nodes.alert", paths.length),
                FrontendMessages.buildHtml("confirm.hiding.nodes.message",
                "Really hide the selected {0,choice,1#node|1<nodes}?\n\n" +
                "The {0,choice,1#node|1<nodes} will only be hidden for the current view parameters.\n\n" +
                "You can show hidden nodes again by choosing \"View->Show Hidden\" from the main menu.")
                .format(Integer.valueOf(paths.length)),
                MessageChoice.YES,
                MessageChoice.NO,
                JOptionPane.QUESTION_MESSAGE,
                MessageFlag.HIDE_NODE);
            
            // Only a YES answer hides the nodes, runs onNodesHidden and updates the hide action.
            if (choice==MessageChoice.YES) {
                hiddenNodes.addAll(newNodes);
                    
                onNodesHidden();

                updateHideNodeAction();
            }
        }
    }

    private boolean containsCallTreeNode(TreePath[] paths) {
        for (TreePath path:paths ) {
            // True as soon as one path ends in a call tree node.
            if (path.getLastPathComponent() instanceof CallTreeNode) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Show filter dialog.
     */
    public void showNodeFilterDialog() {
        if (nodeFilterDialog==null) {
            nodeFilterDialog=new NodeFilterDialog(getOwnerWindow(), this);
        }

        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        // The dialog is given the active holder's current hidden nodes.
        nodeFilterDialog.setHiddenNodes(activeTreeHolder.getHiddenNodes());
        
        nodeFilterDialog.setVisible(true);
        
        // Cancelling leaves the hidden nodes as they were.
        if (nodeFilterDialog.isCanceled()) return;
        
        activeTreeHolder.getHiddenNodes().removeAll(nodeFilterDialog.getNodesToShow());
        
        // The same hook as after hiding runs after nodes are shown again.
        onNodesHidden();
    }

    protected HiddenNodeFilter createHiddenNodeFilter() {
        // The filter is built from the current view parameters.
        return new HiddenNodeFilter(getViewParameters());
    }
    
    protected boolean hidesTopLevelOnly() {
        // False in this class; the value is passed to each new HiddenNode and checked by
        // canShowCallSite.
        return false;
    }

    /**
     * Return whether the call site can be shown in relation to this node. The
     * parameter must be a node in this call tree model.
     * 
     * @param node the tree node to check.
     * @return <code>true</code> if the call site should be shown.
     */
    public boolean canShowCallSite(DefaultMutableTreeNode node) {
        // The node must not be the root and must be a call tree node with a call site; when only
        // top-level nodes are hidden, top-level nodes are also excluded.
        return (node.getParent()!=null) &&
               (node instanceof CallTreeNode) && ((CallTreeNode)node).isCallSiteAvailable() &&
               (!hidesTopLevelOnly() || (node.getParent().getParent()!=null));
    }
    
    /**
     * Return whether the execution site can be shown in relation to this node.
     * The parameter must be a node in this call tree model.
     * 
     * @param node the tree node to check.
     * @return <code>true</code> if the execution site should be shown.
     */
    public boolean canShowExecutionSite(DefaultMutableTreeNode node) {        
        // The root and nodes that are not call tree nodes never show an execution site.
        if ((node.getParent()!=null) && (node instanceof CallTreeNode)) {
            return ((CallTreeNode)node).isExecutionSiteAvailable();
        }
        else {
            return false;
        }
    }
    
    @Override
    protected void buildToolBar(ToolBarBuilder builder) {
        super.buildToolBar(builder);
        
        if (supportsHiding()) {
            // Created hidden; updateHideNodeAction shows it once hidden nodes exist.
            filterButton=hideNodeAction.createButton(true);
            filterButton.setVisible(false);

            builder.add(filterButton, ToolBarBuilder.TRAILING);
        }
        
        // Back and forward go to the leading side, followed by a separator.
        if (hasNavigation()) {        
            builder.addAction(navigationStack.getBackAction(), ToolBarBuilder.LEADING);
            builder.addAction(navigationStack.getForwardAction(), ToolBarBuilder.LEADING);
        
            builder.addSeparator(ToolBarBuilder.LEADING);
        }
        
        if (hasRootAction()) {
            builder.addAction(rootAction, ToolBarBuilder.LEADING);        
        }
    }

    /**
     * Whether navigation buttons are required in the toolbar.
     *
     * @return <code>true</code> if buttons are required.
     */
    protected boolean hasNavigation() {
        return false;
    }

    @Override
    protected int getDefaultWidth() {
        // Default size 380 by 200.
        return 380;
    }

    @Override
    protected int getDefaultHeight() {
        return 200;
    }

    @Override
    public boolean readProperties(Properties properties, ExportFormat mode) {
        // Returns whatever the superclass reports.
        if (!super.readProperties(properties, mode)) return false;
        
        return true;
    }
    
    protected int getExpansionLimit(boolean textMode) {
        // 10000 in text mode or batch mode, otherwise 0.
        return ((textMode) || (FrontendApplication.getInstance().isBatchMode())) ? 10000 : 0;
    }
    
    /**
     * Empty in this class.
     */
    public void nodeAdded(CallTreeNode node, Backtrace rootNode) {}
    
    /**
     * Clear the state of the active tree.
     */
    public void clearSelectionState() {
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        // Without an active holder nothing is cleared.
        if (activeTreeHolder!=null) activeTreeHolder.getTree().clearState();
    }
    
    @Override
    public void onClosed() {
        // Both closing and detaching clear the active tree's state after the superclass handling.
        super.onClosed();
        
        clearSelectionState();
    }

    protected PayloadDescriptor getPayload(PercentTreeNode node) {
        // Null in this class, so tooltips are plain escaped text and no payload icon is shown.
        return null;    }

    public String formatPayload(PayloadDescriptor weblinks) {
        return ProbeFormatting.describePayload(weblinks, false);
    }

    public String getLegendText() {
        return null;
    }

    public String getTooltip(String text, PercentTreeNode node) {
        // A tooltip provider takes precedence; otherwise a node with a payload gets a probe
        // tooltip, and any other node gets its text escaped.
        ProbeTooltipProvider tooltipProvider=getTooltipProvider();
        
        if (tooltipProvider!=null) {
            return tooltipProvider.getTooltip(text);
        }
        
        PayloadDescriptor weblinks=getPayload(node);
        
        if (weblinks!=null) {
            return ProbeFormatting.formatTooltip(text, (ProbeDescriptor)((MainFrame)getOwnerFrame()).getDataManager().getProbes().get(weblinks.getProbeId()));
        }
        else {
            return StyledLabelUtil.escape(text);
        }
    }
    
    protected Icon getPayloadIcon(String text, PercentTreeNode node) {
        PayloadDescriptor weblinks=getPayload(node);
        
        if (weblinks!=null) {
            // The icon is looked up from the payload and the probe with the payload's probe id.
            return ProbeFormatting.getIcon(text, weblinks, (ProbeDescriptor)((MainFrame)getOwnerFrame()).getDataManager().getProbes().get(weblinks.getProbeId()));
        }
        else {
            return null;
        }
    }

    public boolean hasTooltipSource() {
        return this.getTooltipProvider()!=null;
    }

    protected ProbeTooltipProvider getTooltipProvider() {
        // Null in this class, which makes hasTooltipSource and hasExecutionTooltips false.
        return null;
    }

    public boolean isSpecialNode(CallTreeNode node) {
        return false;        
    }
    
    @Override
    public void onDetached() {
        super.onDetached();        
        
        clearSelectionState();
    }
    
    public void showTime(long received) {
        // The base implementation throws, so callers need a view that supplies its own.
        throw new UnsupportedOperationException();
    }

    @Override
    public void seriesChanged(SeriesChangeEvent event2) {
        super.seriesChanged(event2);
        
        // Events are ignored when there is no data series, when the key is another series' key or
        // when no holder is active.
        if (getDataSeries()==null) return;
        
        if (!event2.getKey().equals(getSessionKey())) return;
        
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        if (activeTreeHolder==null) return;
        
        refreshAllTrees();
        
        // A tree with a root is rebuilt through onNodesHidden on the first load and through
        // resetAndRefresh afterwards; the container view is updated in every case that gets this
        // far.
        if (activeTreeHolder.getRoot()!=null) {
            if (isFirstLoad()) {
                onNodesHidden();
            }
            else {
                resetAndRefresh();
            }
        }
        
        treeContainer.updateView();
    }

    protected boolean isFirstLoad() {
        // Taken from the view settings' initial-load flag.
        return getSettings().isInitialLoad();
    }
    
    @Override
    protected String getSessionKey() {
        // Requires a data series; seriesChanged checks for one before using this.
        return getDataSeries().getKey();
    }

    @Override
    public SettingsPanelFactory<? extends ViewSettings> getSettingsFactory() {
        return null;
    }
    
    /**
     * Uses super.getViewSettings, so the override of getViewSettings below does not call itself.
     */
    public ViewSettings getSettings() {
        return (ViewSettings)super.getViewSettings();
    }

    public boolean isPagingEnabled() {
        return true;
    }
    
    public Icon getNodeIcon(Object value) {
        // A probe node with a help id gets the tooltip provider's icon; otherwise a percent node
        // with a description gets its payload icon, which is null when the node has no payload.
        if ((value instanceof ProbeTreeNode) && (getTooltipProvider()!=null)) {
            Backtrace node=((ProbeTreeNode)value).getBacktrace();
            
            if (node instanceof HelpBacktrace) {
                String helpId=((HelpBacktrace)node).getHelpId();
            
                if (helpId!=null)
                    return getTooltipProvider().getIcon(helpId);
            }
        }
        else if (value instanceof PercentTreeNode) {
            PercentTreeNode node=(PercentTreeNode)value;

            String text=node.getPayloadInfo().getDescription();
        
            if (text!=null) {
                return getPayloadIcon(text, node);
            }
        }
        
        return null;
    }

    public Icon getNodeTypeIcon(CallTreeNode node) {
        return null;
    }

    /**
     * Return the active search options.
     * 
     * @return the search options of the parent view's search action.
     */
    protected SearchOptions getActiveSearchOptions() {
        // Null when there is no parent view or the parent has no search action.
        ParentTreeView parent=getParentView();

        if (parent!=null) {
            SearchAction search=parent.getSearchAction();

            if (search!=null) {
                return search.getSearchOptions();
            }
        }

        return null;
    }

    @Override
    public boolean handleStage(ProgressReply.Stage task) {
        // False in this class.
        return false;
    }

    protected DetailProvider getDetailProvider(DefaultMutableTreeNode node) {
        // A detail provider is requested only for a live session and a node with a call site;
        // createDetailProvider returns null in this class.
        return ((MainFrame)getOwnerFrame()).getSessionManager().isAlive() && hasCallSite(node) ?
               createDetailProvider((CallTreeNode)node) : null;
    }

    private boolean hasCallSite(DefaultMutableTreeNode node) {
    	return (node instanceof CallTreeNode) && ((CallTreeNode)node).isCallSiteAvailable();
    }

    protected CallTreeDetailProvider createDetailProvider(CallTreeNode node) {
        return null;
    }
    
    public void collectThresholdData(DefaultMutableTreeNode node, Set<Object> thresholdData) {}

    public float getRatio(CallTreeNode method) {
        // 0 with complete data and -1 otherwise.
        return hasCompleteData() ? 0 : -1;
    }

    public String getUnrecordedMessage(boolean directCalls) {
        // Direct calls get a JFR-specific or agent-specific message; everything else gets the node
        // class's default message.
        if (directCalls) {
            if (getSessionState().isJfr()) {
                return FrontendMessages.getMessage("unrecorded.call.stack.message");
            }
            else {
                return FrontendMessages.getMessage("direct.calls.call.tree.message");
            }
        }
        else {
            return CallTreeNode.DEFAULT_MESSAGE;
        }
    }

    public final boolean isClassIncluded(ClassDesc cl) {
        return isClassNameIncluded(cl.getClassInfo().getName());
    }

    public boolean isClassNameIncluded(String fullyDottedClassName) {
        FilterSpec filter=getEffectiveFilter();

        // Only a class filter of type CLASSES restricts classes; any other filter, or none,
        // includes every class.
        if ((filter instanceof FilterSpec.ClassFilter) && (filter.getFilterType()==FilterType.CLASSES)) {
            return ((FilterSpec.ClassFilter)filter).accepts(fullyDottedClassName);
        }
        
        return true;
    }
    
    private FilterSpec<?> getEffectiveFilter() {
    	// The parent's filter is used when usesParentFilter() is true, which it is not in this
    	// class; a missing parent gives no filter.
    	if (usesParentFilter()) {
    		ParentTreeView parent=getParentView();
    	
    		return (parent!=null) ? parent.getFilterSpec() : null;	
    	}
    	else {
    		return getFilterSpec();
    	}
    }
    
    protected boolean usesParentFilter() {
        return false;
    }

    public boolean isPartialTree() {
        return !isCompleteTree();
    }

    public void startParentSearch() {
        getParentView().getSearchAction().startSearch();
    }
    
    public boolean hasFilterText() {
        FilterSpec filter=getFilterSpec();
        
        // A missing filter or a null or empty filter text counts as no text.
        String s=(filter!=null) ? filter.getFilterText() : "";
        
        return (s!=null) && !s.isEmpty();
    }
    
    protected void addAnnotators(List<NodeAnnotator> factories) {
        // Session, time, count, percent and method annotators are added in that order.
        factories.add(new SessionNodeAnnotator((MainFrame)getOwnerFrame()));
        factories.add(new TimeNodeAnnotator());
        factories.add(new CountNodeAnnotator());
        factories.add(new PercentNodeAnnotator());
        factories.add(new MethodNodeAnnotator());
    }
    
    protected int getHiddenNodeCount() {
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        if (activeTreeHolder!=null) {
            return activeTreeHolder.getHiddenNodes().size();
        }
        
        return 0;
    }
    
    protected List<HiddenNode> getHiddenNodes() {
        CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();
        
        if (activeTreeHolder!=null) {
            return activeTreeHolder.getHiddenNodes();
        }
        
        // Collections.emptyList() is immutable, so callers cannot add hidden nodes to it when no
        // holder is active.
        return Collections.emptyList();
    }
    
    protected void expandAllForExport() {
        // The expandAll is queued with invokeLater, so it may run before or after the second
        // loadAll.
        ComponentBinder.runInBackground(() -> {
            expandAllNodes();
            
            ComponentBinder.invokeLater(() -> {
                expandAll(getTreeContainer().getActiveHolder().getTree());
            });
            
            expandAllNodes();
        });
    }
    
    public boolean needsHotspotRequest() {
        return false;
    }
    
    @Override
    public boolean needsExecutionSiteRequest() {
        return false;
    }
    
    public boolean needsAllocationSizeRequest() {
        return false;
    }

    protected void updateMaximum(CallTreeModel view) {
        // Finds the top-level node with the largest value; its average is value divided by count,
        // or the value itself when the count is 0. Values 500 with count 5 and 900 with count 3
        // give maximum 900 and average 300; with equal values the first node wins.
        long maximum=0;
        long average=0;

        DefaultMutableTreeNode root=(DefaultMutableTreeNode)view.getRoot();

        for (int i=0;i<root.getChildCount();i++) {
            Backtrace node=((CallTreeNode)root.getChildAt(i)).getBacktrace();

            long time=node.getValue();

            if (time>maximum) {
                maximum=time;

                int count=node.getCount();

                if (count>0) {
                    average=maximum/count;
                }
                else {
                    average=maximum;
                }
            }
        }

        view.setMaximum(maximum);
        view.setAverage(average);
    }

    protected void updateTotals(CallTreeModel model, CallTreeBuilder view) {
        // The maximum and the sum are taken over top-level counts, and the builder's excluded
        // total is subtracted from the sum: counts 4 and 6 with 2 excluded give total 8 and
        // maximum 6. The builder must not be null.
        long maximum=0;
        long sum=0;

        DefaultMutableTreeNode root=(DefaultMutableTreeNode)model.getRoot();

        for (int i=0;i<root.getChildCount();i++) {
            Backtrace b=
                ((CallTreeNode)root.getChildAt(i)).getBacktrace();

            maximum=Math.max(maximum, b.getCount());
            sum+=b.getCount();
        }

        model.setTotal(sum-view.getExcludedTotal());
        model.setMaximum(maximum);
    }
    
    public boolean supportsSplitting() {
        return false;
    }
    
    public boolean supportsGrouping() {
        return false;
    }
    
    public boolean hasExecutionTooltips() {
        return getTooltipProvider()!=null;
    }

    /**
     * @param callStack the call stack.
     */
    public void highlightCallStack(List<MethodLocation> callStack) {
        // The base implementation throws, so callers need a view that supplies its own.
        throw new UnsupportedOperationException();
    }
    
    public String getTruncationLegend() {
        // JFR sessions get the JFR stack depth text; other sessions get the sampling depth text.
        if (getSessionState().isJfr()) {
            return FrontendMessages.getText("legend.truncated.traces.jfr",
                    "JFR limits the maximum stack depth and will truncate traces if its internal buffers are exhausted. All call stacks below this node have an undetermined number of frames missing at the top " +
                    "<p>By passing <tt>-XX:FlightRecorderOptions=stackdepth=&lt;nnnn&gt;</tt> to the JVM you can increase the corresponding buffer sizes.</p>");
        }
        else {
            String base=FrontendMessages.getText("legend.truncated.traces",
                    "The maximum stack depth for sampling is limited. All call stacks below this node have an undetermined number of frames missing at the top " +
                    "<p>By passing the <tt>samplingstack=nnnn</tt> to the <tt>-agentpath</tt> VM parameter you can increase the maximum stack depth.</p>");

            /*
             * Virtual threads caveat
             */
            SessionManager sessionManager=getSessionState().getSectionFrame().getSessionManager();
            
            // The virtual thread note is appended only when a session manager exists, its
            // connection supports virtual threads and async sampling is the profiling method.
            if ((sessionManager!=null) &&
                (sessionManager.getConnection().supportsVirtualThreads()) &&
                (sessionManager.getConnection().getProfilingMethod()==ProfilingMethod.ASYNC_SAMPLING)) {
                base+=FrontendMessages.getText("legend.truncated.vthreads",
                        "<p>Additionally, async sampling can truncate virtual thread stack traces on some JVMs.</p>");
            }

            return base;
        }
    }
    
    @Override
    public boolean showsActivity() {
        return true;
    }
    
    @Override
    public ProtocolCommand getDataCommand() {
        return null;
    }
    
    public boolean hasInstrumentationSource() {
    	// True when a session exists and its profiling method is anything other than
    	// INSTRUMENTATION.
    	Session session=((MainFrame)getOwnerFrame()).getSession();
    	
    	return (session!=null) && (session.getProfilingMethod()!=ProfilingMethod.INSTRUMENTATION);
    }
    
    public boolean isJfrRunning() {
        // A JFR session whose call site mode is RUNNING.
        return (((MainFrame)getOwnerFrame()).getSessionManager().getSessionType()==SessionType.JFR) && (getCallSiteMode()==CallSiteMode.RUNNING);
    }
    
    public boolean supportsCallSiteLookup() {
    	return true;
    }

    @Override
    protected ExpansionDialog getExpansionDialog() {
        // getNodeProvider calls super.getExpansionDialog, so this override does not recurse.
        return getNodeProvider();
    }

    @Override
    public AbstractViewSettings getViewSettings() {
        return getSettings();
    }

    @Override
    public AbstractViewSection getSection() {
        // getSessionState calls super.getSection, so this override does not recurse.
        return getSessionState();
    }

    /**
     * Return the main frame associated with this view.
     * 
     * @return the main frame associated with this view.
     */
    @Override
    public MainFrame getMainFrame() {
        return (MainFrame)super.getOwnerFrame();
    }

    /**
     * One search thread per view, waiting between passes on its own monitor, which beginSearch,
     * wakeUp and expandLazily also use.
     */
    private class QuickSearchThread extends Thread
    {
		private QuickSearchType searchType;
        private boolean started=false;

        public QuickSearchThread() {
            // Daemon, so it does not keep the JVM alive; its name includes the view's name.
            setDaemon(true);
            setName("Quicksearch daemon thread for "+CallTreeView.this.getName());
        }

        /**
         * Start quicksearch.
         * 
         * @param searchType the type of search to initiate.
         */
        public synchronized void beginSearch(QuickSearchType searchType) {
            // The type is stored under the monitor before the run loop is woken.
            this.searchType=searchType;

            notify();
        }

        public synchronized void wakeUp() {
            // Releases expandLazily from its wait once the requested children have arrived.
            notify();
        }

        public synchronized void awaitStart() {
            // Returns at once when run() has already started.
            if (!started) {
                try {
                    wait();
                }
                catch (InterruptedException ignore) {
                }
            }
        }

        /**
         * The first iteration sets started and notifies awaitStart; each iteration then waits for
         * a wake-up, and an interrupt ends the loop.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    if (!started) {
                        started=true;

                        notify();
                    }
                    
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }

                // Exceptions are printed and the loop goes on; quickSearching is cleared in
                // finally so the next performQuickSearch can start a pass.
                quickSearching=true;

                try {
                    boolean found=search(searchType);
                    
                    quickSearch.searchFinished(found);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    quickSearching=false;
                }
            }
        }

        private boolean search(QuickSearchType nextSearch) {
            // The start node is the current match, else the tree's selection, else the root; next
            // and previous searches step off the start node first, a normal search starts on it.
            CallTreeHolder activeTreeHolder=treeContainer.getActiveHolder();

            DefaultMutableTreeNode rootNode=(DefaultMutableTreeNode)activeTreeHolder.getModel().getRoot();

            TreePath oldSelectionPath=activeTreeHolder.getTree().getSelectionPath();
            
            if (selectedPath==null && oldSelectionPath!=null) {
                selectedPath=oldSelectionPath;
            }
            
            DefaultMutableTreeNode node=(selectedPath==null) ?
                    rootNode :
                    (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
                    
            if (nextSearch==QuickSearchType.QUICKSEARCH_NEXT) {
                node=node.getNextNode();
            }
            else if (nextSearch==QuickSearchType.QUICKSEARCH_PREVIOUS) {
                node=node.getPreviousNode();
            }
            
            // A normal search with a previous match wraps around and searches again from the root;
            // next and previous searches always report found.
            boolean found=
                searchFrom(node, quickSearchOptions, activeTreeHolder, nextSearch) ||
                (((nextSearch==QuickSearchType.QUICKSEARCH_NORMAL) && (selectedPath!=null)) &&
                 searchFrom(rootNode, quickSearchOptions, activeTreeHolder, nextSearch)) ||
                ((nextSearch!=QuickSearchType.QUICKSEARCH_NORMAL));
            
            return found;
        }
        
        private boolean searchFrom(DefaultMutableTreeNode node, QuickSearchOptions options,
                               CallTreeHolder activeTreeHolder, QuickSearchType nextSearch) {
            TreePath oldSelectionPath=selectedPath;
            
            // Walks in preorder, backwards for previous searches, until a match, the end of the
            // tree or a cancel.
            while ((node!=null) && !quickSearchCancelled) {
                if (node instanceof SearchableNode) {
                    SearchableNode treeNode=(SearchableNode)node;

                    /*
                     * A placeholder stands for children that have not been
                     * fetched yet. After they have been fetched, the search
                     * goes on from the node before the placeholder.
                     */
                    if (treeNode.isPlaceholder()) {                        
                        // The neighbour before the placeholder in the search direction is taken:
                        // the previous node for forward searches, the next one for previous
                        // searches.
                        DefaultMutableTreeNode nextNode=
                                (nextSearch==QuickSearchType.QUICKSEARCH_PREVIOUS) ?
                                    node.getNextNode() : node.getPreviousNode();
                                
                        // Lazy expansion
                        if (expandLazily(activeTreeHolder, (CallTreeNode)node.getParent())) {
                            if (nextNode!=null) {
                                node=nextNode;
                            }
                            else {
                                System.err.println("null node");
                                return false;
                            }
                        }
                    }
                    else if (QuickSearchMatcher.matches(treeNode.getText(), null, options)) {
                        selectedPath=new TreePath(node.getPath());
                                            
                        showMatch(activeTreeHolder, oldSelectionPath);

                        return true;
                    }
                }
                
                if (nextSearch==QuickSearchType.QUICKSEARCH_PREVIOUS) {
                    node=node.getPreviousNode();
                }
                else {
                    node=node.getNextNode();
                }
            }
            
            return false;
        }
        
        /**
         * 
         * @param activeTreeHolder currently active tree panel.
         * @param node
         * @return <code>true</code> if expansion was actually done
         */
        private synchronized boolean expandLazily(CallTreeHolder activeTreeHolder, CallTreeNode node) {
            // Check for synthetic nodes which have no associated backtrace
            if ((node.getBacktrace()==null) ||
                (node.getBacktrace().getMethodId()==0)) return false;
            
            // A node with no backtrace or method id 0 returns false before this point. Here the
            // thread requests children and waits on its own monitor until wakeUp; an interrupt
            // still returns true.
            requestChildren(activeTreeHolder, node);
            
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
            
            return true;
        }
        
        /**
         * Reentrant with expandLazily on the thread's monitor; the view's monitor is held while
         * the expansion is issued with 10 levels and threshold 0.
         */
        private synchronized void requestChildren(final CallTreeHolder activeTreeHolder,                         
                               final CallTreeNode node) {
            synchronized (CallTreeView.this) {
                activeTreeHolder.expand(
                        node, 10, 0, false, n -> {
                    // wakeUp needs the thread's monitor, which expandLazily releases only inside
                    // wait(), so the wake-up cannot fire before the wait starts.
                    SwingUtilities.invokeLater(() -> {
                        quickSearchThread.wakeUp();
                    });
               });
            }
        }
        
        private void showMatch(final CallTreeHolder activeTreeHolder,
                                     final TreePath oldSelectionPath) {
            // The highlight, the repaint of the old match and restoreSelection all run on the
            // event thread.
            SwingUtilities.invokeLater(() -> {
                ((CallTreeCellRenderer)activeTreeHolder.getTree().getCellRenderer()).setQuickSearchMatch(
                    quickSearch.getSearchText(), selectedPath);

                if (oldSelectionPath!=null) {
                    activeTreeHolder.getModel().nodeChanged(
                            (TreeNode)oldSelectionPath.getLastPathComponent());
                }

                restoreSelection();
            });
        }
    }

	/**
	 * Orders nodes by the current sort column, largest first; sortModel uses it for the top-level
	 * nodes.
	 */
	public class NodeComparator implements Comparator
    {
        /**
         * Compare two tree nodes
         */
        public int compareNodes(CallTreeNode node1, CallTreeNode node2) {
            // Stays 0 when the sort column matches no branch below, which leaves ordering to the
            // name.
            int res=0;
            
            /*
             * Set column index for current view mode
             */
            int averageIndex;
            int sumIndex;
            
            // With value and average columns, average is column 2 and the count column is 3; with
            // a value column only the count column is 2; without a value column it is 1.
            if (hasValueColumn()) {
                if (showsAverageColumn()) {
                    averageIndex=2;
                    sumIndex=3;
                }
                else {
                    averageIndex=-1;
                    sumIndex=2;
                }
            }
            else {
                averageIndex=-1;
                sumIndex=1;
            }
            
            // The count check comes first, so when the count column is 1 it takes precedence over
            // the value branch.
            int column=getSortColumn();
            
            if (column==sumIndex) {
                int number1=node1.getBacktrace().getCount();
                int number2=node2.getBacktrace().getCount();
                
                // node2 is compared against node1 for a descending order: counts 8 and 5 put the
                // node with 8 first.
                res=Integer.compare(number2, number1);
            }
            else if (column==1) {
                long value1=node1.getBacktrace().getValue();
                long value2=node2.getBacktrace().getValue();
                
                res=Long.compare(value2, value1);
            }
            else if (column==averageIndex) {
                int number1=node1.getBacktrace().getCount();
                int number2=node2.getBacktrace().getCount();
                
                long value1=node1.getBacktrace().getValue();
                long value2=node2.getBacktrace().getValue();
                
                // Average is value divided by count, or the value itself when the count is 0: 900
                // over 3 gives 300, and 500 with count 0 gives 500, which sorts first.
                long avgValue1=(number1==0) ? value1 : value1/number1;
                long avgValue2=(number2==0) ? value2 : value2/number2;
                
                res=Long.compare(avgValue2, avgValue1);
            }
            
            // Ties, and columns that match no branch, fall back to ascending sort names.
            if (res==0) {
                res=node1.getSortName().compareTo(node2.getSortName());
            }

            // Reverse sort flips the whole result, the name tie-break included.
            return res*(isReverseSort() ? -1 : 1);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments must be CallTreeNodes.
            return compareNodes((CallTreeNode)o1, (CallTreeNode)o2);
        }
    }
}
