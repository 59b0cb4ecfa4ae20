/*
 * Shows a heap-walker tree of references for the selected objects and lets the user open reference
 * details for the selected nodes, with subclasses supplying the direction, the tree model, node
 * sizes and rendering. Selection changes recompute which actions are enabled; a mode action stores
 * its reference mode on the refresh action and asks the host to refresh, and the refresh action
 * turns the selected nodes into a reference query plus a selection step. Nodes are expanded
 * lazily: a node whose only child is a loading placeholder gets an expand task on a single worker
 * thread, which blocks on a latch until the controller delivers data or the task is cancelled,
 * then fills the children on the event thread. The snapshot stamp and the aggregation in effect at
 * the last result decide whether activation must reload, and both travel through saved and
 * restored view state.
 */
package com.zendeno.frontend.heapwalker.views.panels.references.tree;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.protocol.AgentType;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.protocol.events.ProfilingListener;
import com.zendeno.core.protocol.events.ProgressEvent;
import com.zendeno.core.protocol.events.ProgressListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.messages.ReferenceQueryRequest;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.protocol.snapshot.aggregate.AggregateEntry;
import com.zendeno.core.protocol.snapshot.aggregate.AggregateKey;
import com.zendeno.core.protocol.snapshot.aggregate.AggregateList;
import com.zendeno.core.protocol.snapshot.aggregate.ObjectSetResult;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerContext;
import com.zendeno.frontend.heapwalker.views.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.details.MergedReferencesView;
import com.zendeno.frontend.heapwalker.views.panels.ReferencesPanel;
import com.zendeno.frontend.heapwalker.views.panels.references.LoadingNode;
import com.zendeno.frontend.heapwalker.views.panels.references.ReferencesTab;
import com.zendeno.frontend.j.c.e.f.g.objects.TreeModelState;
import com.zendeno.frontend.heapwalker.views.state.StateSnapshot;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.widgets.tree.AbstractTreeView;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.settings.FilterEvent;
import com.zendeno.view.HeapWalkerReferencesSettings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jooq.lambda.Seq;

public abstract class ReferencesView extends AbstractTreeView<SessionFrame> implements ReferencesTab {
    /**
     * Snapshot stamp of the shown result; -1 means no valid result, which makes isStale report
     * stale for any other session stamp.
     */
    private int cachedStamp = -1;
    /**
     * Aggregation that was selected when the current result was applied; null after clear or a
     * null result.
     */
    private AggregateMode savedAggregation;
    /**
     * Refreshed by updateActions; null when the tree has no selection, which RefreshAction and
     * updateActionStates test for.
     */
    private List<ReferenceNode> selectedNodes;
    private ReferencesPanel host;
    /**
     * Created on the first expansion and single-threaded, so expand tasks run one at a time in the
     * order they were queued.
     */
    private Executor executor;
    private RefreshAction refreshAction;
    /**
     * Volatile because the worker thread sets and clears it while stop() reads it from another
     * thread.
     */
    private volatile ExpandTask activeExpansion;
    private ReferenceTreeModel treeModel;
    /**
     * Largest sort-key value among the top-level entries of the last result; saved and restored
     * with the view state.
     */
    private long maxCount;
    private JComboBox<AggregateMode> aggregationCombo;
    private JButton actionButton;
    /**
     * True while the combo selection is changed by code, so the combo listener skips its reload.
     */
    private boolean suppressEvents;
    private ModeAction referencedAction, holdersAction;
    private JMenuItem referencedMenuItem;
    private JMenuItem holdersMenuItem;

    public ReferencesView(ReferencesPanel host, HeapWalkerContext profilingSession) {
        super(profilingSession);
        this.host = host;
        initialize();
    }

    /**
     * Sums the referenced counts of the selection, e.g. counts 3 and 5 give 8; updateEnabledState
     * enables the referenced action only when this is above zero.
     */
    public long getTotalSize() {
        return selectedNodes.stream().mapToLong(ReferenceNode::getReferencedCount).sum();
    }

    public boolean hasAnyMatch() {
        // True as soon as one selected node's kind supports referenced objects; false for an empty
        // selection.
        return selectedNodes.stream().anyMatch(node -> node.getKind().supportsReferenced());
    }

    public ReferencesPanel getHost() {
        return host;
    }

    public List<ReferenceNode> getSelectedNodes() {
        return selectedNodes;
    }

    public abstract void reload();

    protected abstract ReferenceDirection getDirection();

    protected abstract ReferenceTreeModel createTreeModel();

    protected abstract long measureNode(ReferenceNode referenceNode);

    public abstract void fillLegend(LegendSection legendSection);

    public abstract long getNodeCount(ReferenceNode referenceNode);

    public abstract ReferenceNodeRenderer.TextAppender createRenderer();

    public ModeAction getReferencedAction() {
        return referencedAction;
    }

    public ModeAction getHoldersAction() {
        return holdersAction;
    }

    @Override
    public boolean isApplicable() {
        return true;
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new DominatorPopupBase(this);
    }

    /**
     * A null result resets the recorded state; otherwise maxCount is the largest sort key, e.g.
     * keys 4, 9 and 2 give 9 and an empty collection gives 0, the entries become children of the
     * root, and the stamp and aggregation are recorded.
     */
    protected void showReferences(Collection<? extends AggregateEntry> result) {
        if (result != null) {
            maxCount = result.stream().mapToLong(treeModel.sortKey()).max().orElse(0);

            ReferenceTreeModel model = getTreeModelView();
            model.populateChildren(result, model.getRootNode());

            applyState(true);
        } else {
            applyState(false);
        }
    }

    /**
     * A null object set is passed on as a null collection, so the state is reset rather than an
     * empty tree being shown.
     */
    public synchronized void showResult(ObjectSetResult objectSetResult) {
        if (objectSetResult != null) {
            showReferences(objectSetResult.getEntries());
        } else {
            showReferences((Collection<? extends AggregateEntry>) null);
        }
    }

    /**
     * Keys follow the order of the selected nodes; the mode is passed through unchanged, so it may
     * be null.
     */
    public BaseRequest createReferenceQuery(ReferenceMode mode) {
        List<AggregateKey> keys = getSelectedNodes().stream().map(ReferenceNode::getObject).collect(Collectors.toList());
        return new ReferenceQueryRequest(keys, mode);
    }

    /**
     * hasSelection needs at least one node supporting referenced objects, hasReferences at least
     * one node supporting node actions; with no selection both are false and the host's references
     * control is disabled.
     */
    public void updateActions() {
        selectedNodes = collectSelectedNodes();

        boolean hasSelection;
        boolean hasReferences;

        if (selectedNodes != null) {
            hasSelection = !selectedNodes.isEmpty() && hasAnyMatch();
            host.setResultAvailable(host.getContainer().isResultAvailable());
            hasReferences = Seq.seq(selectedNodes).anyMatch(ref -> ref.getKind().supportsNodeActions());
        } else {
            hasReferences = hasSelection = false;
        }

        host.setReferencesEnabled(hasSelection);
        getNodeAction().setEnabled(hasReferences);
        getNodeContextAction().setEnabled(hasReferences);
    }

    /**
     * Returns null, not an empty list, when nothing is selected; selected rows that are not
     * ReferenceNodes, such as loading placeholders, are dropped, so the list may be empty.
     */
    private List<ReferenceNode> collectSelectedNodes() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        if (selectionPaths == null) {
            return null;
        } else {
            return Seq.of(selectionPaths).map(TreePath::getLastPathComponent).ofType(ReferenceNode.class).toList();
        }
    }

    @Override
    protected void createActions() {
        super.createActions();

        // The popup menu items built in createComponents wrap these two mode actions.
        refreshAction = new RefreshAction();
        referencedAction = new ModeAction(ReferenceMode.REFERENCED);
        holdersAction = new ModeAction(ReferenceMode.HOLDERS);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        aggregationCombo = new JComboBox<>(AggregateMode.values());
        aggregationCombo.setRenderer(new DefaultListCellRenderer());

        treeModel = createTreeModel();

        JTree tree = getTree();
        // Discontiguous selection allows several unrelated nodes, which is why the selection is
        // handled as a list.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setModel(treeModel);

        // Every selection change recomputes the selected nodes and the action states.
        tree.addTreeSelectionListener(e -> updateActions());

        actionButton = getButtonFactory().createButton(false);

        referencedMenuItem = createMenuItem(referencedAction, "Referenced Objects");
        holdersMenuItem = createMenuItem(holdersAction, "Reference Holders");
    }

    /**
     * The given text replaces the action's name and the action icon is cleared, so popup entries
     * show text only.
     */
    protected JMenuItem createMenuItem(ModeAction action, String txt) {
        JMenuItem menuItem = new JMenuItem(action);
        menuItem.setText(txt);
        menuItem.setIcon(null);
        return menuItem;
    }

    protected boolean isSuppressed() {
        return suppressEvents;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        bindCombo(aggregationCombo);
    }

    protected void bindCombo(JComboBox<?> combo) {
        // Reloads only for user changes; loadState and activate set suppressEvents around their
        // own combo changes.
        combo.addActionListener(e -> {
            if (!suppressEvents) {
                reload();
                updateView();
            }
        });
    }

    @Override
    protected boolean supportsFilter() {
        return false;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return AggregationLevel.METHOD;
    }

    /**
     * Starts the lazy load before the default handling; the expansion is not vetoed, so the
     * placeholder stays visible while loading.
     */
    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        expandNode((ReferenceNode) event.getPath().getLastPathComponent());

        super.treeWillExpand(event);
    }

    /**
     * Acts only on nodes that still hold just the placeholder; the loading flag stops a second
     * task when the node is expanded again before its data arrives.
     */
    private void expandNode(ReferenceNode node) {
        // a single placeholder child means the children still have to be fetched
        int childCount = node.getChildCount();
        if (childCount == 1 && node.getChildAt(0) instanceof LoadingNode) {
            if (!node.isLoading()) {
                node.setLoading(true);
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
                executor.execute(new ExpandTask(node));
            }
        }
    }

    @Override
    public String getTitle() {
        return "References";
    }

    protected HeapWalkerView getProfilingSession() {
        return host.getContainer().getHeapWalkerView();
    }

    /**
     * Enabling records the current stamp and aggregation so isStale stays false until either
     * changes, and keeps references disabled until a new selection; disabling forgets both so the
     * next activation reloads.
     */
    protected synchronized void applyState(boolean enable) {
        if (enable) {
            cachedStamp = getSessionStamp();
            savedAggregation = getAggregation();
            host.setResultAvailable(true);
            host.setReferencesEnabled(false);
        } else {
            cachedStamp = -1;
            savedAggregation = null;
            host.setResultAvailable(false);
        }
    }

    protected long getObjectCount() {
        return getProfilingSession().getSnapshotInfo().getObjectCount();
    }

    @Override
    protected void addActions(List<ActionDescriptor> actions) {
        host.mergeActions(actions);

        super.addActions(actions);
    }

    /**
     * Writes the subclass's direction id and the selected aggregation id into the request
     * parameters.
     */
    public void fillParams(Map<String, String> params) {
        params.put("direction", getDirection().getId());
        fillAggregationParam(params);
    }

    protected void fillAggregationParam(Map<String, String> params) {
        params.put("aggregation", getAggregation().getId());
    }

    @Override
    protected synchronized boolean export(PrintWriter writer, File exportPath) {
        super.export(writer, exportPath);

        host.exportTo(writer, exportPath);

        return true;
    }

    /**
     * Each selected node becomes the keys along its tree path without the root, e.g. root, A, B
     * yields keyA then keyB; a null mode becomes REFERENCED for the detail view.
     */
    public SelectionStep createQuery(ReferenceMode mode) {
        Seq<AggregateKey[]> aggregateKeyStream = Seq.seq(selectedNodes).map(treeNode -> {
            return Seq.of(treeNode.getPath()).drop(1).ofType(ReferenceNode.class).map(ReferenceNode::getObject).toArray(AggregateKey[]::new);
        });
        List<AggregateKey[]> paths = aggregateKeyStream.toList();
        return createDetailRequest(paths, defaultMode(mode), getRequestTitle(), host.getContainer().getHeapWalkerView());
    }

    /**
     * The detail view receives the currently selected aggregation together with the key paths and
     * mode.
     */
    protected MergedReferencesView createDetailRequest(List<AggregateKey[]> paths,
                                                       ReferenceMode mode, String title,
                                                       HeapWalkerView session) {
        return new MergedReferencesView(
                paths,
                mode,
                getAggregation(),
                title,
                session);
    }

    protected abstract String getRequestTitle();

    protected int getSessionStamp() {
        return host.getContainer().getHeapWalkerView().getSnapshotInfo().getStamp();
    }

    /**
     * Null maps to REFERENCED, any other mode is kept.
     */
    protected ReferenceMode defaultMode(ReferenceMode mode) {
        if (mode != null) {
            return mode;
        } else {
            return ReferenceMode.REFERENCED;
        }
    }

    /**
     * A fresh model discards every loaded child, and the reset stamp and aggregation force a
     * reload on the next activation.
     */
    @Override
    public void clear(boolean switchView) {
        JTree tree = getTree();
        tree.clearSelection();
        treeModel = createTreeModel();
        tree.setModel(treeModel);
        host.setReferencesEnabled(false);
        cachedStamp = -1;
        savedAggregation = null;
    }

    @Override
    public void saveState(StateSnapshot stateSnapshot) {
        stateSnapshot.setStamp(cachedStamp);
        stateSnapshot.setMaxCount(maxCount);
        applyTreeState(stateSnapshot.getTreeState());
        stateSnapshot.setAggregation(getAggregation());
    }

    protected AggregateMode getAggregation() {
        return (AggregateMode) aggregationCombo.getSelectedItem();
    }

    @Override
    public final void loadState(StateSnapshot stateSnapshot) {
        cachedStamp = stateSnapshot.getStamp();
        savedAggregation = stateSnapshot.getAggregation();
        maxCount = stateSnapshot.getMaxCount();

        suppressEvents = true;
        try {
            restoreState(stateSnapshot);
        } finally {
            suppressEvents = false;
        }

        updateView();

        RootReferenceNode rootNode = getTreeModelView().getRootNode();
        // Only the first child of the root is checked; a root without children never reloads here.
        if (!rootNode.isLeaf() && ((ReferenceNode) rootNode.getChildAt(0)).getObject().isIncomplete()) {
            reload();
        }
    }

    /**
     * The model is installed before the tree state is applied so restored paths refer to its
     * nodes; the combo is set last, while events are suppressed.
     */
    protected void restoreState(StateSnapshot stateSnapshot) {
        TreeModelState treeModelState = stateSnapshot.getTreeState();
        setTreeModel(treeModelState.getModel());
        treeModelState.applyTo(getTree(), null);

        aggregationCombo.setSelectedItem(stateSnapshot.getAggregation());
    }

    private void applyTreeState(TreeModelState treeModelState) {
        JTree tree = getTree();
        treeModelState.setModel((DefaultTreeModel) tree.getModel());
        treeModelState.setSelectionPaths(tree.getSelectionPaths());
    }

    /**
     * The model must be a ReferenceTreeModel; any other type is already on the tree when the cast
     * throws ClassCastException.
     */
    public void setTreeModel(DefaultTreeModel treeModel) {
        getTree().setModel(treeModel);
        this.treeModel = (ReferenceTreeModel) treeModel;
    }

    @Override
    public void activate() {
        // For PHD agents the combo is hidden and forced to CLASSES without firing a reload; the
        // stale check below then sees the changed aggregation.
        boolean phd = ((SessionFrame) getFrame()).getController().getAgentType() == AgentType.PHD;
        aggregationCombo.setVisible(!phd);

        if (phd) {
            // force phd aggregation to classes
            suppressEvents = true;
            aggregationCombo.setSelectedItem(AggregateMode.CLASSES);
            suppressEvents = false;
        }

        // E.g. a result recorded at stamp 7 while the snapshot is now at stamp 8 is stale and
        // reloaded.
        if (isStale()) {
            host.setResultAvailable(false);
            reload();
        }
    }

    /**
     * Stale when the snapshot stamp moved or the aggregation differs from the one recorded,
     * including a null recorded aggregation.
     */
    protected boolean isStale() {
        return cachedStamp != getSessionStamp() || savedAggregation != getAggregation();
    }

    @Override
    public void updateActionStates() {
        // A non-null but empty selection still enables holders; referenced also needs a matching
        // kind and a total above zero.
        boolean referencesSelected = getSelectedNodes() != null;

        updateEnabledState(referencesSelected);
    }

    protected void updateEnabledState(boolean referencesSelected) {
        holdersAction.setEnabled(referencesSelected);
        referencedAction.setEnabled(referencesSelected && hasAnyMatch() && getTotalSize() > 0);
    }

    public RefreshAction getRefreshAction() {
        return refreshAction;
    }

    @Override
    public void fillPopupMenu(JPopupMenu popupMenu) {
        addReferencedItem(popupMenu);
        popupMenu.add(holdersMenuItem);
    }

    protected void addReferencedItem(JPopupMenu popupMenu) {
        popupMenu.add(referencedMenuItem);
    }

    /**
     * Reapplies the filter to the current model and repaints so visible rows follow the new
     * filter.
     */
    @Override
    public void filterChanged(FilterEvent filterEvent) {
        super.filterChanged(filterEvent);

        treeModel.reapplyFilter();

        getTree().repaint();
    }

    @Override
    public void setControlsEnabled(boolean enable) {
        aggregationCombo.setEnabled(enable);
    }

    @Override
    public ClassData getSelectedClass() {
        ReferenceNode node = (ReferenceNode) getTree().getSelectionPath().getLastPathComponent();
        if (node == null) return null;

        return node.getObject().getDefiningClassDesc(((SessionFrame) getFrame()).getSnapshotData().getClassRegistry());
    }

    @Override
    public void fillOptionsBox(Box vbox) {
        if (!isComboHidden()) vbox.add(aggregationCombo);
    }

    protected boolean isComboHidden() {
        return false;
    }

    @Override
    public void fillButtonBox(Box hbox) {
        hbox.add(actionButton);
    }

    /**
     * The volatile field is read once into a local, so it cannot turn null between the check and
     * the cancel call; only the running task is cancelled, queued ones still run.
     */
    @Override
    public void stop() {
        ExpandTask task = activeExpansion;
        if (task != null) task.cancel();
    }

    @Override
    public void update() {
        updateActions();
    }

    @Override
    public AutoUpdatable<SessionFrame> getAutoUpdatable() {
        return this;
    }

    public HeapWalkerReferencesSettings getReferencesSettings() {
        return ((SessionFrame) getProfilingSession().getOwnerFrame()).getSessionConf().getReferencesConfig();
    }

    protected ReferenceTreeModel getTreeModelView() {
        return treeModel;
    }

    @Override
    protected TreeModel createModel() {
        return createTreeModel();
    }

    @Override
    public javax.swing.Action getDefaultAction() {
        return getRefreshAction();
    }

    /**
     * Stores its mode on the shared refresh action and asks the host to refresh, which ends in
     * RefreshAction using that mode.
     */
    public class ModeAction extends ToolbarAction {
        private ReferenceMode mode;

        public ModeAction(ReferenceMode mode) {
            this.mode = mode;
            putValue(Action.NAME, mode.getTitle());
            putValue(Action.SMALL_ICON, IconLoader.REFERENCE_ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getRefreshAction().setMode(mode);
            getHost().triggerRefresh();
        }
    }

    /**
     * Holds a one-shot mode set by ModeAction; it is cleared after use, so a later refresh without
     * a mode action falls back to REFERENCED for the selection step.
     */
    protected class RefreshAction extends AbstractAction {
        private ReferenceMode pendingMode = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getSelectedNodes() == null) return;

            host.openDetails(createReferenceQuery(pendingMode), createQuery(pendingMode));
            pendingMode = null;
        }

        public void setMode(ReferenceMode mode) {
            this.pendingMode = mode;
        }
    }

    /**
     * Runs on the executor thread and registers itself as the controller's data and progress
     * listener; a latch of count one is released by the data callback or by cancel, and the
     * results are applied on the event thread.
     */
    private class ExpandTask implements ProfilingListener, ProgressListener, Runnable {
        private CountDownLatch latch;
        private ReferenceNode node;
        private ProfilingData response;
        private List<AggregateEntry> results;
        private boolean cancelled;

        private ExpandTask(ReferenceNode node) {
            this.node = node;
        }

        /**
         * Any response that is not an AggregateList, including none at all after a cancel, yields
         * an empty list; items are copied into a new list.
         */
        private List<AggregateEntry> getResults() {
            if (!(response instanceof AggregateList)) {
                return Collections.emptyList();
            }

            Collection<AggregateEntry> resultList = ((AggregateList) response).getItems();
            return resultList != null ? new ArrayList<>(resultList) : Collections.<AggregateEntry>emptyList();
        }

        @Override
        public void profilingDataAvailable(ProfilingEvent event) {
            // The response is stored before the latch is released so the waiting thread sees it
            // after await returns; the error report comes after, without holding the worker.
            response = event.getData();

            latch.countDown();

            if (response.isFailed()) {
                getProfilingSession().reportError(response, "Error while expanding merged references");
            }
        }

        /**
         * The flag is set before releasing the latch so run sees the cancel once await returns.
         */
        private void cancel() {
            cancelled = true;
            latch.countDown();
        }

        @Override
        public void progressUpdated(ProgressEvent data) {
            host.updateProgress(data);
        }

        @Override
        public void run() {
            // Published first so stop() can cancel this task while it waits.
            activeExpansion = this;
            host.startProgress();

            ProfilingController controller = ((SessionFrame) getHost().getContainer().getHeapWalkerView().getOwnerFrame()).getController();
            resetLatch();
            controller.expandReferences(node.getObject(), this);
            // Blocks the worker until the response or a cancel arrives; an interrupt is printed
            // and the task continues with whatever response it has.
            awaitLatch();

            results = getResults();

            host.stopProgress();
            activeExpansion = null;

            // Tree changes happen on the event thread; if the placeholder row was selected,
            // selection moves to the node after a cancel or to its first loaded child after
            // success.
            SwingUtilities.invokeLater(() -> {
                boolean wasSelected = isPathSelected2();

                if (cancelled) {
                    node.setLoading(false);
                    // Clearing the flag and collapsing leaves the placeholder in place, so
                    // expanding again queues a new task.
                    getTree().collapsePath(new TreePath(node.getPath()));
                    if (wasSelected) {
                        getTree().setSelectionPath(new TreePath(node.getPath()));
                    }
                } else {
                    getTreeModelView().populateChildren(results, node);
                    if (wasSelected) {
                        getTree().setSelectionPath(getSelectionPath2());
                    }
                }
            });
        }

        /**
         * Checked before populateChildren removes the placeholder; true only if the node still has
         * just that placeholder and it is selected.
         */
        private boolean isPathSelected2() {
            if (node.getChildCount() == 1) {
                TreeNode firstChild = node.getChildAt(0);
                if (firstChild instanceof LoadingNode) {
                    LoadingNode expansionNode = (LoadingNode) firstChild;
                    return getTree().isPathSelected(new TreePath(expansionNode.getPath()));
                }
            }
            return false;
        }

        /**
         * Points at the first loaded child, or at the node itself when the result was empty.
         */
        private TreePath getSelectionPath2() {
            TreePath path = new TreePath(node.getPath());
            if (node.getChildCount() == 0) return path;
            return path.pathByAddingChild(node.getFirstChild());
        }

        /**
         * A fresh latch per run, since a count-down latch cannot be reset.
         */
        private void resetLatch() {
            latch = new CountDownLatch(1);
        }

        private void awaitLatch() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
