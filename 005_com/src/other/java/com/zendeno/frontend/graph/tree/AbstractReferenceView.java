/*
 * Shows a heap object set as a tree table. Its top level lists instances page by page, and its
 * child nodes list references that are loaded on demand through the controller returned by
 * getController. Instance pages arrive in cacheEntries, which appends rows after those already
 * loaded and adds a MoreReferencesNode when the object set holds more; clicks on AddInstancesLink
 * hyperlinks lead to reloadPage or refreshNode. Expanding a node calls loadChildren, which stores
 * the node as pendingNode, so that later addInstance, addInstances and expandRecursive calls
 * insert under it, or under the first top-level row when none is set. Inserts made in a batch are
 * collected as sorted positions and announced to the tree model in one event queued on the Swing
 * event thread.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkHandler;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.render.AutoSizeHeaderRenderer;
import com.welneria.framework.gui.render.ColumnHeader;
import com.welneria.framework.gui.treetable.CellRendererHolder;
import com.welneria.framework.gui.treetable.TreeTableContext;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.SortType;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.ui.display.table.TableView;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.base.BaseViewPanel;
import com.zendeno.frontend.views.heapwalker.state.ViewState;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.ExpectingDataNode;
import com.zendeno.frontend.references.view.ReferencesViewer;
import com.zendeno.frontend.views.heapwalker.tabs.references.objects.InstanceNode;
import com.zendeno.frontend.heapwalker.tree.ObjectComparator;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;
import com.zendeno.frontend.heapwalker.tree.SizeSortedTreeView;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.view.settings.HeapWalkerReferencesViewSettings;
import com.zendeno.view.settings.SizeScaleSettings;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractReferenceView extends ObjectSetTreeView implements
        ReferencesViewer {

    public static final int COLUMN_WIDTH = 150;
    public static final int MIN_COLUMN_WIDTH = 100;

    public static final int DEFAULT_PAGE_SIZE = 2;

    /**
     * Model column index of the allocation time; it is both the column added by
     * addAllocationTimeColumn and the sort code mapped to SortType.ALLOCATION_TIME.
     */
    public static final int ALLOCATION_COLUMN = 3;

    /**
     * Object-set generation at which the current page was loaded; -1 means nothing is cached, so
     * the next refreshIfChanged reloads.
     */
    private int cachedGeneration = -1;

    /**
     * Set while applyExpansion expands pending nodes, so that onNodeExpanding keeps the children
     * they already hold instead of reloading them.
     */
    private boolean suppressExpand;
    /**
     * True while onNodeExpanding reloads children into a node it has just cleared; insertChild
     * then skips its per-node insert events.
     */
    private boolean inChildExpansion;
    /**
     * Node whose references were last requested; getAnchorNode uses it as the parent for incoming
     * results, and applyExpansion expands it and then clears it.
     */
    private TreeNodeBase pendingNode;

    private JButton instancesButton;
    private JButton referencesButton;

    // from smallest to biggest
    private List<PositionIndex> insertionIndexes = new ArrayList<PositionIndex>();
    /**
     * While true, fireNodeInserted records child positions in insertionIndexes, kept sorted from
     * smallest to biggest, instead of queuing one event per insert; flushInserts then sends them
     * together.
     */
    private boolean batchingInserts;

    /**
     * Reference nodes inserted by expandBatch whose entry is neither terminal nor resolved;
     * applyExpansion expands each of them and then empties the set.
     */
    private Set<ReferenceNode> pendingNodes = new HashSet<ReferenceNode>();
    /**
     * Number of top-level instance rows now in the tree; reloadPage asks for this many plus one
     * more batch, and cacheEntries appends only the rows from this index on.
     */
    private int loadedCount;

    /**
     * getTitleKey is called from this constructor, before any subclass field initializers have
     * run, so overrides must not rely on subclass fields.
     */
    public AbstractReferenceView(ReferencesTab tab) {
        super(tab);
        init(getTitleKey());
    }

    public ReferencesTab getView() {
        return (ReferencesTab) super.getHost();
    }

    protected abstract ChildrenProvider createRootModel();
    protected abstract ReferenceNode createNodeFor(HeapEntry refs, HeapItem item);
    protected abstract String getTitleKey();

    @Override
    public int getCurrentSort() {
        return -1;
    }

    @Override
    protected void initTableState() {
        super.initTableState();
        // Size bars are right-aligned and shown without a percentage.
        BarCellRenderer barRenderer = getTreeTable().getSizeBarRenderer();
        barRenderer.setLeftAligned(false);
        barRenderer.setShowPercent(false);

        // An AddInstancesLink with no node loads the next page of top-level instances, and one
        // with a node loads more references for that node; ShowMoreNodeLink clicks go to loadMore.
        TreeHyperlinkHandler.install(getTreeTable(), hit -> {
            StyledLabelHyperlink hyperlink = hit.getHyperlink();
            if (hyperlink instanceof AddInstancesLink) {
                TreeNodeBase node = ((AddInstancesLink) hyperlink).getNode();
                if (node == null) {
                    reloadPage();
                } else {
                    refreshNode(node);
                }
            } else if (hyperlink instanceof ShowMoreNodeLink) {
                loadMore(hit);
            }
        });

        instancesButton = getFilterAction().createButton(false);
        referencesButton = getLegendToggleAction().createButton(false);

    }

    /**
     * Drops the node's MoreReferencesNode children and requests the next batch, with the node's
     * depth used as the count still unloaded. Example: total 50, depth 30 and limit 10 set the
     * depth to 20 and ask for 10 references at offset 20; the wait cursor is shown only when that
     * offset is positive.
     */
    private void refreshNode(TreeNodeBase node) {
        removePlaceholders(node);
        int total = getController().totalCount(node.getObject());
        int limit = getViewSettings().getInstanceLimitTree();
        int depth = node.getDepth();
        node.setDepth(Math.max(0, depth - limit));
        int remaining = total - depth;
        if (remaining > 0) {
            showWaitCursor();
        }
        loadChildren(node, limit, remaining);
    }

    /**
     * Runs after a load: if the anchor node's depth still counts unloaded references, a
     * MoreReferencesNode for that count is appended on the event thread, and the wait cursor is
     * cleared.
     */
    public void onLoad() {
        DefaultMutableTreeNode anchor = getAnchorNode();
        if (anchor instanceof TreeNodeBase) {
            TreeNodeBase node = (TreeNodeBase) anchor;
            int remaining = node.getDepth();
            if (remaining > 0) {
                EventQueue.invokeLater(() -> {
                    MoreReferencesNode child = new MoreReferencesNode(remaining, node, getTreeModel(), this);
                    getTreeModel().insertNodeInto(child, node, node.getChildCount());
                });
            }
            clearWaitCursor();
        }
    }

    private void removePlaceholders(TreeNodeBase node) {
        // Walks from the last child down, so removing a child does not shift the indexes still to
        // be visited.
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            DefaultMutableTreeNode childAt = (DefaultMutableTreeNode) node.getChildAt(i);
            if (childAt instanceof MoreReferencesNode) {
                getTreeModel().removeNodeFromParent(childAt);
            }
        }
    }

    /*
     * Requests the instances loaded so far plus the next batch
     */
    protected void reloadPage() {
        // Example: with 40 rows loaded and an instance limit of 20, 60 instances are fetched in
        // the current sort order, and cacheEntries appends rows 40 to 59.
        int limit = loadedCount + getViewSettings().getInstanceLimitTree();
        cacheEntries(getSession().getObjectCache().fetchInstances(limit, getSortType(), isSortAscending()));
    }

    /**
     * Only the columns -1, 1, 2 and ALLOCATION_COLUMN are sortable; any other column throws a
     * RuntimeException that carries the column number.
     */
    private SortType getSortType() {
        int sortColumn = getSortedColumn();
        switch (sortColumn) {
        case -1: return SortType.UNSORTED;
        case 1: return SortType.RETAINED_SIZE;
        case 2: return SortType.SHALLOW_SIZE;
        case ALLOCATION_COLUMN: return SortType.ALLOCATION_TIME;
        default: throw new RuntimeException(String.valueOf(sortColumn));
        }
    }

    @Override
    public boolean isColumnVisible(int column) {
        // Column 0 is always hidden in this view.
        return super.isColumnVisible(column) && (column != 0);
    }

    /**
     * Takes a full page list from the object cache, not just the new rows. A null list resets
     * paging and rebuilds the tree model. A list shorter than loadedCount is registered in the
     * cache but does not change the tree.
     */
    public void cacheEntries(List<HeapItem> list) {
        if (list != null) {
            getSession().getObjectCache().registerItems(list);
            if (list.size() >= loadedCount) {
                cachedGeneration = getGeneration();
                DefaultMutableTreeNode node = getRootNode();
                // A trailing text placeholder means the rows are already on screen, so new rows
                // are announced with nodesWereInserted; otherwise applyExpansion(true) reports the
                // whole root as restructured.
                boolean hasPlaceholder = removeTrailingPlaceholder(node);
                for (int i = loadedCount; i < list.size(); i++) {
                    node.add(new ReferenceTreeModelHolder(list.get(i), getTreeModel()));
                }
                if (hasPlaceholder) {
                    int[] indexes = new int[list.size() - loadedCount];
                    // Indexes of the appended rows: loadedCount 40 and a list of 60 give 40
                    // through 59.
                    Arrays.setAll(indexes, offset -> loadedCount + offset);
                    getTreeModel().nodesWereInserted(node, indexes);
                }
                loadedCount = list.size();
                // The object set's instance count is the total; while rows remain, a
                // MoreReferencesNode with a null node counts them, so 100 instances with 60 loaded
                // gives 40.
                int pageSize = getSession().getObjectSet().getInstanceCount();
                if (loadedCount < pageSize) {
                    node.add(new MoreReferencesNode(pageSize - loadedCount, null, getTreeModel(), this));
                    if (hasPlaceholder) {
                        getTreeModel().nodesWereInserted(node, new int[] { node.getChildCount() - 1} );
                    }
                }
                applyExpansion(!hasPlaceholder);
                ReferencesTab tab = getView();
                // Selection actions start disabled; activated enables them again from the current
                // selection.
                tab.setLoaded(true);
                tab.setSelectionActionsEnabled(false);
            }
        } else {
            cachedGeneration = -1;
            loadedCount = 0;
            refresh();
        }
    }

    /**
     * Removes the root's last child when it is a TextLeafNode and reports whether it did.
     */
    private boolean removeTrailingPlaceholder(DefaultMutableTreeNode node) {
        int childCount = node.getChildCount();
        if (childCount > 0) {
            DefaultMutableTreeNode childAt = (DefaultMutableTreeNode) node.getChildAt(childCount - 1);
            if (childAt instanceof TextLeafNode) {
                getTreeModel().removeNodeFromParent(childAt);
                return true;
            }
        }
        return false;
    }

    @Override
    public void resetForRefresh(boolean listOnly) {
        // Clears paging and the controller, then cacheEntries(null) rebuilds the tree model;
        // listOnly is not consulted.
        cachedGeneration = -1;
        loadedCount = 0;
        getController().reset();
        cacheEntries(null);
    }

    @Override
    public void refresh() {
        super.refresh();
        // The new model replaces the old one, so every loaded row is dropped.
        setTarget(createTreeModel());
    }

    @Override
    public void refreshColumns() {
        // A column change reloads the loaded rows plus one batch, fetched with the sort type of
        // the current sorted column.
        reloadPage();
    }

    @Override
    public void saveState(ViewState state) {
        // The loaded row count is stored with the tree state so restoreState can resume paging
        // from the same point.
        saveState(state.getTreeState());
        state.setLoadedCount(loadedCount);
    }

    @Override
    public void restoreState(ViewState state) {
        restoreState(state.getTreeState());
        // Marks the restored rows as current for this generation, so refreshIfChanged does not
        // reload them at once.
        cachedGeneration = getGeneration();
        loadedCount = state.getLoadedCount();
    }

    @Override
    public void refreshIfChanged() {
        // When the object set has changed since the page was cached, the view is marked not
        // loaded, the sort is reset and the page fetched again; cacheEntries marks it loaded once
        // rows arrive.
        if (cachedGeneration != getGeneration()) {
            getView().setLoaded(false);
            onSortClicked(-1);
            reloadPage();
        }
    }

    @Override
    public void activated() {
        getView().setSelectionActionsEnabled(hasSelection());
        updateSelection();
    }

    @Override
    public void deactivate() {
    }

    @Override
    public Action getAction() {
        return getController().getSelectionTracker();
    }

    @Override
    public void populateMenu(JPopupMenu menu) {
        getController().populateMenu(menu);
    }

    @Override
    public boolean isVisibleInView() {
        return true;
    }

    @Override
    public void onToolBarShown(Box toolBar) {
    }

    @Override
    public void addToolBarItems(Box toolBar) {
        toolBar.add(getActionButton());
        toolBar.add(getDetailButton());
        toolBar.add(instancesButton);
        toolBar.add(referencesButton);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public ViewPanel<FrontendContext> getFilterSource() {
        return this;
    }

    @Override
    public void closeDetails() {
        getTreeTable().closeDetails();
    }

    public ChildrenProvider getController() {
        return (ChildrenProvider) super.getHelper();
    }

    @Override
    protected SizeSortedTreeView createTreeModel() {
        return new NodeTreeModel(this);
    }

    protected InstanceNode createInstanceNode(HeapItem item, InstanceNode node) {
        // The new holder shares the tree model of the given node, which must be a
        // ReferenceTreeModelHolder.
        return new ReferenceTreeModelHolder(item, ((ReferenceTreeModelHolder) node).getModel());
    }

    @Override
    protected ObjectComparator createComparator() {
        // No comparator: row order comes from the sort type passed to fetchInstances and from
        // compareNodes in insertChild.
        return null;
    }

    @Override
    protected int getNameWidth() {
        return 400;
    }

    @Override
    protected int getValueWidth() {
        return 100;
    }

    public HeapWalkerReferencesViewSettings getViewSettings() {
        return getEventBus().getReferencesViewSettings();
    }

    /**
     * With true, the root is reported as restructured and expanded. Otherwise the pending node and
     * pending reference nodes are expanded with suppressExpand set, so their inserted children
     * stay; pendingNodes is emptied even if an expansion throws. Both paths clear pendingNode and
     * update the selection.
     */
    public void applyExpansion(boolean b) {
        if (b) {
            DefaultMutableTreeNode node = getRootNode();
            getTreeModel().nodeStructureChanged(node);
            expandNode(node);
        } else if (pendingNode != null || pendingNodes.size() > 0) {
            suppressExpand = true;
            if (pendingNode != null) {
                expandNode(pendingNode);
            }
            try {
                for (ReferenceNode node : pendingNodes) {
                    expandNode(node);
                }
            } finally {
                suppressExpand = false;
                pendingNodes.clear();
            }
        }
        pendingNode = null;
        updateSelection();
    }

    private void expandNode(DefaultMutableTreeNode node) {
        getTreeTable().expandPath(new TreePath(node.getPath()));
    }

    @Override
    protected boolean onNodeExpanding(TreeNodeBase node, boolean showWaitCursor,
            TreeExpansionEvent event) throws ExpandVetoException {

        // Expansions triggered by applyExpansion leave the children as they are.
        if (suppressExpand) {
            return false;
        }

        boolean childrenLoaded = allChildrenLoaded(node);
        // Children are reloaded when the node holds only a placeholder or when each child is a
        // selected ReferenceNode; otherwise the existing children are kept. The method returns
        // false in every case.
        boolean reload = node.hasOnlyPlaceholder() || childrenLoaded;

        int limit = getViewSettings().getInstanceLimitTree();
        int total = getController().totalCount(node.getObject());

        if (reload) {
            // Depth keeps the count still unloaded after the first batch: 35 references with limit
            // 20 leave 15, and 10 references leave 0.
            node.setDepth(Math.max(0, total - limit));
            node.removeAllChildren();
            inChildExpansion = true;
        }

        if (reload) {
            try {
                if (showWaitCursor) {
                    showWaitCursor();
                }
                loadChildren(node, limit, 0);
            } finally {
                inChildExpansion = false;
                // When the cleared children were all loaded references, a structure change is
                // reported for the node so the table drops the old rows.
                if (childrenLoaded) {
                    ((DefaultTreeModel) getTreeTable().getModel()).nodeStructureChanged(node);
                }
                if (showWaitCursor) {
                    clearWaitCursor();
                }
            }
        }

        return false;
    }

    /**
     * Nodes without a heap object load nothing. Otherwise the node becomes pendingNode before the
     * request, so results added through addInstance and expandRecursive use it as their parent;
     * afterLoad is a hook for subclasses.
     */
    protected void loadChildren(TreeNodeBase node, int limit, int offset) {
        HeapItem item = node.getObject();
        if (item != null) {
            pendingNode = node;
            afterLoad(node);
            getController().loadReferences(item, limit, offset);
        }
    }

    protected void afterLoad(TreeNodeBase node) {
    }

    protected NodeTreeModel getTreeModel() {
        return (NodeTreeModel) getTreeTable().getModel();
    }

    public boolean allChildrenLoaded(TreeNodeBase node) {
        // An empty node counts as not loaded; otherwise every child must be a ReferenceNode marked
        // selected.
        if (node.getChildCount() == 0) {
            return false;
        }
        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements()) {
            Object child = enumeration.nextElement();
            if (!(child instanceof ReferenceNode) || !((ReferenceNode) child).isSelected()) {
                return false;
            }
        }
        return true;
    }

    private DefaultMutableTreeNode getAnchorNode() {
        // Without a pending node the root must have at least one child.
        return pendingNode != null ? pendingNode : (DefaultMutableTreeNode) getRootNode().getChildAt(0);
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getTreeModel().getRoot();
    }

    /**
     * Adds each entry under the anchor node with insert events held back, then sends them in one
     * batch; batching is switched off even if an insert throws.
     */
    public void addInstances(Collection<HeapEntry> entries, HeapItem item) {
        batchingInserts = true;
        insertionIndexes.clear();
        try {
            for (HeapEntry entry : entries) {
                addInstance(entry, item);
            }
            flushInserts();
        } finally {
            batchingInserts = false;
        }
    }

    public void addInstance(HeapEntry entry, HeapItem item) {
        DefaultMutableTreeNode parent = getAnchorNode();
        ReferenceNode child = insertChild(entry, item, parent, false);
        // A null item pins the new or matched node, so a later insert of an equivalent node can
        // fill in its object.
        if (item == null) {
            child.setPinned(true);
        }
        HeapItem ii = child.getObject();
        // When hasAncestor reports the node's own object, the node is marked and loses its
        // children.
        if ((ii != null) && child.hasAncestor(ii)) {
            child.setMarked(true);
            child.removeAllChildren();
        }
    }

    /**
     * Returns an existing equivalent child instead of adding a duplicate; a pinned duplicate takes
     * the new object, is unpinned and gets a placeholder child. refreshTree becomes the new node's
     * selected flag.
     */
    private ReferenceNode insertChild(HeapEntry entry, HeapItem item, DefaultMutableTreeNode parent, boolean refreshTree) {
        ReferenceNode child = createNodeFor(entry, item);
        // All heap items of the new node are registered in the object cache before it is compared
        // or inserted.
        getSession().getObjectCache().registerItems(collectHeapItems(child));
        child.setSelected(refreshTree);
        // A lone ExpectingDataNode is removed before the duplicate search, so it is never matched
        // or counted.
        clearPlaceholder(parent);
        int childCount = parent.getChildCount();

        // entries already there?
        for (int i = 0; i < childCount; i++) {
            TreeNode treeNode = parent.getChildAt(i);
            if (treeNode instanceof ReferenceNode) {
                ReferenceNode refNode = (ReferenceNode) treeNode;
                if (refNode.isEquivalentTo(child)) {
                    if (refNode.isPinned()) {
                        refNode.setObject(child.getObject());
                        refNode.setPinned(false);
                        refNode.addPlaceholderChild(child.getObject());
                    }
                    return refNode;
                }
            }
        }

        // insert before the first node that is neither a primitive nor a reference sorting before the new one
        int j;
        // Example: with children [primitive, A, C] and a new B that sorts between A and C, the
        // loop stops at C and gives index 2; primitive nodes stay in front.
        for (j = 0; j < childCount; j++) {
            TreeNode treeNode = parent.getChildAt(j);
            if (!(treeNode instanceof PrimitiveDataNode)
                    && (!(treeNode instanceof ReferenceNode) || child.compareNodes((ReferenceNode) treeNode) < 0)) {
                break;
            }
        }

        parent.insert(child, j);

        if (!inChildExpansion) {
            fireNodeInserted(parent, j);
        }
        return child;
    }

    private void clearPlaceholder(DefaultMutableTreeNode parent) {
        // Only a single ExpectingDataNode child counts as the placeholder; its removal is
        // announced at index 0 on the event thread.
        if (parent.getChildCount() == 1 && parent.getChildAt(0) instanceof ExpectingDataNode) {
            TreeNode node = parent.getChildAt(0);
            parent.removeAllChildren();
            fireNodeRemoved(parent, node);
        }
    }

    private void fireNodeRemoved(DefaultMutableTreeNode parent, TreeNode node) {
        EventQueue.invokeLater(() -> getTreeModel().nodesWereRemoved(parent, new int[] { 0 }, new Object[] { node } ));
    }

    /**
     * In batch mode the recorded positions stay sorted and current: each index at or after the new
     * one shifts up by one, since the new child pushed those siblings down. Example: [1, 3] with
     * an insert at 2 becomes [1, 2, 4]; an insert at 3 gives [1, 3, 4].
     */
    private void fireNodeInserted(DefaultMutableTreeNode parent, int j) {
        if (batchingInserts) {
            PositionIndex positionIndex = new PositionIndex(j);
            int keyIndex = Collections.binarySearch(insertionIndexes, positionIndex);
            if (keyIndex < 0) // not found
                keyIndex = -keyIndex - 1;
            for (int i = keyIndex; i < insertionIndexes.size(); i++) {
                insertionIndexes.get(i).increment();
            }
            insertionIndexes.add(keyIndex, positionIndex);
        } else {
            EventQueue.invokeLater(() -> getTreeModel().nodesWereInserted(parent, new int[] { j }));
        }
    }

    /**
     * Inserts a whole reference tree depth-first with an explicit stack instead of recursion; each
     * popped entry inserts one level of children under its parent node and pushes the non-terminal
     * ones. Only the first entry is top level.
     */
    public void expandRecursive(TreeNode2<HeapEntry> refs, HeapItem item) {
        Stack<PendingExpansion> stack = new Stack<PendingExpansion>();
        stack.push(new PendingExpansion(refs, item, getAnchorNode(), true));
        while (!stack.isEmpty()) {
            PendingExpansion pendingExpansion = stack.pop();
            expandBatch(stack, pendingExpansion.getSource(), pendingExpansion.getParentRef(),
                    pendingExpansion.getParentNode(), pendingExpansion.isExpandChildren());
        }
    }

    private void expandBatch(Stack<PendingExpansion> stack, TreeNode2<HeapEntry> refs, HeapItem item,
            DefaultMutableTreeNode parent, boolean topLevel) {
        batchingInserts = true;
        try {
            insertionIndexes.clear();
            // A top-level source with no children collapses the parent when it still holds only
            // its ExpectingDataNode.
            if (topLevel && refs.getChildCount() == 0) {
                if (parent.getChildCount() == 1 && parent.getChildAt(0) instanceof ExpectingDataNode) {
                    getTree().collapsePath(new TreePath(parent.getPath()));
                }
            } else {
                Iterator iterator = refs.childIterator();
                while (iterator.hasNext()) {
                    TreeNode2 rr = (TreeNode2) iterator.next();
                    HeapEntry entry = (HeapEntry) rr.getValue();
                    ReferenceNode child = insertChild(entry, item, parent, true);
                    // A child counts as having its item when its entry is terminal or, with value
                    // resolution on, carries a resolved value; other children are queued for
                    // applyExpansion.
                    boolean hasItem = entry.isTerminal() || getController().getOptions().isResolveValues() && entry.hasResolvedValue();
                    if (!hasItem) {
                        pendingNodes.add(child);
                    }
                    if (!entry.isTerminal()) {
                        stack.push(new PendingExpansion(rr, entry.getTarget(), child, false));
                    }
                }
            }
        } finally {
            batchingInserts = false;
        }
        // Each level clears the recorded positions at its start, so those positions are sent here
        // for this level's parent.
        flushInserts(parent);
    }

    /**
     * Fires insert event after batched inserts.
     */
    private void flushInserts() {
        flushInserts(getAnchorNode());
    }

    /**
     * The index array is filled before queuing, because the next batch clears insertionIndexes
     * before the queued event runs.
     */
    private void flushInserts(DefaultMutableTreeNode parent) {
        if (insertionIndexes.size() == 0) {
            return;
        }
        int[] indexes = new int[insertionIndexes.size()];
        Arrays.setAll(indexes, i -> insertionIndexes.get(i).getIndex());
        EventQueue.invokeLater(() -> getTreeModel().nodesWereInserted(parent, indexes));
    }

    /**
     * One unit of work for expandRecursive: a source subtree, the heap item passed to insertChild
     * for its children, the tree node to insert under, and whether it is the top level.
     */
    private static class PendingExpansion {
        private TreeNode2<HeapEntry> source;
        private HeapItem parentRef;
        private DefaultMutableTreeNode parentNode;
        private boolean expandChildren;

        private PendingExpansion(TreeNode2<HeapEntry> source, HeapItem parentRef, DefaultMutableTreeNode parentNode, boolean expandChildren) {
            this.source = source;
            this.parentRef = parentRef;
            this.parentNode = parentNode;
            this.expandChildren = expandChildren;
        }

        public TreeNode2<HeapEntry> getSource() {
            return source;
        }

        public HeapItem getParentRef() {
            return parentRef;
        }

        public DefaultMutableTreeNode getParentNode() {
            return parentNode;
        }

        public boolean isExpandChildren() {
            return expandChildren;
        }
    }

    /**
     * Mutable child index held in insertionIndexes; compareTo orders by index so binarySearch
     * works, and increment moves the index when an earlier insert pushes the child down.
     */
    private static class PositionIndex implements Comparable {
        private int index;

        private PositionIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void increment() {
            index++;
        }

        public int distanceTo(PositionIndex position) {
            return index - position.index;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null || object.getClass() != getClass()) {
                return false;
            }
            PositionIndex positionIndex = (PositionIndex) object;
            return index == positionIndex.index;
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }

        @Override
        public int compareTo(Object object) {
            return distanceTo((PositionIndex) object);
        }
    }

    /**
     * Generation of the heap walker's object set, compared with cachedGeneration to detect
     * changes.
     */
    private int getGeneration() {
        return getView().getHeapWalker().getSession().getObjectSet().getGeneration();
    }

    protected boolean hasSelection() {
        return getTreeTable().getSelectionPath() != null;
    }

    public void openSelected() {
        TreeNodeBase node = getSelectedNode();
        HeapItem item = node.getObject();
        if (item != null) {
            // The selected node becomes pendingNode, so the path to GC roots is inserted under it.
            pendingNode = node;
            getController().showPathToGcRoots(item);
        }
    }

    public TreeNodeBase getSelectedNode() {
        TreePath path = getTreeTable().getSelectionPath();
        if (path == null) {
            return null;
        }
        Object o = path.getLastPathComponent();
        if (!(o instanceof TreeNodeBase)) {
            return null;
        }
        return (TreeNodeBase) o;
    }

    /**
     * For each selected row that is a ReferenceNode marked selected, unmarks and redraws all its
     * siblings, then reloads the parent's references; other rows are skipped.
     */
    public void collapseSelected() {
        TreePath[] selectionPaths = getTreeTable().getSelectionPaths();
        assert selectionPaths != null;
        for (TreePath selectionPath : selectionPaths) {
            Object o = selectionPath.getLastPathComponent();
            if (!(o instanceof ReferenceNode)) {
                continue;
            }
            ReferenceNode item = (ReferenceNode) o;
            if (!item.isSelected()) {
                continue;
            }
            Enumeration enumeration = item.getParent().children();
            while (enumeration.hasMoreElements()) {
                ReferenceNode child = (ReferenceNode) enumeration.nextElement();
                child.setSelected(false);
                getTreeModel().nodeChanged(child);
            }
            // Integer.MAX_VALUE as the limit requests every reference of the parent from offset 0.
            loadChildren((TreeNodeBase) item.getParent(), Integer.MAX_VALUE, 0);
        }
        updateSelection();
    }

    @Override
    public DefaultTableColumnModel buildColumnModel(TableView view) {
        DefaultTableColumnModel tcm = super.buildColumnModel(view);

        // Model column 1 is sized to COLUMN_WIDTH; shallow size and allocation time are added as
        // model columns 2 and ALLOCATION_COLUMN, the codes getSortType maps.
        TableColumn column = tcm.getColumn(1);
        AutoSizeHeaderRenderer.fitColumnWidth(column, COLUMN_WIDTH);

        addShallowSizeColumn(tcm);
        addAllocationTimeColumn(tcm);

        return tcm;
    }

    private void addShallowSizeColumn(DefaultTableColumnModel tcm) {
        TableColumn column = addColumn(2,
                new ColumnHeader(HeapWalkerMessages.getString("shallow.size.column"),
                HeapWalkerMessages.getString("shallow.size.column.description")),
                COLUMN_WIDTH, tcm);
        // Shallow sizes are drawn as right-aligned size bars.
        BarCellRenderer renderer = new BarCellRenderer(StatisticsUnit.SIZE);
        renderer.setLeftAligned(false);
        column.setCellRenderer(renderer);
    }

    private void addAllocationTimeColumn(DefaultTableColumnModel tcm) {
        // The header description is an HTML block built from a message key with a fallback text,
        // and the cells are drawn by CountCellRenderer.
        addColumn(ALLOCATION_COLUMN, new ColumnHeader(HeapWalkerMessages.getString("allocation.time.column"),
                SwingUtils.htmlDivWithWidth(400, HeapWalkerMessages.getHtml(
                        "allocation.recording.disabled.notice", "The allocation time is only available for recorded objects. " +
                        "You have to enable allocation time recording on the \"Features\" tab of the profiling settings in " +
                        "order to see allocation times."))), MIN_COLUMN_WIDTH, tcm).
                setCellRenderer(new CountCellRenderer(getView()));
    }

    private TableColumn addColumn(int index, ColumnHeader headerValue, int width, DefaultTableColumnModel tcm) {
        TableColumn column = new TableColumn(index);
        column.setHeaderValue(headerValue);
        AutoSizeHeaderRenderer.fitColumnWidth(column, width);
        tcm.addColumn(column);
        return column;
    }

    @Override
    public CellRendererHolder createHeaderUi(TreeTableContext context, TreeCellRenderer cellRenderer) {
        return new ReferenceTreeRenderer(this, context, cellRenderer);
    }

    @Override
    protected NodeContextMenu createColumnHandler() {
        return new LegendBuilder(this);
    }

    @Override
    protected SearchCellRenderer createColumnRenderer() {
        return new ReferenceTableRenderer(this);
    }

    /**
     * Reverse of getSortType; UNSORTED and any other type map to -1.
     */
    public void setSortOrder(SortType sortType, boolean order) {
        setSort(toSortCode(sortType), order);
    }

    private int toSortCode(SortType sortType) {
        switch (sortType) {
        case RETAINED_SIZE: return 1;
        case SHALLOW_SIZE: return 2;
        case ALLOCATION_TIME: return ALLOCATION_COLUMN;
        default: return -1;
        }
    }

    /**
     * getController reads the base class helper, which createHelper supplies from createRootModel.
     */
    @Override
    public AbstractReferencesView getHelper() {
        return getController();
    }

    @Override
    public BaseViewPanel getHost() {
        return getView();
    }

    @Override
    protected AbstractReferencesView createHelper() {
        return createRootModel();
    }

    @Override
    public SizeScaleSettings getDataSource() {
        return getViewSettings();
    }

}
