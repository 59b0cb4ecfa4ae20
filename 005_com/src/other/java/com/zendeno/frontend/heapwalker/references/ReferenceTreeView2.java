/*
 * Shows the merged references of heap objects as a lazily loaded tree and turns the user's
 * selection into a new heap walker selection. A result enters through loadSnapshot and
 * loadEntries, and updateLoadState records the settings version and aggregation level it was
 * loaded for, which isStale compares so onActivated reloads only after a change. Each selection
 * change reruns updateActions, caching the selected nodes that the query, menu and summary code
 * read. Expanding a node whose only child is a placeholder runs a MergedReferenceExpander on one
 * background thread, which fetches the children from the agent and fills the node on the event
 * thread.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.base.AgentConnection;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.base.request.AggregationMode;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.base.request.params.MergedExpandRequest;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.core.base.request.params.ReferenceQuery;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.response.failure.ErrorCollectionResponse;
import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.core.response.failure.NodeList2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.description.MergedReferencesDescription;
import com.zendeno.frontend.heapwalker.selection.state.ViewState;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.references.view.ExpectingDataNode;
import com.zendeno.frontend.references.view.ReferencesViewer;
import com.zendeno.frontend.heapwalker.tree.TreeModelState;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree.legend.NodeTreePanel;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.HeapWalkerReferencesViewSettings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public abstract class ReferenceTreeView2 extends NodeTreePanel<FrontendContext> implements ReferencesViewer {
    /**
     * Settings version the tree was last loaded for; -1 means nothing loaded, which makes isStale
     * true for any real version.
     */
    private int lastSelectionId = -1;
    /**
     * Aggregation level of the last load; null after a reset or a failed load.
     */
    private AggregationLevel lastDisplay;
    private List<ReferenceNode> selectedNodes;
    private ReferencesTab treeManager;
    private Executor executor;
    private ReferenceQueryAction queryAction;
    /**
     * Set and cleared on the executor thread and read by cancelExpansion on another thread, hence
     * volatile.
     */
    private volatile MergedReferenceExpander activeExpander;
    private ReferenceTreeModel treeModel;
    /**
     * Largest value of the model's size function over the last loaded entries, 0 when there were
     * none; saved and restored with the view state.
     */
    private long maxSize;
    private JComboBox<AggregationLevel> displayCombo;
    private JButton heapButton;
    /**
     * True while the code changes the combo itself, so the combo listener does not reload data.
     */
    private boolean updating;
    private ReferenceTypeAction referencedAction;
    private ReferenceTypeAction holdersAction;
    private JMenuItem referencedMenuItem;
    private JMenuItem holdersMenuItem;

    public ReferenceTreeView2(ReferencesTab treeManager, HeapWalkerSection context) {
        super(context);
        this.treeManager = treeManager;
        init();
    }

    /**
     * Needs selectedNodes to be non-null, that is, updateActions must have seen a selection.
     */
    public long totalInstances() {
        return selectedNodes.stream().mapToLong(ReferenceNode::getInstanceCount).sum();
    }

    public boolean hasReferences() {
        return selectedNodes.stream().anyMatch(node -> node.getInfo().hasReferences());
    }

    public ReferencesTab getTreeManager() {
        return treeManager;
    }

    public List<ReferenceNode> getSelectedNodes() {
        return selectedNodes;
    }

    public abstract void reloadData();

    protected abstract ReferenceDirection updateSelectionInfo();

    protected abstract ReferenceTreeModel createTreeModel2();

    protected abstract long sizeOf(ReferenceNode node);

    public abstract void setResult(LegendSection legendBuilder);

    public abstract long countOf(ReferenceNode node);

    public abstract void appendDetails(long count, StringBuilder sb);

    public ReferenceTypeAction getReferencedAction() {
        return referencedAction;
    }

    public ReferenceTypeAction getHoldersAction() {
        return holdersAction;
    }

    @Override
    public boolean isVisibleInView() {
        return true;
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new ReferenceViewPopupMenu(this);
    }

    /**
     * A null collection stands for no result and only clears the load markers; otherwise entries
     * go under the model's root and the load is recorded as done.
     */
    protected void loadEntries(Collection<? extends FailureItem> entries) {
        if (entries != null) {
            // For entries sized 10, 40 and 25 this gives 40; an empty collection gives 0.
            maxSize = entries.stream().mapToLong(treeModel.getSizeFunction()).max().orElse(0);
            ReferenceTreeModel model = getTreeModel();
            model.populate(entries, model.getRootNode());
            updateLoadState(true);
        } else {
            updateLoadState(false);
        }
    }

    /**
     * Synchronized with updateLoadState and writeExport so a load does not interleave with an
     * export.
     */
    public synchronized void loadSnapshot(final ErrorCollectionResponse referenceResult) {
        ErrorCollectionResponse result = referenceResult;
        if (result != null) {
            loadEntries(result.getItems());
        } else {
            loadEntries((Collection) null);
        }
    }

    /**
     * Sends the backing object of every selected node with the given filter, which may be null
     * here because only buildResult normalizes it.
     */
    public Query buildReferenceRequest(ReferenceFilter type) {
        List requestedNodes = getSelectedNodes().stream().map(node -> node.getObject()).collect(Collectors.toList());
        return new ReferenceQuery(requestedNodes, type);
    }

    /**
     * Runs on each tree selection change and caches the selection in selectedNodes, which the
     * query, count and menu methods read.
     */
    public void updateActions() {
        selectedNodes = repaintNodes();
        boolean enabled = false;
        boolean hasReferences = false;
        if (selectedNodes != null) {
            // The query actions need at least one selected node with references; expand and
            // collapse need at least one expandable node. With no selection all of them stay
            // disabled.
            enabled = !selectedNodes.isEmpty() && hasReferences();
            treeManager.setPendingMode(treeManager.getViewContext().getPendingMode());
            hasReferences = Seq.seq(selectedNodes).anyMatch(node -> node.getInfo().isExpandable());
        }
        treeManager.setActionsEnabled(enabled);
        getExpandAction().setEnabled(hasReferences);
        getCollapseAction().setEnabled(hasReferences);
    }

    /**
     * Returns null when nothing is selected; otherwise keeps only ReferenceNode path ends, so a
     * selection of other node types yields an empty list, not null.
     */
    private List<ReferenceNode> repaintNodes() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        if (selectionPaths != null) {
            return Seq.of(selectionPaths)
                    .map(TreePath::getLastPathComponent)
                    .ofType(ReferenceNode.class)
                    .toList();
        }
        return null;
    }

    @Override
    protected void initActions() {
        super.initActions();
        // Both type actions must exist before initComponents, which wraps them in menu items.
        queryAction = new ReferenceQueryAction();
        referencedAction = new ReferenceTypeAction(ReferenceFilter.REFERENCED);
        holdersAction = new ReferenceTypeAction(ReferenceFilter.HOLDERS);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        displayCombo = new JComboBox<>(AggregationLevel.values());
        // A plain list renderer shows each level by its toString.
        displayCombo.setRenderer(new DefaultListCellRenderer());
        treeModel = createTreeModel2();
        JTree tree = getTree();
        // Lets the user select several unrelated nodes for one merged query.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setModel(treeModel);
        tree.addTreeSelectionListener(e -> updateActions());
        heapButton = getLegendToggleAction().createButton(false);
        referencedMenuItem = createMenuItem(referencedAction, HeapWalkerMessages.getString("referenced.objects.menu"));
        holdersMenuItem = createMenuItem(holdersAction, HeapWalkerMessages.getString("reference.holders.menu"));
    }

    protected JMenuItem createMenuItem(ReferenceTypeAction action, String text) {
        JMenuItem item = new JMenuItem(action);
        item.setText(text);
        // Drops the action's small icon so the menu item shows only text.
        item.setIcon(null);
        return item;
    }

    protected boolean isBusy() {
        return updating;
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        bindDisplayCombo(displayCombo);
    }

    protected void bindDisplayCombo(JComboBox<?> combo) {
        combo.addActionListener(e -> {
            // Programmatic combo changes made while updating is set do not trigger a reload.
            if (!updating) {
                reloadData();
                refreshDisplay();
            }
        });
    }

    @Override
    protected boolean isExportable() {
        return false;
    }

    @Override
    public AggregationMode getAggregationLevel() {
        return AggregationMode.METHOD;
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        // Starts the lazy fetch before the superclass handles the expansion.
        expandNode((ReferenceNode) event.getPath().getLastPathComponent());
        super.treeWillExpand(event);
    }

    private void expandNode(ReferenceNode node) {
        // Fetches only while the sole child is the waiting placeholder, and the fetching flag
        // stops repeated expansion from sending a second request for the same node.
        if (node.getChildCount() == 1 && node.getChildAt(0) instanceof ExpectingDataNode
                && !node.isFetching()) {
            node.setFetching(true);
            if (executor == null) {
                // Created on first use; one thread means expansions run one at a time in the order
                // they were requested.
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new MergedReferenceExpander(node));
        }
    }

    @Override
    public String getSortTitle() {
        return HeapWalkerMessages.getString("references.menu");
    }

    protected DescriptionContext getSettings() {
        return treeManager.getViewContext().getDescription();
    }

    /**
     * On success stores the current version and combo level, so isStale stays false until either
     * changes; on failure resets both so the next activation reloads.
     */
    protected synchronized void updateLoadState(boolean isFinished) {
        if (isFinished) {
            lastSelectionId = getVersion();
            lastDisplay = getSelectedDisplay();
            treeManager.setBusy(true);
            treeManager.setActionsEnabled(false);
        } else {
            lastSelectionId = -1;
            lastDisplay = null;
            treeManager.setBusy(false);
        }
    }

    protected long getLimit() {
        return getSettings().getOptions().getLimit();
    }

    @Override
    protected void setItems(List<ItemDescriptor> items) {
        treeManager.setDescriptors(items);
        super.setItems(items);
    }

    public void fillRequestParams(Map<String, String> map) {
        // Adds the subclass's direction key and the chosen aggregation level key.
        map.put("direction", updateSelectionInfo().getKey());
        fillAggregationParams(map);
    }

    protected void fillAggregationParams(Map<String, String> map) {
        map.put("aggregation", getSelectedDisplay().getKey());
    }

    @Override
    protected synchronized boolean writeExport(PrintWriter pw, File outputFile) {
        super.writeExport(pw, outputFile);
        treeManager.writeExport(pw, outputFile);
        return true;
    }

    /**
     * For each selected node collects the objects on its path below the root: with path root, A, B
     * the array holds A's and B's objects. A null type becomes REFERENCED here.
     */
    public SelectionStep buildResult(ReferenceFilter type) {
        return createResultView(Seq.seq(selectedNodes)
                        .map(node -> Seq.of(node.getPath()).drop(1).ofType(ReferenceNode.class)
                                .map(ReferenceNode::getObject).toArray(Describable[]::new)
                        )
                        .toList(),
                normalizeType(type), getFirstHeader(), getSecondHeader(),
                treeManager.getViewContext().getDescription());
    }

    protected MergedReferencesDescription createResultView(List<Describable[]> items, ReferenceFilter type,
                                                           String firstHeader, String secondHeader,
                                                           DescriptionContext settings) {
        return new MergedReferencesDescription(items, type,
                getSelectedDisplay(), firstHeader, secondHeader, settings);
    }

    protected abstract String getFirstHeader();

    protected abstract String getSecondHeader();

    /**
     * The description options' version serves as the selection id compared in isStale.
     */
    protected int getVersion() {
        return treeManager.getViewContext().getDescription().getOptions().getVersion();
    }

    protected ReferenceFilter normalizeType(ReferenceFilter type) {
        return Objects.requireNonNullElse(type, ReferenceFilter.REFERENCED);
    }

    /**
     * Starts over with an empty model and cleared load markers, so the next activation finds the
     * view stale.
     */
    @Override
    public void resetView(boolean forceUnpack) {
        JTree tree = getTree();
        tree.clearSelection();
        treeModel = createTreeModel2();
        tree.setModel(treeModel);
        treeManager.setActionsEnabled(false);
        lastSelectionId = -1;
        lastDisplay = null;
    }

    @Override
    public void saveState(ViewState state) {
        // Stores the load markers, the current model with its selection paths, and the combo level
        // so applyState can bring the view back without a reload.
        state.setSelectionId(lastSelectionId);
        state.setMaxSize(maxSize);
        refreshTree(state.getTreeState());
        state.setDisplay(getSelectedDisplay());
    }

    protected AggregationLevel getSelectedDisplay() {
        return (AggregationLevel) displayCombo.getSelectedItem();
    }

    /**
     * Sets updating so the combo change in restoreState does not reload, and the finally clears it
     * even if restoring fails. Afterwards it reloads only when the first top-level node still
     * holds a pending object.
     */
    @Override
    public final void applyState(ViewState state) {
        lastSelectionId = state.getSelectionId();
        lastDisplay = state.getDisplay();
        maxSize = state.getMaxSize();
        updating = true;
        try {
            restoreState(state);
        } finally {
            updating = false;
        }
        refreshDisplay();
        ReferenceRootNode root = getTreeModel().getRootNode();
        if (!root.isLeaf() && ((ReferenceNode) (root.getChildAt(0))).getObject().isPending()) {
            reloadData();
        }
    }

    protected void restoreState(ViewState state) {
        TreeModelState treeState = state.getTreeState();
        setTreeModel(treeState.getModel());
        treeState.applyTo(getTree(), null);
        displayCombo.setSelectedItem(state.getDisplay());
    }

    private void refreshTree(TreeModelState treeState) {
        JTree tree = getTree();
        // The cast needs the tree's model to be a DefaultTreeModel.
        treeState.setModel((DefaultTreeModel) (tree.getModel()));
        treeState.setSelectionPaths(tree.getSelectionPaths());
    }

    public void setTreeModel(DefaultTreeModel model) {
        getTree().setModel(model);
        // The model must be a ReferenceTreeModel or this cast throws.
        treeModel = (ReferenceTreeModel) model;
    }

    @Override
    public void onActivated() {
        // PHD agents hide the combo and always aggregate by classes; updating suppresses the
        // listener's reload during the switch.
        boolean isPhdMode = ((FrontendContext) getOwner()).getProfile().getAgentType() == AgentType.PHD;
        displayCombo.setVisible(!isPhdMode);
        if (isPhdMode) {
            updating = true;
            displayCombo.setSelectedItem(AggregationLevel.CLASSES);
            updating = false;
        }
        // The busy state is cleared before a stale view reloads.
        if (isStale()) {
            treeManager.setBusy(false);
            reloadData();
        }
    }

    protected boolean isStale() {
        // Example: after resetView lastSelectionId is -1 and lastDisplay null, so with version 3
        // and level CLASSES the view is stale.
        return lastSelectionId != getVersion() || lastDisplay != getSelectedDisplay();
    }

    @Override
    public void onLoad() {
        // Any non-null selection list counts as selected, even an empty one.
        updateMenuState(getSelectedNodes() != null);
    }

    /**
     * Update type actions based on whether user did select any rows etc.
     */
    protected void updateMenuState(boolean isSelected) {
        holdersAction.setEnabled(isSelected);
        // Holders need only a selection; referenced objects also need references and at least one
        // instance. The && short-circuits, so the stream methods never run on a null selection.
        referencedAction.setEnabled(isSelected && hasReferences() && totalInstances() > 0);
    }

    public ReferenceQueryAction getQueryAction() {
        return queryAction;
    }

    @Override
    public void populateMenu(JPopupMenu menu) {
        addReferencedMenu(menu);
        menu.add(holdersMenuItem);
    }

    protected void addReferencedMenu(JPopupMenu menu) {
        menu.add(referencedMenuItem);
    }

    @Override
    public void onChanged(SettingsChangeEvent event) {
        super.onChanged(event);
        // Lets the model refresh and repaints so the tree reflects the changed settings.
        treeModel.refresh();
        getTree().repaint();
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        displayCombo.setEnabled(enabled);
    }

    @Override
    public ClassInfo getSelectedClass() {
        // Uses only the first selected path even when several nodes are selected.
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        ReferenceNode node = (ReferenceNode) selectionPath.getLastPathComponent();
        if (node == null) {
            return null;
        }
        return node.getObject().getDefiningClassDesc(((FrontendContext) getOwner()).getClassRegistry());
    }

    @Override
    public void addToBox(Box box) {
        if (!isComboHidden()) {
            box.add(displayCombo);
        }
    }

    protected boolean isComboHidden() {
        return false;
    }

    @Override
    public void addExtraButtons(Box bar) {
        bar.add(heapButton);
    }

    @Override
    public void cancelExpansion() {
        // Reads the volatile field once so the null check and the call use the same expander even
        // if run clears it meanwhile.
        MergedReferenceExpander expander = activeExpander;
        if (expander != null) {
            expander.markCancelled();
        }
    }

    @Override
    public void onSelectionChanged() {
        updateActions();
    }

    @Override
    public ViewPanel<FrontendContext> getFilterSource() {
        return this;
    }

    public HeapWalkerReferencesViewSettings getHeapDumpOptions() {
        return getEventBus().getReferencesSettings();
    }

    protected ReferenceTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Example: a node count of 120 under a parent count of 100 appends 120, the total text, the
     * subclass details, then a dash and 20 added instances. The parent must be a ReferenceNode for
     * the cast.
     */
    public void appendSummary(ReferenceNode node, StringBuilder summary) {
        long count = countOf(node);
        summary.append(NumberFormatter.formatLong(count));
        summary.append(" ");
        summary.append(HeapWalkerMessages.getString("total.after.number"));
        appendDetails(count, summary);

        // how many were added
        summary.append(" - ");
        ReferenceNode parent = (ReferenceNode) (node.getParent());
        long countAdded = count - countOf(parent);
        summary.append(HeapWalkerMessages.getString("0.instances.added.due.to.class.recursive.references",
                NumberFormatter.formatLong(countAdded), countAdded));
    }

    @Override
    protected TreeModel createTreeModel() {
        return createTreeModel2();
    }

    @Override
    public Action getAction() {
        return getQueryAction();
    }


    /**
     * Stores its filter on the shared query action, then asks the tree manager to reload the view.
     */
    public class ReferenceTypeAction extends ToolbarAction {
        private ReferenceFilter type;

        public ReferenceTypeAction(ReferenceFilter type) {
            this.type = type;
            putValue(Action.NAME, type.getDisplayName());
            putValue(Action.SMALL_ICON, Dialogs.smallIcon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getQueryAction().setType(this.type);
            getTreeManager().reloadView();
        }

    }

    protected class ReferenceQueryAction extends AbstractAction {
        /**
         * One-shot filter: cleared after each query, so a later run without setType uses null,
         * which buildResult turns into REFERENCED.
         */
        private ReferenceFilter type = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing when nothing was selected at the last selection change.
            if (getSelectedNodes() == null) {
                return;
            }
            treeManager.setSelection(buildReferenceRequest(this.type), buildResult(this.type));
            this.type = null;
        }

        public void setType(ReferenceFilter type) {
            this.type = type;
        }
    }

    /**
     * Runs on the executor thread: sends one merged-expand command for its node, blocks on a latch
     * until the reply arrives or cancelExpansion fires, then updates the tree on the event thread.
     */
    private class MergedReferenceExpander implements ProgressListener, Runnable {
        private CountDownLatch latch;
        private ReferenceNode node;
        private ProfilingData result;
        private List<FailureItem> entries;
        private boolean cancelled;

        private MergedReferenceExpander(ReferenceNode node) {
            this.node = node;
        }

        private List<FailureItem> getEntries() {
            // Copies the reply's nodes when it is a NodeList2; a missing or other reply, as after
            // cancelling before the reply, gives an empty list.
            if (result instanceof NodeList2) {
                Collection nodes = ((NodeList2) result).getNodes();
                if (nodes != null) {
                    return new ArrayList<>(nodes);
                }
            }
            return Collections.emptyList();
        }

        private void markCancelled() {
            cancelled = true;
            // Releases the waiting run so it finishes at once and takes the cancelled branch.
            latch.countDown();
        }

        @Override
        public void progressAvailable(ProgressInfo evt) {
            treeManager.updateProgress(evt);
        }

        @Override
        public void run() {
            // Published before the request so cancelExpansion can reach it while run waits.
            activeExpander = this;
            treeManager.startProgress();
            AgentConnection connection = ((FrontendContext) getTreeManager().getViewContext().getDescription()
                    .getOwner()).getConnection();
            // The latch must exist before execute, since the callback counts it down.
            resetLatch();
            connection.execute(CommandType.HEAP_DUMP_EXPAND_MERGED, new MergedExpandRequest(node.getObject()), ProfilingData.class,
                    data->{
                        this.result = data;
                        this.latch.countDown();
                        if (this.result.isFailed()) {
                            getSettings().showError(this.result, HeapWalkerMessages.getString("merged.references.error.alert"));
                        }
                   });
            // An interrupt ends the wait early and run continues with whatever result has arrived.
            awaitLatch();
            entries = getEntries();
            treeManager.stopProgress();
            activeExpander = null;
            SwingUtilities.invokeLater(() -> {
                // Checked first, while the placeholder child is still in place.
                boolean selected = isNodeSelected();
                if (cancelled) {
                    // Clearing fetching lets the next expansion retry; the node is collapsed and,
                    // if its placeholder was selected, the node itself gets the selection.
                    node.setFetching(false);
                    getTree().collapsePath(new TreePath(node.getPath()));
                    if (selected) {
                        getTree().setSelectionPath(new TreePath(node.getPath()));
                    }
                } else {
                    // Fills the node with the fetched entries and moves a placeholder selection to
                    // the new first child, or to the node if it got none.
                    getTreeModel().populate(entries, node);
                    if (selected) {
                        getTree().setSelectionPath(getSelectionPath2());
                    }
                }
            });
        }

        private boolean isNodeSelected() {
            // True only when the node's sole child is the placeholder and that child's path is
            // selected.
            if (node.getChildCount() == 1) {
                TreeNode child = node.getChildAt(0);
                if (child instanceof ExpectingDataNode) {
                    return getTree().isPathSelected(new TreePath(((ExpectingDataNode) child).getPath()));
                }
            }
            return false;
        }

        private TreePath getSelectionPath2() {
            // Example: for node root, A with children B and C this returns root, A, B; with no
            // children it returns root, A.
            TreePath path = new TreePath(node.getPath());
            if (node.getChildCount() == 0) {
                return path;
            } else {
                return path.pathByAddingChild(node.getFirstChild());
            }
        }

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
