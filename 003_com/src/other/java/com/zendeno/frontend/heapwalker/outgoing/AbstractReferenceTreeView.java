/*
 * Shows a paged tree of heap objects and their references. The root holds a growing list of
 * objects fetched from the session's object cache. Expanding a node asks the provider for a page
 * of that node's references, which come back through addEntries, addEntry or loadTree. They are
 * merged in sorted order under the node recorded in getSortOrder, or under the root's first child
 * when none is recorded. Their insertion events are either posted at once or batched in
 * pendingInsertions and flushed as one event. LoadingNode rows stand for items not yet loaded;
 * snapshot revisions and loadedItemCount decide when the root list is fetched again.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.TextWrapper;
import com.welneria.framework.gui.click.ClickSupport;
import com.welneria.framework.gui.click.ClickTarget;
import com.welneria.framework.gui.columns.ColumnHeader;
import com.welneria.framework.gui.columns.ColumnUtil;
import com.welneria.framework.gui.header.HeaderRendererBase;
import com.welneria.framework.gui.treetable.TableHeaderBase;
import com.welneria.framework.gui.treetable.TreeTableLayout;
import com.zendeno.config.settings.SettingsProvider;
import com.zendeno.config.settings.TreeSettings;
import com.zendeno.core.heap.HeapDump;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ObjectSortOrder;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.view.ClickableNode;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.ui.view.format.DataType;
import com.zendeno.frontend.ui.view.tree.ColumnTree;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.view.profiling.statistics.ColumnRenderer;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.base.SnapshotContext;
import com.zendeno.frontend.views.heapwalker.objects.ReferenceContext;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.PlaceholderNode;
import com.zendeno.frontend.views.heapwalker.objects.references.ReferenceTreeLoader;
import com.zendeno.frontend.heapwalker.menus.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.menus.ReferenceNodeComparator;
import com.zendeno.frontend.views.heapwalker.objects.references.common.ReferenceNodeFactory;
import com.zendeno.frontend.views.heapwalker.state.ViewState;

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

public abstract class AbstractReferenceTreeView extends AbstractReferenceView implements ReferenceTreeLoader {
    /**
     * Column widths and model indices; indices 2 and 3 match the sortKey and toSortColumnIndex
     * mappings.
     */
    public static final int SHALLOW_SIZE_COLUMN_WIDTH = 150;
    public static final int ALLOCATION_COLUMN_WIDTH = 100;
    public static final int SHALLOW_SIZE_COLUMN = 2;
    public static final int ALLOCATION_TIME_COLUMN = 3;
    /**
     * -1 means no snapshot revision has been loaded. onStateChanged compares this value with the
     * current revision to decide whether to fetch again.
     */
    private int lastRevision = -1;
    /**
     * While true, handleWillExpand returns at once, so the expansions that refresh performs itself
     * do not start new loads.
     */
    private boolean suppressExpansionEvents;
    /**
     * Set while a node's children are being replaced, so addOrMergeNode skips per-child insert
     * events for that load.
     */
    private boolean suppressInsertEvents;
    /**
     * Node whose references are being loaded. New entries are merged under it, and refresh expands
     * it and then sets it back to null. When it is null, getPendingOrFirstNode uses the root's
     * first child instead.
     */
    private AbstractObjectNode getSortOrder;
    private JButton filterButton;
    private JButton sortButton;
    /**
     * Child indices collected while batchingInsertions is true. They are kept in ascending order,
     * so fireNodeInserted can binary-search them and one nodesWereInserted event can carry them
     * all.
     */
    private List<InsertionIndex> pendingInsertions = new ArrayList<>();
    private boolean batchingInsertions;
    /**
     * Nodes that loadTree wants expanded. refresh expands them with expansion events suppressed
     * and then empties the set.
     */
    private Set<AbstractReferenceNode> pendingExpansionNodes = new HashSet<>();
    /**
     * Number of objects already added under the root. It is the first index that
     * hasEditableSelection adds from the next result.
     */
    private int loadedItemCount;

    public AbstractReferenceTreeView(ReferenceContext context) {
        super(context);
        setTitleKey(getTitleKey());
    }

    public ReferenceContext getTreeContext() {
        return (ReferenceContext)super.getContext();
    }

    protected abstract ReferenceTreeProvider createDataProvider();

    protected abstract AbstractReferenceNode createEntryNode(ObjectReference alias, HeapObject target);

    protected abstract String getTitleKey();

    @Override
    public int getDefaultSortColumn() {
        // -1 maps to ObjectSortOrder.UNSORTED in sortKey, so the root list starts in cache order.
        return -1;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        ColumnRenderer renderer = getTree().getColumnRenderer();
        renderer.setShowBar(false);
        renderer.setShowPercentage(false);

        // A click on an ObjectTreeNode loads more items. A null target node marks the root-level
        // loading row, so the next batch of root objects is fetched; otherwise the next page of
        // that node's references is loaded.
        ClickSupport.addListener(getTree(), event -> {
            ClickTarget data = event.getTarget();
            if (data instanceof ObjectTreeNode) {
                AbstractObjectNode node = ((ObjectTreeNode) data).getTargetNode();
                if (node == null) {
                    fetchNextBatch();
                } else {
                    refreshChildren(node);
                }
            } else if (data instanceof ClickableNode) {
                handleClick(event);
            }
        });
        filterButton = getViewActions().createButton(false);
        sortButton = getSecondButtonActions().createButton(false);
    }

    /**
     * Loading rows are removed first so that the new page takes their place. Example: 250
     * references, page size 100, 150 remaining. The remaining count becomes 50 and the offset is
     * 250-150=100, so the provider is asked for 100 items starting at 100. beginLoading is called
     * only when the offset is positive.
     */
    private void refreshChildren(AbstractObjectNode node) {
        removeLoadingNodes(node);
        int totalItemCount = getProvider().getReferenceCount(node.getObject());
        int page = getSettings().getPageSize();
        int itemCount = node.getRemainingCount();
        node.setRemainingCount(Math.max(0, itemCount - page));
        int newItemCount = totalItemCount - itemCount;
        if (newItemCount > 0) {
            beginLoading();
        }
        loadChildrenOf(node, page, newItemCount);
    }

    /**
     * Runs after a batch of entries has been added. It appends a LoadingNode for what the pending
     * node still has left. The append is posted to the event queue so it follows the queued insert
     * events. endLoading runs for any object node, even when nothing remains.
     */
    public void appendLoadingNode() {
        if (getPendingOrFirstNode() instanceof AbstractObjectNode) {
            AbstractObjectNode node = (AbstractObjectNode)getPendingOrFirstNode();
            int remaining = node.getRemainingCount();
            if (remaining > 0) {
                EventQueue.invokeLater(() -> getTreeNodeModel().insertNodeInto(new LoadingNode(remaining, node, getTreeNodeModel(), this), node, node.getChildCount()));
            }
            endLoading();
        }
    }

    private void removeLoadingNodes(AbstractObjectNode node) {
        // Walks from the end so that removing a child does not shift the indices still to be
        // visited.
        for (int i = node.getChildCount()-1; i >= 0; i--) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
            if (child instanceof LoadingNode) {
                getTreeNodeModel().removeNodeFromParent(child);
            }
        }
    }

    /**
     * Requests the whole prefix of loadedItemCount plus one page, in the current sort order.
     * hasEditableSelection then adds only the objects beyond loadedItemCount. Example: with 200
     * loaded and a page of 100, 300 objects are requested.
     */
    protected void fetchNextBatch() {
        int page = getSettings().getPageSize();
        int size = loadedItemCount + page;
        hasEditableSelection(getSession().getObjectCache().getObjects(size, sortKey(), getSortOrderFlag()));
    }

    /**
     * Maps the sort column to the cache's sort order: -1 to unsorted, 1 to retained size, 2 to
     * shallow size and 3 to allocation time. Any other column throws, with the column number as
     * the message.
     */
    private ObjectSortOrder sortKey() {
        int selection = getSortColumn();
        ObjectSortOrder key;
        switch (selection) {
            case -1:
                key = ObjectSortOrder.UNSORTED;
                break;
            case 0:
            default:
                throw new RuntimeException(String.valueOf(selection));
            case 1:
                key = ObjectSortOrder.RETAINED_SIZE;
                break;
            case 2:
                key = ObjectSortOrder.SHALLOW_SIZE;
                break;
            case 3:
                key = ObjectSortOrder.ALLOCATION_TIME;
                break;
        }
        return key;
    }

    @Override
    public boolean isColumnExportable(int viewColumn) {
        // Column 0 is never exported, whatever the superclass allows.
        return super.isColumnExportable(viewColumn) && viewColumn != 0;
    }

    /**
     * Receives the root object list. A null list resets the counters and rebuilds the model. A
     * non-null list is added to the session's object cache, then its new tail is appended under
     * the root.
     */
    public void hasEditableSelection(List<HeapObject> objects) {
        if (objects != null) {
            getSession().getObjectCache().addAll(objects);

            // A list shorter than the number already shown is only cached; the tree stays as it
            // is.
            if (objects.size() >= loadedItemCount) {
                lastRevision = getCurrentRevision();
                DefaultMutableTreeNode root = getRootNode();
                // insert is true only if the root's last child was removed here. In that case the
                // additions are announced with explicit insert events; otherwise refresh(true)
                // resends the whole root structure.
                boolean insert = removeTrailingLoadingNode(root);
                for (int i=loadedItemCount; i<objects.size(); i++) {
                    root.add(new ReferenceNode(objects.get(i), getTreeNodeModel()));
                }
                if (insert) {
                    // Example: 100 already loaded and 250 received gives indices 100 to 249.
                    int[] indices = new int[objects.size() - loadedItemCount];
                    Arrays.setAll(indices, i -> loadedItemCount+i);
                    getTreeNodeModel().nodesWereInserted(root, indices);
                }
                loadedItemCount = objects.size();
                int totalSize = getSession().getSnapshot().getObjectCount();
                // A LoadingNode with no target stands for the root objects not fetched yet.
                // Example: 1000 objects in the snapshot with 250 loaded gives a row for 750.
                if (loadedItemCount < totalSize) {
                    int remaining = totalSize - loadedItemCount;
                    root.add(new LoadingNode(remaining, null, getTreeNodeModel(), this));
                    if (insert) {
                        getTreeNodeModel().nodesWereInserted(root, new int[]{root.getChildCount()-1});
                    }
                }
                refresh(!insert);

                ReferenceContext context = getTreeContext();
                context.setDataLoaded(true);
                context.setSelectionAvailable(false);
            }
        } else {
            // Clearing the revision makes the next onStateChanged fetch again.
            lastRevision = -1;
            loadedItemCount = 0;
            refreshAll();
        }
    }

    private boolean removeTrailingLoadingNode(DefaultMutableTreeNode root) {
        int childCount = root.getChildCount();
        if (childCount > 0) {
            DefaultMutableTreeNode lastChild = (DefaultMutableTreeNode) root.getChildAt(childCount - 1);
            if (lastChild instanceof RootNode) {
                getTreeNodeModel().removeNodeFromParent(lastChild);
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset(boolean force) {
        // Clears the counters and the provider cache, then takes the null-list path of
        // hasEditableSelection, which rebuilds the model.
        lastRevision = -1;
        loadedItemCount = 0;
        getProvider().clearCache();
        hasEditableSelection(null);
    }

    @Override
    public void refreshAll() {
        super.refreshAll();
        resetModel(createNodeFactory());
    }

    @Override
    public void applySort() {
        // Sort changes are applied by fetching the prefix again in the new order.
        fetchNextBatch();
    }

    @Override
    public void saveState(ViewState memento) {
        saveTreeState(memento.getTreeState());
        // The loaded count is saved with the tree state so that a restore can continue paging from
        // the same point.
        memento.setLoadedCount(loadedItemCount);
    }

    @Override
    public void applyState(ViewState memento) {
        restoreTreeState(memento.getTreeState());
        // Marking the current revision as loaded stops the next onStateChanged from fetching again
        // over the restored tree.
        lastRevision = getCurrentRevision();
        loadedItemCount = memento.getLoadedCount();
    }

    @Override
    public void onStateChanged() {
        // The snapshot changed since the last load. The view marks its data as not loaded, goes
        // back to unsorted and fetches the root list again.
        if (lastRevision != getCurrentRevision()) {
            getTreeContext().setDataLoaded(false);
            changeSortColumn(-1);
            fetchNextBatch();
        }
    }

    @Override
    public void activated() {
        getTreeContext().setSelectionAvailable(hasSelection());
        updateSelectionState();
    }

    @Override
    public void deactivated() {
    }

    @Override
    public Action getAction() {
        return getProvider().getAction();
    }

    @Override
    public void addMenuItems(JPopupMenu menu) {
        getProvider().addMenuItems(menu);
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public void addLeadingComponents(Box box) {
    }

    @Override
    public void addTrailingComponents(Box box) {
        box.add(getFirstButton());
        box.add(getSecondButton());
        box.add(filterButton);
        box.add(sortButton);
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public ViewComponent<FrontendSession> asViewComponent() {
        return this;
    }

    @Override
    public void refreshView() {
        getTree().updateView();
    }

    public ReferenceTreeProvider getProvider() {
        return (ReferenceTreeProvider)super.getController();
    }

    @Override
    protected ReferenceNodeFactory createNodeFactory() {
        return new ReferenceTreeModel(this);
    }

    @Override
    protected ReferenceNodeComparator createSortActions() {
        return null;
    }

    @Override
    protected int getSecondaryWidth() {
        return 400;
    }

    @Override
    protected int getPrimaryWidth() {
        return 100;
    }

    public TreeSettings getSettings() {
        return getSettingsBase().getTreeSettings();
    }

    /**
     * A forced refresh resends the whole root structure and expands the root. Otherwise it expands
     * the pending node and any nodes queued by loadTree, with expansion events suppressed so that
     * handleWillExpand does not start further loads.
     */
    public void refresh(boolean force) {
        if (force) {
            DefaultMutableTreeNode root = getRootNode();
            // full refresh has been requested, replace the entire tree
            getTreeNodeModel().nodeStructureChanged(root);
            expandNode(root);
        } else if (getSortOrder != null || !pendingExpansionNodes.isEmpty()) {
            // partial refresh, just completed an expansion action
            suppressExpansionEvents = true;
            try {
                if (getSortOrder != null) {
                    expandNode((DefaultMutableTreeNode) getSortOrder);
                }
                for (AbstractReferenceNode node : pendingExpansionNodes) {
                    expandNode((DefaultMutableTreeNode) node);
                }
            } finally {
                suppressExpansionEvents = false;
                // The queue is emptied even if an expansion throws, so the same nodes are not
                // expanded again on the next refresh.
                pendingExpansionNodes.clear();
            }
        }
        // The pending node is cleared in every case, so entries that arrive later go under the
        // root's first child.
        getSortOrder = null;
        updateSelectionState();
    }

    private void expandNode(DefaultMutableTreeNode node) {
        getTree().expandPath(new TreePath(node.getPath()));
    }

    /**
     * Always returns false, never vetoes, and loads children as a side effect. Reload happens when
     * the node asks for it or when all its children are prefetched. The remaining count is set to
     * one page less than the total, floored at 0; for example 30 references and a page of 100
     * gives 0.
     */
    @Override
    protected boolean handleWillExpand(AbstractObjectNode node, boolean keepAllExpanded, TreeExpansionEvent event) throws ExpandVetoException {
        if (suppressExpansionEvents || isFilteredNode(node)) {
            return false;
        }
        boolean fullyLoaded = allChildrenLoaded(node);
        boolean replace = node.needsReload() || fullyLoaded;
        int page = getSettings().getPageSize();
        int totalItemCount = getProvider().getReferenceCount(node.getObject());
        if (replace) {
            node.setRemainingCount(Math.max(0, totalItemCount-page));
            node.removeAllChildren();
            suppressInsertEvents = true;
        }
        if (replace) {
            try {
                // When keepAllExpanded is set, the load is bracketed by beginLoading and
                // endLoading. endLoading runs in finally, so it runs even if loading fails.
                if (keepAllExpanded) {
                    beginLoading();
                }
                loadChildrenOf(node, page, 0);
            } finally {
                suppressInsertEvents = false;
                // Only a node whose old children were all prefetched gets a structure-changed
                // event, which replaces the insert events suppressed above.
                if (fullyLoaded) {
                    DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
                    model.nodeStructureChanged(node);
                }
                if (keepAllExpanded) {
                    endLoading();
                }
            }
        }
        return false;
    }

    /**
     * Reference nodes whose reference kind is a leaf count as filtered and never load children.
     * Nodes of any other type are not filtered.
     */
    protected boolean isFilteredNode(AbstractObjectNode node) {
        if (node instanceof AbstractReferenceNode) {
            AbstractReferenceNode refNode = (AbstractReferenceNode)node;
            return refNode.getReference().getKind().isLeaf();
        }
        return false;
    }

    /**
     * Records the node as pending before calling the provider, so the references it delivers are
     * merged under this node. A node without an object is skipped, and the pending node stays
     * unchanged.
     */
    protected void loadChildrenOf(AbstractObjectNode node, int pageSize, int offset) {
        HeapObject object = node.getObject();
        if (object != null) {
            getSortOrder = node;
            onBeforeExpand(node);
            getProvider().loadReferences(object, pageSize, offset);
        }
    }

    protected void onBeforeExpand(AbstractObjectNode node) {
    }

    protected ReferenceTreeModel getTreeNodeModel() {
        return (ReferenceTreeModel)getTree().getModel();
    }

    /**
     * True only when the node has at least one child and every child is a prefetched reference
     * node. A loading row or a placeholder child makes it false.
     */
    public boolean allChildrenLoaded(AbstractObjectNode node) {
        if (node.getChildCount() == 0) {
            return false;
        }
        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements()) {
            Object next = enumeration.nextElement();
            if (!(next instanceof AbstractReferenceNode) || !((AbstractReferenceNode)next).isPrefetched()) {
                return false;
            }
        }
        return true;
    }

    // the node waiting for children to be added, otherwise the first child of the root
    private DefaultMutableTreeNode getPendingOrFirstNode() {
        // When no node is pending, the root must have at least one child.
        return getSortOrder != null? getSortOrder : (DefaultMutableTreeNode)getRootNode().getChildAt(0);
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode)getTreeNodeModel().getRoot();
    }

    /**
     * Adds a whole page in batch mode: insertion indices are collected and then posted as one
     * event, and a loading row is appended after it. The batching flag is reset in finally, even
     * if an entry fails.
     */
    public void addEntries(Collection<ObjectReference> references, HeapObject parent) {
        batchingInsertions = true;
        pendingInsertions.clear();
        try {
            for (ObjectReference reference : references) {
                addEntry(reference, parent);
            }
            flushPendingNodes();
            appendLoadingNode();
        } finally {
            batchingInsertions = false;
        }
    }

    /**
     * Entries without a parent are marked detached. A later entry for the same reference fills in
     * such a node (see addOrMergeNode). A node whose object makes it recursive loses its children
     * so the tree does not repeat the cycle.
     */
    public void addEntry(ObjectReference reference, HeapObject parent) {
        AbstractReferenceNode node = addOrMergeNode(reference, parent, getPendingOrFirstNode(), false);

        if (parent == null) {
            node.setDetached(true);
        }

        HeapObject object = node.getObject();
        if (object != null) {
            if (node.isRecursive(object)) {
                node.setRecursive(true);
                node.removeAllChildren();
            }
        }
    }

    /**
     * The new node's cache key is added to the object cache before the duplicate check, so
     * duplicates are cached too. Only nodes coming from loadTree with a non-leaf reference are
     * marked prefetched. A lone placeholder child is removed before the new node is placed.
     */
    private AbstractReferenceNode addOrMergeNode(ObjectReference reference, HeapObject parent, DefaultMutableTreeNode pendingNode, boolean fromExpansion) {
        AbstractReferenceNode createdNode = createEntryNode(reference, parent);

        getSession().getObjectCache().add(getCacheKey(createdNode));

        createdNode.setPrefetched(fromExpansion && !reference.getKind().isLeaf());

        addPlaceholderOf(pendingNode);

        // Linear duplicate search. If a child holds the same reference, that child is returned and
        // the new node is dropped. A detached child first takes the new node's object, loses the
        // detached flag and gets a placeholder child.
        int children = pendingNode.getChildCount();
        for (int i=0; i<children; i++) {
            TreeNode child = pendingNode.getChildAt(i);
            if (child instanceof AbstractReferenceNode) {
                AbstractReferenceNode referenceNode = (AbstractReferenceNode)child;
                if (referenceNode.isSameReference(createdNode)) {
                    if (referenceNode.isDetached()) {
                        referenceNode.setObject(createdNode.getObject());
                        referenceNode.setDetached(false);
                        referenceNode.addPlaceholderChild(createdNode.getObject(), this);
                    }
                    return referenceNode;
                }
            }
        }
        int index;
        // Example: children [Header, A, C] and a new node B, with A < B < C, gives index 2, so B
        // goes before C.
        for (index=0; index<children; index++) {
            TreeNode child = pendingNode.getChildAt(index);
            // header nodes are skipped, any other node ends the sorted run of reference nodes
            if (!(child instanceof HeaderNode) && (!(child instanceof AbstractReferenceNode) || createdNode.compareReference((AbstractReferenceNode)child) < 0)) {
                break;
            }
        }
        pendingNode.insert(createdNode, index);
        if (!suppressInsertEvents) {
            fireNodeInserted(pendingNode, index);
        }
        return createdNode;
    }

    /**
     * Removes the single child only when it is a PlaceholderNode, and posts its removal at index 0
     * on the event queue.
     */
    private void addPlaceholderOf(DefaultMutableTreeNode pendingNode) {
        boolean hasPlaceholder = pendingNode.getChildCount() == 1 && (pendingNode.getChildAt(0) instanceof PlaceholderNode);

        if (hasPlaceholder) {
            TreeNode node = pendingNode.getChildAt(0);
            pendingNode.removeAllChildren();
            fireNodeRemoved(pendingNode, node);
        }
    }

    private void fireNodeRemoved(final DefaultMutableTreeNode parentNode, final TreeNode child) {
        EventQueue.invokeLater(() -> getTreeNodeModel().nodesWereRemoved(parentNode, new int[]{0}, new Object[]{child}));
    }

    /**
     * In batch mode, indices at or after the new one move up by one, because the insertion shifts
     * those children down. Example: pending [1, 3] and an insert at 2 gives [1, 2, 4]. Outside
     * batch mode, a single insert event is posted right away.
     */
    private void fireNodeInserted(DefaultMutableTreeNode parentNode, int childIndex) {
        if (batchingInsertions) {
            InsertionIndex index = new InsertionIndex(childIndex);
            int re = Collections.binarySearch(pendingInsertions, index);
            if (re < 0) {
                re = -re-1;
            }
            for (int i=re; i<pendingInsertions.size(); i++) {
                pendingInsertions.get(i).incrementIndex();
            }
            pendingInsertions.add(re, index);
        } else {
            EventQueue.invokeLater(() -> getTreeNodeModel().nodesWereInserted(parentNode, new int[]{childIndex}));
        }
    }

    /**
     * The stack makes the walk depth-first. Only the first entry is flagged as the top of the
     * subtree, so only that node can be collapsed when it turns out to have no children.
     */
    public void loadTree(HeapDump<ObjectReference> heap, HeapObject parent) {
        // start with the top node, then add the child levels one after another
        Stack<PendingExpansion> pendingExpansions = new Stack<>();
        DefaultMutableTreeNode pendingNode = getPendingOrFirstNode();
        pendingExpansions.push(new PendingExpansion(heap, parent, pendingNode, true));

        while (!pendingExpansions.isEmpty()) {
            PendingExpansion pendingExpansion = pendingExpansions.pop();
            expandLevel(pendingExpansions, pendingExpansion.getPage(), pendingExpansion.getReference(), pendingExpansion.getNode(), pendingExpansion.isExpanding());
        }
    }

    private void expandLevel(Stack<PendingExpansion> pendingExpansions, HeapDump<ObjectReference> heap, HeapObject parent, DefaultMutableTreeNode pendingNode, boolean rootNodeInSubTree) {
        batchingInsertions = true;
        try {
            pendingInsertions.clear();

            if (rootNodeInSubTree && heap.getChildCount() == 0) {
                // nothing gets inserted if the node from a pending request is a leaf node - collapse the path in this case
                boolean hasPlaceholder = pendingNode.getChildCount() == 1 && (pendingNode.getChildAt(0) instanceof PlaceholderNode);
                if (hasPlaceholder) {
                    getTreeView().collapsePath(new TreePath(pendingNode.getPath()));
                }
            } else {
                // Each child reference is merged under pendingNode. Children that have children of
                // their own are pushed as new levels, so siblings pushed later are processed
                // first.
                Iterator iterator = heap.getChildren();
                while (iterator.hasNext()) {
                    HeapDump dump = (HeapDump) iterator.next();
                    ObjectReference reference = (ObjectReference) dump.getValue();
                    AbstractReferenceNode childNode = addOrMergeNode(reference, parent, pendingNode, true);

                    // The node is already complete if it has no children, or if collapse-default
                    // is enabled and the reference is collapsed by default. Only other nodes are
                    // queued for expansion by refresh.
                    boolean prefetched = reference.hasNoChildren() || getProvider().getOptions().isCollapseDefault() && reference.isDefaultCollapsed();
                    if (!prefetched) {
                        pendingExpansionNodes.add(childNode);
                    }
                    if (!reference.hasNoChildren()) {
                        pendingExpansions.push(new PendingExpansion(dump, reference.getTarget(), childNode, false));
                    }
                }
            }
        } finally {
            batchingInsertions = false;
        }
        // Runs after the finally block with the indices from this level only, because
        // pendingInsertions is cleared at the start of each level.
        fireNodesInserted(pendingNode);
    }

    private void flushPendingNodes() {
        // Flush all nodes that were added for the pending node or the first node of the tree.
        DefaultMutableTreeNode pendingNode = getPendingOrFirstNode();
        fireNodesInserted(pendingNode);
    }

    private void fireNodesInserted(DefaultMutableTreeNode pendingNode) {
        if (pendingInsertions.isEmpty()) {
            return;
        }

        // The indices are copied before posting, so a later clear of pendingInsertions cannot
        // change the event that is sent.
        int[] indices = new int[pendingInsertions.size()];
        Arrays.setAll(indices, i -> pendingInsertions.get(i).getIndex());

        EventQueue.invokeLater(() -> getTreeNodeModel().nodesWereInserted(pendingNode, indices));
    }

    private int getCurrentRevision() {
        return getTreeContext().getHeapWalker().getSession().getSnapshot().getRevision();
    }

    protected boolean hasSelection() {
        return getTree().getSelectionPath() != null;
    }

    /**
     * Marks the selected node as pending and asks the provider for all of its references at once.
     * A selected node without an object is ignored.
     */
    public void expandSelected() {
        AbstractObjectNode selectedNode = getSelectedNode();
        HeapObject o = selectedNode.getObject();
        if (o != null) {
            getSortOrder = selectedNode;
            getProvider().loadAllReferences(o);
        }
    }

    public AbstractObjectNode getSelectedNode() {
        TreePath treePath = getTree().getSelectionPath();
        if (treePath == null) {
            return null;
        }
        Object component = treePath.getLastPathComponent();
        if (!(component instanceof AbstractObjectNode)) {
            return null;
        }
        return (AbstractObjectNode)component;
    }

    /**
     * For each selected prefetched reference node, every sibling loses its prefetched flag and is
     * redrawn, and the parent is reloaded. The page size Integer.MAX_VALUE returns all references
     * in one page. Every sibling is cast to AbstractReferenceNode, so the parent must hold only
     * such nodes.
     */
    public void collapseSelectedGroups() {
        TreePath[] paths = getTree().getSelectionPaths();
        assert paths != null;

        for (TreePath path : paths) {
            Object component = path.getLastPathComponent();
            if (component instanceof AbstractReferenceNode) {
                AbstractReferenceNode node = (AbstractReferenceNode) component;
                if (node.isPrefetched()) {
                    Enumeration enumeration = node.getParent().children();
                    while (enumeration.hasMoreElements()) {
                        AbstractReferenceNode child = (AbstractReferenceNode)enumeration.nextElement();
                        child.setPrefetched(false);
                        getTreeNodeModel().nodeChanged(child);
                    }
                    loadChildrenOf((AbstractObjectNode)node.getParent(), Integer.MAX_VALUE, 0);
                }
            }
        }
        updateSelectionState();
    }

    @Override
    public DefaultTableColumnModel createColumnModel(ColumnTree tree) {
        DefaultTableColumnModel model = super.createColumnModel(tree);

        // Column 1 gets the shallow-size width. The two added columns use model indices 2 and 3,
        // which are the sort columns known to sortKey.
        ColumnUtil.setWidth(model.getColumn(1), SHALLOW_SIZE_COLUMN_WIDTH);
        addShallowSizeColumn(model);
        addAllocationTimeColumn(model);

        return model;
    }

    private void addShallowSizeColumn(DefaultTableColumnModel model) {
        ColumnHeader column = new ColumnHeader(HeapWalkerMessages.getString("shallow.size.column"), HeapWalkerMessages.getString("shallow.size.column.description"));
        TableColumn shallowSize = addColumn(SHALLOW_SIZE_COLUMN, column, SHALLOW_SIZE_COLUMN_WIDTH, model);
        ColumnRenderer shallowSizeColumnRenderer = new ColumnRenderer(DataType.SIZE);
        shallowSizeColumnRenderer.setShowBar(false);
        shallowSize.setCellRenderer(shallowSizeColumnRenderer);
    }

    private void addAllocationTimeColumn(DefaultTableColumnModel model) {
        // The header tooltip explains why allocation times can be missing. It is wrapped at 400,
        // with built-in English text used when the message key yields no text of its own.
        ColumnHeader allocation = new ColumnHeader(HeapWalkerMessages.getString("allocation.time.column"), TextWrapper.wrap(400, HeapWalkerMessages.getText("allocation.recording.disabled.notice", "The allocation time is only available for recorded objects. You have to enable allocation time recording on the \"Features\" tab of the profiling settings to see allocation times.")));

        TableColumn allocationTime = addColumn(ALLOCATION_TIME_COLUMN, allocation, ALLOCATION_COLUMN_WIDTH, model);
        allocationTime.setCellRenderer(new TimeCellRenderer(getTreeContext()));
    }

    private TableColumn addColumn(int modelIndex, ColumnHeader columnHeaderInfo, int columnWidth, DefaultTableColumnModel model) {
        TableColumn column = new TableColumn(modelIndex);
        column.setHeaderValue(columnHeaderInfo);
        ColumnUtil.setWidth(column, columnWidth);
        model.addColumn(column);
        return column;
    }

    @Override
    public TableHeaderBase createTableHeader(TreeTableLayout layout, TreeCellRenderer parentHeaderRenderer) {
        return new TableHeader(this, layout, parentHeaderRenderer);
    }

    @Override
    protected NodeMenuBuilder createColumnSorter() {
        return new ColumnSorter(this);
    }

    @Override
    protected HeaderRendererBase createHeaderRenderer() {
        return new HeaderRenderer(this);
    }

    public void setSortOrder(ObjectSortOrder sortOrder, boolean revertSortOrder) {
        setSortColumn(toSortColumnIndex(sortOrder), revertSortOrder);
    }

    /**
     * Inverse of sortKey. UNSORTED, and any order not listed, map to -1.
     */
    private int toSortColumnIndex(ObjectSortOrder sortOrder) {
        int sortColumn;
        switch (sortOrder) {
            case SHALLOW_SIZE:
                sortColumn = 2;
                break;
            case RETAINED_SIZE:
                sortColumn = 1;
                break;
            case ALLOCATION_TIME:
                sortColumn = 3;
                break;
            default:
                sortColumn = -1;
        }
        return sortColumn;
    }

    @Override
    public AbstractReferenceController getController() {
        return getProvider();
    }

    @Override
    public SnapshotContext getContext() {
        return getTreeContext();
    }

    @Override
    protected AbstractReferenceController createController() {
        return createDataProvider();
    }

    @Override
    public SettingsProvider getSettingsProvider() {
        return getSettings();
    }

    /**
     * A mutable child index held in pendingInsertions. incrementIndex shifts it when an earlier
     * insertion pushes its node down. Ordering compares the index values, which keeps the sorted
     * list searchable by Collections.binarySearch.
     */
    private static class InsertionIndex implements Comparable<InsertionIndex> {
        private int index;

        private InsertionIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void incrementIndex() {
            index++;
        }

        public int compareIndex(InsertionIndex o) {
            return index - o.index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            return index == ((InsertionIndex)o).index;
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }

        @Override
        public int compareTo(InsertionIndex o) {
            return compareIndex(o);
        }
    }

    /**
     * One unit of work for loadTree: the subtree page, the object that becomes the parent of the
     * new entries, the tree node to merge them into, and whether this is the top node of the
     * subtree.
     */
    private static class PendingExpansion {
        private HeapDump<ObjectReference> page;
        private HeapObject reference;
        private DefaultMutableTreeNode node;
        private boolean expanding;

        private PendingExpansion(HeapDump<ObjectReference> page, HeapObject reference, DefaultMutableTreeNode pendingNode, boolean expanding) {
            this.page = page;
            this.reference = reference;
            this.node = pendingNode;
            this.expanding = expanding;
        }

        public HeapDump<ObjectReference> getPage() {
            return page;
        }

        public HeapObject getReference() {
            return reference;
        }

        public DefaultMutableTreeNode getNode() {
            return node;
        }

        public boolean isExpanding() {
            return expanding;
        }
    }
}
