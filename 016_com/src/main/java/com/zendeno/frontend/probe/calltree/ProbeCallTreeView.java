/*
 * Shows the call tree of payloads recorded for the probe selected in the owning ProbeView. Each
 * update goes through requestCallTreeUpdate, which builds a CallTreeRequest from the current
 * model, thread state, aggregation level and payload filter, sends it through the frame's command
 * executor, and applies the result on the event thread. openCallTree lets another view jump here:
 * it sets filters, thread selection and expansion state, turns the target path into a chain of
 * CallNodes, and requests an update with that chain. pendingUpdate holds one deferred action,
 * which runPendingUpdate queues and clearPending drops.
 */
package com.zendeno.frontend.probe.calltree;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.balloon.BalloonTip;
import com.welneria.framework.gui.docking.Dockable;
import com.welneria.framework.gui.menu.ActionGroup;
import com.welneria.framework.gui.menu.ActionList;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.request.CallTreeRequest;
import com.zendeno.core.comm.request.CallTreeSettings;
import com.zendeno.core.comm.request.ExpandRequest;
import com.zendeno.core.comm.request.ThreadSelection;
import com.zendeno.core.comm.request.ThreadState;
import com.zendeno.core.comm.result.ExpandResult;
import com.zendeno.core.comm.result.PayloadCallTreeResult;
import com.zendeno.core.dump.CallNode;
import com.zendeno.core.dump.PathEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.model.tree.FilterOptions;
import com.zendeno.frontend.model.tree.FilterType;
import com.zendeno.frontend.model.tree.PackageFilterOptions;
import com.zendeno.frontend.model.tree.SessionListener;
import com.zendeno.frontend.filter.ViewRefresher;
import com.zendeno.frontend.model.tree.calltree.CallTreeModel;
import com.zendeno.frontend.model.tree.render.NodeRenderer;
import com.zendeno.frontend.resource.Icons;
import com.zendeno.frontend.view.common.analysis.CallTreeAnalysisView;
import com.zendeno.frontend.view.common.analysis.support.AnalysisState;
import com.zendeno.frontend.view.common.analysis.support.AnalysisViewAction;
import com.zendeno.frontend.view.common.calltree.CallTreeNode;
import com.zendeno.frontend.view.common.calltree.CallTreeTableModel;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.view.probe.ProbeView;
import com.zendeno.frontend.view.probe.ShowEventsSupport;
import com.zendeno.frontend.view.probe.control.ReloadableView;
import com.zendeno.frontend.view.probe.events.EventSelection;
import com.zendeno.frontend.view.probe.events.action.ShowEventsAction;
import com.zendeno.frontend.view.probe.tree.ProbeTreeView;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Call tree view for the payloads of the selected probe.
 */
public class ProbeCallTreeView extends CallTreeViewBase implements SessionListener, ShowEventsSupport
{
    /**
     * Identifier returned by getViewName.
     */
    public static final String PROBE_CALL_TREE = "ProbeCallTree";

    /**
     * Deferred action, either a balloon hint or the reopening of a call tree analysis.
     * runPendingUpdate queues it once with invokeLater and then clears it. populateView sets its
     * hint only when nothing is pending yet.
     */
    private Runnable pendingUpdate;
    /**
     * Consolidation flag of the last payload call tree result; getTitle appends a note while it is
     * true.
     */
    private boolean payloadConsolidated;
    /**
     * Created in initShowEvents and enabled per tree state in updateTreeState.
     */
    private ShowEventsAction showEvents;

    /**
     * Registers the view as a listener on the frame's session, so session events reach this view
     * for its whole lifetime.
     */
    public ProbeCallTreeView(ProbeView owner) {
        super(owner);
        setViewTitle(ProbeMessages.getString("probe.call.tree.view.title"));
        ((FrontendFrame)getFrame()).getSession().addListener(this);
    }

    @Override
    protected ViewRefresher getSourceTree() {
        return getProbeView().getRefresher();
    }

    public ShowEventsAction getShowEvents() {
        return showEvents;
    }

    @Override
    public void refreshView()
    {
        // Filter options and table are always cleared. A new request follows only when the session
        // is connected and the recording status is "enabled"; otherwise the view stays empty.
        getFilterOptions().clear();
        getTreeTable().clear();

        if (((FrontendFrame)getFrame()).getSession().isConnected() && getRecordingStatus().equals("enabled"))
            requestUpdate(false, false);
    }

    @Override
    public void reload()
    {
        // Reload is delegated to the probe view's reloadable tree view if one exists; otherwise
        // only this view is refreshed.
        ProbeTreeView tree = (ProbeTreeView) getProbeView().getView(ReloadableView.class);
        if (tree != null)
            tree.reload();
        else
            refreshView();
    }

    @Override
    protected void handleSelectionChange(boolean viewSelected)
    {
        // On selection, the root node is reset with a null CallNode, but only once the table has a
        // model.
        if (viewSelected && getTreeTable().getModel() != null)
            setRootNode((CallNode)null);
    }

    @Override
    public boolean acceptProperties(Properties props)
    {
        // Every set of properties is accepted.
        return true;
    }

    @Override
    public void onActivated() {
        // After activation the session is asked to update its state.
        super.onActivated();
        ((FrontendFrame)getFrame()).getSession().updateState();
    }

    @Override
    protected void requestCallTreeUpdate(boolean keepLimit, CallNode selectedChain, List<CallNode> deselectedChains,
                                         List<PathEntry> selectedDeepestPath, final boolean expandLatest)
    {
        // A frozen or suspended view sends no request and leaves the busy state untouched.
        if (isFrozen() || isUpdateSuspended())
            return;

        // The session state is refreshed only when the application is not offline.
        if (!FrontendApplication.getInstance().isOffline())
            ((FrontendFrame)getFrame()).getSession().updateState();

        // Without a selected probe name there is nothing to request.
        String probeName = getProbeName();
        if (probeName == null)
            return;

        // The request combines the base model, the id of the current call tree model, the thread
        // state, the probe name, the aggregation level and the selected chain. keepLimit chooses
        // between 10000 and 0 for the last argument, and the payload filter is attached
        // afterwards.
        CallTreeRequest filter = new CallTreeRequest(getModels().getBaseModel(), getCallTreeModel().getId(),
                getThreadStateSelector().getThreadState(), probeName,
                getAggregationLevel(), selectedChain, keepLimit ? 10000 : 0).withPayloadFilter(getPayloadFilter());

        // Busy is switched on before the asynchronous command and switched off inside its callback
        // on the event thread.
        setBusy(true);

        ((FrontendFrame)getFrame()).getCommandExecutor().execute(Command.PAYLOAD_CALLTREE_UPDATE, prepareRequest(filter),
                getProbeSelection().getProbeKey(), PayloadCallTreeResult.class,
                result ->
                ComponentBinder.runInEventThread(()-> {
                    setBusy(false);

                    // Stored before updateStatus so that the title can carry the consolidation
                    // note.
                    payloadConsolidated = result.isConsolidated();

                    // When payload recording is disabled for this probe type, the received tree is
                    // not applied and a warning is shown instead. updateStatus runs in both cases.
                    if (!((FrontendFrame)getFrame()).getProbeSettings().isPayloadRecordingEnabled(getProbeType()))
                        getTreeTable().showMessage("Please enable payload recording for this probe.", Icons.WARNING);
                    else
                    {
                        setCurrentModel(getCallTreeModel());
                        // The selection flag is true exactly when a deepest path was passed in,
                        // and that path is handed over for selection.
                        setTree(result.getTree(), selectedDeepestPath != null, selectedDeepestPath);
                    }
                    updateStatus();
                }));
    }

    /**
     * The expand request goes through the command executor, and the caller's consumer receives the
     * ExpandResult.
     */
    @Override
    protected void expandPayloadNode(ExpandRequest node, Consumer<ExpandResult> cons)
    {
        ((FrontendFrame)getFrame()).getCommandExecutor().execute(Command.EXPAND_PAYLOAD_CALLTREE_NODE, node, ExpandResult.class, cons);
    }

    @Override
    protected CallTreeModel getCallTreeModel() {
        // Resolves to whatever model is current in the model set, so the request id follows
        // setCurrentModel.
        return getModels().getCurrentModel();
    }

    @Override
    public void resetSource() {
        getProbeView().reset();
    }

    @Override
    protected void updateTree(boolean calltreeChanged, boolean calltreeBecomesVisible) {
        // Every tree change becomes a request with expandLatest false; calltreeBecomesVisible is
        // not used.
        requestUpdate(calltreeChanged, false);
    }

    @Override
    public boolean matchesViewName(String name) {
        // Matches only the exact name "probeCallTree", and only while the view is showing.
        return name.equals("probeCallTree") && isShowing();
    }

    @Override
    public String getViewName() {
        return PROBE_CALL_TREE;
    }

    private String getProbeName() {
        return getProbeSelection().getProbeName();
    }

    @Override
    protected void runPendingUpdate()
    {
        // Pending work of the superclass runs first. The local action is then queued on the event
        // queue and cleared so it runs only once.
        super.runPendingUpdate();

        if (pendingUpdate != null) {
            SwingUtilities.invokeLater(pendingUpdate);
            pendingUpdate = null;
        }
    }

    /**
     * Shows the given path in this view, optionally taking over the state of a call tree analysis.
     */
    public void openCallTree(List<PathEntry> path, CallTreeModel filter, CallTreeSettings settings,
                             ThreadState callStackFilter, String methodNameFilterString,
                             PackageFilterOptions packageFilterOptions, ThreadSelection threadGroup,
                             List<PathEntry> expandedPath,
                             CallTreeAnalysisView callTreeAnalysis)
    {
        // get the analysis state if the action is called from the call tree analysis
        final AnalysisState state = callTreeAnalysis != null ? callTreeAnalysis.getAnalysisState() : null;

        // Taken from the analysis selection when the analysis is selection based, or from the
        // given path when no analysis is involved. It stays null for an analysis that is not
        // selection based.
        List<PathEntry> selectedPaths = null;
        if (callTreeAnalysis != null)
        {
            // A selection-based analysis must have a CallTreeNode selected; otherwise an alert
            // appears and nothing in this view changes.
            if (callTreeAnalysis.getOptions().isSelectionBased())
            {
                DefaultMutableTreeNode selectedNode = state.getSelectedNode();
                if (selectedNode instanceof CallTreeNode)
                    selectedPaths = getPath((CallTreeNode)selectedNode);
                else
                {
                    GuiHelper.showMessage(this, ProbeMessages.getString("selected.path.not.available.from.analysis.alert"), null, 2);
                    return;
                }
            }

            // The analysis's expansion state replaces the expandedPath argument.
            expandedPath = state.getExpandedPath();
            // Deferred until after the update: it brings back the analysis view this call came
            // from and selects the path in it.
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    // The analysis action is looked up by the key of the analysis state's
                    // descriptor.
                    var actionNode = ProbeCallTreeView.this.getAnalysisActions().getAction(state.getDescriptor().getKey(), false);

                    // If that key yields no analysis action, the user is alerted and the analysis
                    // is not reopened.
                    if (!(actionNode instanceof AnalysisViewAction))
                    {
                        GuiHelper.showMessage(ProbeCallTreeView.this, ProbeMessages.getString("selected.path.not.available.in.analysis.alert"), null, 2);
                        return;
                    }

                    var analysisAction = (AnalysisViewAction)actionNode;
                    var originalAnalysis = analysisAction.getAnalysisView();

                    // reuse the existing analysis view if it was created for the same state
                    if (((FrontendFrame)getFrame()).getSession().isLive() && originalAnalysis != null && state.equals(originalAnalysis.getSourceState()))
                        ((FrontendFrame)getFrame()).getViewManager().getDockingManager().activate((Dockable)originalAnalysis);
                    else
                        actionNode.actionPerformed(new ActionEvent(this, 0, null));

                    // The view is read again after activation or re-running, because the action
                    // may have created a new one.
                    CallTreeAnalysisView analysis = analysisAction.getAnalysisView();
                    if (analysis != null)
                        analysis.selectPath(path, callTreeAnalysis);
                }
            };
            // apply the filters of the call tree analysis
            methodNameFilterString = state.getFilterText();
            // The analysis's filter text and package options replace the corresponding arguments.
            packageFilterOptions = state.getPackageOptions();
        }
        else
            selectedPaths = path;

        prepareView();

        // The given model is installed only when the table has none yet, so that populateView
        // finds a table model.
        if (getTreeTable().getModel() == null)
            setCurrentModel(filter);

        applyCallTree(path, filter, settings, callStackFilter, methodNameFilterString, packageFilterOptions,
                      threadGroup, expandedPath, selectedPaths);
    }

    private void applyCallTree(final List<PathEntry> path, final CallTreeModel filter, final CallTreeSettings settings, ThreadState callStackFilter,
                               String methodNameFilterString, PackageFilterOptions packageFilterOptions,
                               ThreadSelection threadGroup, final List<PathEntry> expandedPath, final List<PathEntry> selectedPaths)
    {
        // Busy covers the synchronous setup, and finally resets it even on an exception.
        // requestCallTreeUpdate then sets busy again for the remote call.
        setBusy(true);
        final CallNode node;

        try {
            // View population and the probe list refresh run through the update guard's
            // runSilently, before the single explicit request at the end.
            getUpdateGuard().runSilently(() -> {
                populateView(settings, filter, callStackFilter, methodNameFilterString, packageFilterOptions, threadGroup, expandedPath);
                getProbeSelection().getProbeList().refresh();
            });

            // The chain becomes the selectedChain of the request.
            node = buildNodeChain(path);
        }
        finally {
            setBusy(false);
        }

        // The update is requested without keepLimit, without deselected chains and without
        // expanding the latest node.
        requestCallTreeUpdate(false, node, null, selectedPaths, false);
    }

    private void populateView(final CallTreeSettings settings, final CallTreeModel filter, ThreadState callStackFilter,
                              String methodNameFilterString, PackageFilterOptions packageFilterOptions,
                              ThreadSelection threadGroup, final List<PathEntry> expandedPath)
    {
        // The cast requires a CallTreeTableModel; openCallTree installs a model when the table had
        // none.
        CallTreeTableModel tableModel = (CallTreeTableModel)getTreeTable().getModel();
        tableModel.getExpansionHandler().setExpandedPath(expandedPath);
        // The expanded path is set first, then auto-expand is enabled, so incoming tree data can
        // open the path.
        tableModel.setAutoExpand(true);

        applySettings(settings);

        // The view is forced to all thread states, so when times are displayed and the caller
        // filtered by thread state, a hint explains the differing times. It is skipped when an
        // analysis action is already pending.
        if (isTimeDisplayed() && callStackFilter != ThreadState.ALL && pendingUpdate == null) {
            pendingUpdate = () ->
                    BalloonTip.show(ProbeMessages.text("probe.different.times.due.to.thread.states",
                            "Times are different from the call tree view<br/>because <b>All thread states</b> are displayed"),
                            getThreadStateSelector().getComponent());
        }
        // show all thread states
        getThreadStateSelector().setThreadState(ThreadState.ALL);

        setFilterModel(filter);

        FilterOptions options = getFilterOptions();
        // Filter type and package options change only for non-empty text; the text itself is
        // always set, including null or empty.
        if (methodNameFilterString != null && !methodNameFilterString.isEmpty()) {
            options.setFilterType(FilterType.CLASSES);
            options.setPackageOptions(packageFilterOptions);
        }
        options.setFilterText(methodNameFilterString);

        // The thread chooser takes over the caller's thread group.
        getThreadPanel().getThreadChooser().setSelection(threadGroup);
    }

    @Override
    protected void clearPending() {
        super.clearPending();
        // The local deferred action is dropped together with the superclass's pending work.
        pendingUpdate = null;
    }

    @Override
    protected String getTitle()
    {
        // The consolidation note goes on a new HTML line below the normal title.
        String title = super.getTitle();
        if (payloadConsolidated)
            return title + "<br/>" + ProbeMessages.getString("payload.maybe.consolidated.label");
        else
            return title;
    }

    /**
     * Builds a linked list of nodes from a given path.
     */
    private CallNode buildNodeChain(List<PathEntry> path)
    {
        // The root has zero id and kind, and each path entry becomes the single child of the
        // previous node. For example, path [A, B] gives root→A→B, and an empty path yields a lone
        // root.
        CallNode rootNode = new CallNode(0L, (short)0);
        CallNode curNode = rootNode;
        for (PathEntry pathEntry : path)
        {
            CallNode newNode = new CallNode(pathEntry.getMethodId(), pathEntry.getKind());
            curNode.addChild(newNode);
            curNode = newNode;
        }
        return rootNode;
    }

    @Override
    protected void initShowEvents() {
        super.initShowEvents();

        // Created after the superclass setup; registerComponents and addComponents use it.
        showEvents = new ShowEventsAction(this);
    }

    @Override
    protected void registerComponents(ActionGroup parentGroup) {
        // The main group gets the events action, then a separator, then the superclass entries.
        parentGroup.add(showEvents, ActionGroup.MAIN);
        parentGroup.addSeparator(ActionGroup.MAIN);

        super.registerComponents(parentGroup);
    }

    @Override
    protected void addComponents(ActionList group) {
        super.addComponents(group);

        // Inserted into the VIEW section after the superclass has added its components.
        group.insert(showEvents, ActionList.VIEW);
    }

    @Override
    protected NodeRenderer createRenderer() {
        // Uses the probe-specific renderer for nodes.
        return new ProbeNodeRenderer(this);
    }

    @Override
    public void updateTreeState(boolean calltreeBecomesVisible, JTree tree) {
        super.updateTreeState(calltreeBecomesVisible, tree);

        // The events action follows the state of the tree each time the tree state updates.
        showEvents.setEnabled(ShowEventsSupport.isShowEventsEnabled(tree));
    }

    @Override
    public void showSelectedEvents() {
        // Without a selected path nothing is shown.
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath != null) {
            ProbeView view = getProbeView();

            // The event query combines the selected tree path with the probe view's selection
            // context.
            EventSelection params =
                    new EventSelection(selectionPath, view.getSelectionContext());

            view.showEvents(params);
        }
    }
}
