/*
 * Shows outgoing references in the heap walker as a paged tree table; subclasses supply the
 * controller and the node built for each path. setResults appends WrappedNode rows for results
 * beyond loadedCount, plus a MoreReferencesNode for the remainder. Selecting a paging item loads
 * the next top-level page or a node's next page of children. addReferences and expandRecursively
 * insert sorted, de-duplicated ReferenceNodes under pendingExpansion or the root's first child,
 * and collect indices in pendingInserts so that one deferred nodesWereInserted fires per batch.
 * updateExpansion then expands the pending nodes with ignoreExpansion set, so those expansions
 * start no new fetch.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.view.settings.HeapWalkerReferencesSettings;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.FieldFilter;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.TreeNode2;
import com.zendeno.frontend.components.format.ValueFormat;
import com.zendeno.frontend.table.SortHeaderRenderer;
import com.zendeno.frontend.table.TooltipValue;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.heap.walker.state.CompositeState;
import com.zendeno.frontend.heap.views.ButtonBarPanel;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.references.ReferenceViewListener;
import com.zendeno.frontend.objecttree.view.AbstractObjectNode;
import com.zendeno.frontend.objecttree.view.AbstractObjectTreeView;
import com.zendeno.frontend.objecttree.view.ObjectNodeComparator;
import com.zendeno.frontend.objecttree.view.ObjectTreeModel;
import com.zendeno.frontend.renderers.ValueBarRenderer;
import com.sylanex.widgets.events.SelectionEvent;
import com.sylanex.widgets.events.SelectionListener;
import com.sylanex.widgets.events.SelectionSupport;
import com.sylanex.widgets.renderers.StyledTableRenderer;
import com.sylanex.widgets.tree.StyledLabel;
import com.sylanex.widgets.tree.TreeTable;

import java.awt.EventQueue;
import java.util.ArrayList;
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
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class OutgoingReferencesPanel extends AbstractObjectTreeView implements ReferenceViewListener {
    public static final int SHALLOW_SIZE_WIDTH = 150;
    public static final int ALLOCATION_TIME_WIDTH = 100;
    public static final int SHALLOW_SIZE_COLUMN = 2;
    public static final int ALLOCATION_TIME_COLUMN = 3;
    /**
     * Total count recorded at the last setResults or deselection. After a reset it is -1, so
     * refreshIfChanged reloads when it differs from the current total.
     */
    private int lastTotal = -1;
    /**
     * Set while updateExpansion expands pending paths, so the expansion override returns at once
     * instead of fetching again.
     */
    private boolean ignoreExpansion;
    /**
     * True while the expansion override refills an overflowed node whose children were removed
     * wholesale; findOrInsertChild then fires no per-row insert events.
     */
    private boolean clearingChildren;
    /**
     * Node the last child query was made for; new references go under it, and updateExpansion
     * expands it and then clears it.
     */
    private ReferenceNode2 pendingExpansion;
    private JButton loadMoreButton;
    /**
     * Insertion indices gathered while batching, kept in ascending order and shifted as later
     * inserts push siblings down, then fired as one event.
     */
    private List<SortedIndex> pendingInserts = new ArrayList<>();
    private boolean batching;
    /**
     * Nodes from expandRecursively that updateExpansion should expand; cleared after each
     * expansion pass.
     */
    private Set<ReferenceNode> pendingNodes = new HashSet<>();
    /**
     * Number of top-level results already turned into WrappedNode rows; setResults appends only
     * from this index onward.
     */
    private int loadedCount;

    public OutgoingReferencesPanel(ReferencesView owner) {
        super(owner);
        setTitle("Heap walker - Outgoing References");
    }

    @Override
    public ReferencesView getOwner() {
        return (ReferencesView) super.getOwner();
    }

    @Override
    protected abstract AbstractReferenceList createController();

    protected abstract ReferenceNode createNode(ContextualPath path, HeapItemDump context);

    /**
     * Turns off and hides filtering on the value bar for this view, and wires paging to tree
     * selection.
     */
    @Override
    protected void addListeners() {
        super.addListeners();

        ValueBarRenderer valueBar = getTree().getValueBar();
        valueBar.setFilterEnabled(false);
        valueBar.setFilterVisible(false);

        // The selected item is an AddRangeItem. A null target means the top-level list loads its
        // next page; otherwise that node gets its next page of children.
        SelectionSupport.addSelectionListener(getTree(), new SelectionListener() {
            @Override
            public void itemSelected(SelectionEvent event) {
                ReferenceNode2 parentNode = ((AddRangeItem) event.getItem()).getTarget();
                if (parentNode == null)
                    loadNextPage();
                else
                    expandNode(parentNode);
            }
        });

        // Created only here; setContentVisible and addToolbarItems use this button, so they rely
        // on addListeners having run.
        loadMoreButton = getNavigateAction().createButton(false);
    }

    /**
     * Loads the next page of children for a node whose depth holds how many children are still
     * unloaded. With 250 references, depth 150 and limit 100, depth drops to 50 and the query
     * starts at 250 - 150 = 100. The finally block re-adds a paging row while depth stays positive
     * and closes the batch even if the fetch throws.
     */
    private void expandNode(ReferenceNode2 node) {
        // Old paging rows are removed first, so only the one re-added at the end remains.
        removeLoadMoreNodes(node);
        try {
            startBatch();
            int total = getController().countReferences(node.getHeapObject());
            int limit = getSnapshot().getInstanceLimitTree();
            int currentCount = node.getDepth();
            node.setDepth(Math.max(0, currentCount - limit));
            fetchChildren(node, limit, total - currentCount);
        } finally {
            int depth = node.getDepth();
            if (depth > 0)
                getTreeModel().insertNodeInto(new MoreReferencesNode(depth, node, getTreeModel(), this), node, node.getChildCount());

            endBatch();
        }
    }

    /**
     * Walks children from last to first, so each removal leaves the indices still to visit
     * unchanged.
     */
    private void removeLoadMoreNodes(ReferenceNode2 node) {
        for (int i = node.getChildCount() - 1; i >= 0; --i) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            if (child instanceof MoreReferencesNode)
                getTreeModel().removeNodeFromParent(child);
        }
    }

    /**
     * Passes loadedCount plus one page size as the index. With 200 loaded and a limit of 100 that
     * is 300, and setResults appends whatever lies beyond loadedCount.
     */
    protected void loadNextPage() {
        int pageSize = getSnapshot().getInstanceLimitTree();
        int index = loadedCount + pageSize;
        setResults(getSettings().getCurrentModel().fetchReferences(index, getSortField(), isSortDescending()));
    }

    /**
     * Maps the sort column to a field filter: 1 is retained size, 2 is shallow size and 3 is
     * allocation time. Any other column, such as the name column 0, throws.
     */
    private FieldFilter getSortField() {
        int column = getSortColumn();
        switch (column) {
            case 1:
                return FieldFilter.RETAINED_SIZE;
            case SHALLOW_SIZE_COLUMN:
                return FieldFilter.SHALLOW_SIZE;
            case ALLOCATION_TIME_COLUMN:
                return FieldFilter.ALLOCATION_TIME;
            default:
                throw new RuntimeException(String.valueOf(column));
        }
    }

    /**
     * Column 0 is never selectable here, whatever the superclass allows.
     */
    @Override
    public boolean isColumnSelectable(int col) {
        return super.isColumnSelectable(col) && col != 0;
    }

    /**
     * A non-null list is the full result so far and is stored in the model; only entries from
     * loadedCount on become new rows. A null list resets paging and rebuilds the tree through
     * refresh.
     */
    public void setResults(List<HeapItemDump> results) {
        if (results != null) {
            getSettings().getCurrentModel().setReferences(results);

            // A list shorter than what is already shown changes no rows.
            if (results.size() >= loadedCount) {
                lastTotal = getTotalCount();
                DefaultMutableTreeNode root = getRootNode();
                // If a trailing StringValueNode was removed, inserted rows are reported
                // individually. Otherwise updateExpansion(true) reports a whole structure change
                // instead.
                boolean replaceRoot = removeTrailingPlaceholder(root);

                for (int i = loadedCount; i < results.size(); ++i)
                    root.add(new WrappedNode(results.get(i), getTreeModel()));

                if (replaceRoot) {
                    // Indices are consecutive from the old loadedCount: with 100 loaded and 150
                    // results they run from 100 through 149.
                    int[] indices = new int[results.size() - loadedCount];
                    for (int i = 0; i < indices.length; ++i)
                        indices[i] = loadedCount + i;

                    getTreeModel().nodesWereInserted(root, indices);
                }

                loadedCount = results.size();

                int total = getSettings().getCurrentSet().getTotal();
                // The trailing row counts the results still unloaded, for example 400 - 150 = 250,
                // and is built with no target node.
                if (loadedCount < total) {
                    root.add(new MoreReferencesNode(total - loadedCount, null, getTreeModel(), this));
                    if (replaceRoot)
                        getTreeModel().nodesWereInserted(root, new int[] { root.getChildCount() - 1 });
                }

                updateExpansion(!replaceRoot);

                ReferencesView references = getOwner();
                references.setLoading(true);
                references.setSelectionActionsEnabled(false);
            }
        } else {
            lastTotal = -1;
            loadedCount = 0;
            refresh();
        }
    }

    /**
     * Removes the root's last child only if it is a StringValueNode, and reports whether it did.
     * An empty root or any other last child leaves the tree as it is.
     */
    private boolean removeTrailingPlaceholder(DefaultMutableTreeNode root) {
        int childCount = root.getChildCount();
        if (childCount > 0) {
            DefaultMutableTreeNode endNode = (DefaultMutableTreeNode) root.getChildAt(childCount - 1);
            if (endNode instanceof StringValueNode) {
                getTreeModel().removeNodeFromParent(endNode);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both counters and the controller's results, then setResults(null) rebuilds the tree
     * through refresh.
     */
    @Override
    public void resetResults(boolean detach) {
        lastTotal = -1;
        loadedCount = 0;
        getController().clearResults();
        setResults(null);
    }

    /**
     * After the superclass refresh, installs a fresh ReferenceTreeView through updateModel.
     */
    @Override
    public void refresh() {
        super.refresh();
        updateModel(createNodeFactory());
    }

    @Override
    public void loadMore() {
        loadNextPage();
    }

    @Override
    public void onItemSelected(CompositeState state) {
        selectNode(state.getItem());
    }

    /**
     * Records the current total, so a later refreshIfChanged does not reload just because of this
     * deselection.
     */
    @Override
    public void onItemDeselected(CompositeState state) {
        deselectNode(state.getItem());
        lastTotal = getTotalCount();
    }

    /**
     * Loads the next page only when the current total differs from lastTotal, which is -1 after a
     * reset.
     */
    @Override
    public void refreshIfChanged() {
        if (lastTotal != getTotalCount()) {
            getOwner().setLoading(false);
            loadNextPage();
        }
    }

    /**
     * Shows or hides both toolbar buttons' containers. On show, selection actions are enabled only
     * if a tree row is selected.
     */
    @Override
    public void setContentVisible(boolean visible) {
        getButton().getParent().setVisible(visible);
        loadMoreButton.getParent().setVisible(visible);
        if (visible) {
            getOwner().setSelectionActionsEnabled(hasSelection());
            onSelectionChanged();
        }
    }

    @Override
    public void onDetach() {
    }

    @Override
    public Action getClearAction() {
        return getController().getClearAction();
    }

    @Override
    public void populatePopupMenu(JPopupMenu menu) {
        getController().populateMenu(menu);
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public void addToolbarLeft(Box toolbar) {
    }

    @Override
    public void addToolbarItems(Box toolbar) {
        toolbar.add(new ButtonBarPanel(getButton()));
        toolbar.add(new ButtonBarPanel(loadMoreButton));
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void refreshTree() {
        getTree().reloadNodes();
    }

    @Override
    public AbstractReferenceList getController() {
        return (AbstractReferenceList)super.getController();
    }

    @Override
    protected ObjectTreeModel createNodeFactory() {
        return new ReferenceTreeView(this);
    }

    /**
     * The new node shares its parent's model, so parent must be a WrappedNode.
     */
    protected AbstractObjectNode createNodeFor(HeapItemDump item, AbstractObjectNode parent) {
        return new WrappedNode(item, ((WrappedNode) parent).getModel2());
    }

    @Override
    protected ObjectNodeComparator createComparator() {
        return null;
    }

    @Override
    protected int getPreferredWidth() {
        return 400;
    }

    @Override
    protected int getPreferredHeight() {
        return 100;
    }

    @Override
    public HeapWalkerReferencesSettings getSnapshot() {
        return getProfile().getViewSettings().getReferencesSettings();
    }

    /**
     * Notifies the tree of a structure change and expands the root, or expands the pending nodes.
     *
     * @param clear whether the whole tree structure has changed
     */
    public void updateExpansion(boolean clear) {
        if (clear) {
            DefaultMutableTreeNode root = getRootNode();
            getTreeModel().nodeStructureChanged(root);
            expandTreePath(root);
        } else if (pendingExpansion != null || pendingNodes.size() > 0) {
            // Expanding these paths fires expansion events; ignoreExpansion makes the expansion
            // override skip them, so no second fetch starts.
            ignoreExpansion = true;
            if (pendingExpansion != null)
                expandTreePath(pendingExpansion);

            try {
                for (ReferenceNode pendingNode : pendingNodes)
                    expandTreePath(pendingNode);

            } finally {
                ignoreExpansion = false;
                pendingNodes.clear();
            }
        }
        // Cleared in every branch, so each query's target node is expanded at most once.
        pendingExpansion = null;
        onSelectionChanged();
    }

    private void expandTreePath(DefaultMutableTreeNode root) {
        getTree().expandPath(new TreePath(root.getPath()));
    }

    /**
     * Populates the children of an expanded node up to the currently specified limit.
     *
     * @param parentNode the parent node
     * @param privileged whether the update is wrapped in a batch.
     * @param event      the tree expansion event.
     * @return always false.
     * @throws ExpandVetoException veto the action.
     */
    @Override
    protected boolean expandNode(ReferenceNode2 parentNode, boolean privileged, TreeExpansionEvent event) throws ExpandVetoException {
        if (ignoreExpansion)
            return false;

        // If the node reports an overflow child, its children are removed and the first page is
        // refetched. If all its children are shared ReferenceNodes, they are kept, marked
        // unshared, and the first page is refetched. Otherwise nothing is fetched.
        boolean hasOverflow = parentNode.hasOverflowChild();
        boolean hasChildren = hasExpandedChildren(parentNode);
        int pageSize = getSnapshot().getInstanceLimitTree();
        int total = getController().countReferences(parentNode.getHeapObject());

        // Depth becomes the count left after the first page: 250 references with a page of 100
        // give 150, and the finally block appends a paging row for them.
        if (hasOverflow || hasChildren)
            parentNode.setDepth(Math.max(0, total - pageSize));

        if (hasOverflow) {
            parentNode.removeAllChildren();
            // Set after the removal, so children inserted while the fetch runs fire no per-row
            // events.
            clearingChildren = true;
        } else if (hasChildren) {
            Enumeration e = parentNode.children();
            while (e.hasMoreElements())
                ((ReferenceNode) e.nextElement()).setShared(false);
        }

        if (hasOverflow || hasChildren) {
            try {
                // Only privileged calls open and close a batch around the fetch.
                if (privileged)
                    startBatch();

                fetchChildren(parentNode, pageSize, 0);
            } finally {
                int depth = parentNode.getDepth();
                if (depth > 0)
                    parentNode.appendChild(new MoreReferencesNode(depth, parentNode, getTreeModel(), this));

                if (privileged)
                    endBatch();

                clearingChildren = false;
            }
        }
        return false;
    }

    /**
     * Records the node as pendingExpansion so references added next go under it. A node with no
     * heap object fetches nothing and leaves pendingExpansion unchanged.
     */
    protected void fetchChildren(ReferenceNode2 parentNode, int pageSize, int start) {
        HeapItemDump object = parentNode.getHeapObject();
        if (object != null) {
            pendingExpansion = parentNode;
            getController().queryChildren(object, pageSize, start);
        }
    }

    protected ReferenceTreeView getTreeModel() {
        return (ReferenceTreeView) getTree().getModel();
    }

    /**
     * True only when the node has children and each one is a ReferenceNode marked shared. An empty
     * node, a non-reference child or an unshared child gives false.
     */
    public boolean hasExpandedChildren(ReferenceNode2 parentNode) {
        if (parentNode.getChildCount() == 0)
            return false;

        Enumeration e = parentNode.children();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (!(o instanceof ReferenceNode) || !((ReferenceNode) o).isShared())
                return false;
        }
        return true;
    }

    /**
     * Target for incoming references: the pending node, or else the root's first child, which
     * needs the root to have at least one child.
     */
    private DefaultMutableTreeNode getExpansionRoot() {
        return pendingExpansion != null ? pendingExpansion : (DefaultMutableTreeNode) getRootNode().getChildAt(0);
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getTreeModel().getRoot();
    }

    /**
     * Inserts every path under the expansion root as one batch, then fires a single deferred
     * insert event for all collected indices. batching is reset even if an insert throws.
     */
    public void addReferences(Collection<ContextualPath> paths, HeapItemDump context) {
        batching = true;
        pendingInserts.clear();
        try {
            for (ContextualPath path : paths)
                addReference(path, context);

            fireRootInserted();
        } finally {
            batching = false;
        }
    }

    /**
     * Finds or inserts the path's node, unshared, under the expansion root. If its heap object can
     * overflow, the node is marked expanded and its children are dropped.
     */
    public void addReference(ContextualPath path, HeapItemDump context) {
        ReferenceNode child = findOrInsertChild(path, context, getExpansionRoot(), false);
        HeapItemDump heapObject = child.getHeapObject();
        if (heapObject != null) {
            if (child.canHaveOverflow(heapObject)) {
                child.setExpanded(true);
                child.removeAllChildren();
            }
        }
    }

    /**
     * Builds a node for the path, registers its class with the current model and applies the
     * shared flag. If a sibling already holds the same reference, that sibling is returned instead
     * of inserting a duplicate.
     */
    private ReferenceNode findOrInsertChild(ContextualPath path, HeapItemDump context, DefaultMutableTreeNode parent, boolean shared) {
        ReferenceNode child = createNode(path, context);
        getSettings().getCurrentModel().registerClass(getClassInfo(child));
        child.setShared(shared);

        // A lone PlaceholderNode child means no data has arrived yet. It is removed first, and its
        // removal is reported later on the event queue.
        boolean isExpansionRoot = parent.getChildCount() == 1 && parent.getChildAt(0) instanceof PlaceholderNode;
        if (isExpansionRoot) {
            TreeNode placeholder = parent.getChildAt(0);
            parent.removeAllChildren();
            fireNodesRemoved(parent, placeholder);
        }

        // childCount is read after any placeholder removal, so both loops see only real children.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode existingChild = parent.getChildAt(i);
            if (existingChild instanceof ReferenceNode) {
                ReferenceNode c = (ReferenceNode) existingChild;
                if (c.isSameReference(child))
                    return c;
            }
        }

        // field value nodes are skipped, reference nodes are kept sorted
        int index;
        // The scan stops before the first ReferenceNode the new node sorts before, or at the first
        // node of any other type, or at the end. With [field, refA, refC, more] and a new refB,
        // index stops at 2, before refC.
        for (index = 0; index < childCount; ++index) {
            TreeNode prot = parent.getChildAt(index);
            if (prot instanceof FieldValueNode)
                continue;

            if (prot instanceof ReferenceNode) {
                ReferenceNode p = (ReferenceNode) prot;
                if (child.compareTo(p) < 0)
                    break;
            } else
                break;
        }
        parent.insert(child, index);

        // No insert event while an overflowed node is being refilled.
        if (!clearingChildren)
            fireNodeInserted(parent, index);

        return child;
    }

    /**
     * Reports the placeholder as removed from index 0 through invokeLater, so the event reaches
     * the model on the event dispatch thread.
     */
    private void fireNodesRemoved(final DefaultMutableTreeNode parent, final TreeNode placeholder) {
        EventQueue.invokeLater(new Runnable() { @Override public void run() {
            getTreeModel().nodesWereRemoved(parent, new int[] { 0 }, new Object[] { placeholder });
        }});
    }

    /**
     * Outside a batch, each insert is reported by itself through invokeLater. Inside a batch, the
     * index joins the sorted pendingInserts, and every recorded index at or after it is bumped by
     * one because the new child pushed those siblings down.
     */
    private void fireNodeInserted(final DefaultMutableTreeNode parent, final int index) {
        if (batching) {
            SortedIndex i = new SortedIndex(index);
            int pos = Collections.binarySearch(pendingInserts, i);
            // A negative search result -(p) - 1 is turned back into insertion point p. With
            // pending [1, 3] and a new insert at 1, pos is 0; the list shifts to [2, 4], then
            // becomes [1, 2, 4].
            if (pos < 0)
                pos = -pos - 1;

            for (int s = pos; s < pendingInserts.size(); ++s)
                pendingInserts.get(s).increment();

            pendingInserts.add(pos, i);
        } else
            EventQueue.invokeLater(new Runnable() { @Override public void run() {
                getTreeModel().nodesWereInserted(parent, new int[] { index });
            }});
    }

    /**
     * Mirrors a TreeNode2 tree of reference paths into the view with an explicit stack instead of
     * recursion. Each popped entry inserts one level's children under its view node and pushes
     * each non-cyclic child for later.
     */
    public void expandRecursively(TreeNode2 root, HeapItemDump parentObject) {
        Stack<PendingExpansion> stack = new Stack<>();
        stack.push(new PendingExpansion(root, parentObject, getExpansionRoot()));

        while (!stack.isEmpty()) {
            PendingExpansion p = stack.pop();
            expandLevel(stack, p.getHeapObject(), p.getReferencePath(), p.getParentNode());
        }
    }

    /**
     * Each level is its own batch: pendingInserts is cleared, the children are inserted as shared
     * nodes, and one insert event is fired for this parent.
     */
    private void expandLevel(Stack<PendingExpansion> stack, TreeNode2 parentObject, HeapItemDump parentPath, DefaultMutableTreeNode parentReference) {
        batching = true;
        try {
            pendingInserts.clear();

            Iterator iterator = parentObject.childIterator();
            while (iterator.hasNext()) {
                TreeNode2 child = (TreeNode2) iterator.next();
                ContextualPath path = (ContextualPath) child.getPayload();
                ReferenceNode treeNode = findOrInsertChild(path, parentPath, parentReference, true);
                // Non-cyclic children are queued for expansion, except static-field references
                // when the controller's options exclude statics; those are still inserted and
                // still descended into.
                if (!path.isCyclic() && (!getController().getOptions().isExcludeStatics() || path.getRefType() != ReferenceKind.STATIC_FIELD))
                    pendingNodes.add(treeNode);

                // Cyclic paths are shown but never pushed, so their children are not inserted.
                if (!path.isCyclic())
                    stack.push(new PendingExpansion(child, path.getContext(), treeNode));
            }
        } finally {
            batching = false;
        }

        // Fired after batching is reset, with the indices gathered for this level only.
        fireBatchInserted(parentReference);
    }

    private void fireRootInserted() {
        fireBatchInserted(getExpansionRoot());
    }

    /**
     * Copies the indices now, so later batches that clear or change pendingInserts cannot affect
     * the deferred event. An empty batch fires nothing.
     */
    private void fireBatchInserted(final DefaultMutableTreeNode parent) {
        if (pendingInserts.size() == 0)
            return;

        final int[] indices = new int[pendingInserts.size()];
        for (int i = 0; i < indices.length; ++i)
            indices[i] = pendingInserts.get(i).getIndex();

        EventQueue.invokeLater(new Runnable() { @Override public void run() {
            getTreeModel().nodesWereInserted(parent, indices);
        }});
    }

    private int getTotalCount() {
        return getOwner().getPanel().getState().getCurrentSet().getTotalCount();
    }

    protected boolean hasSelection() {
        return getTree().getSelectionPath() != null;
    }

    /**
     * Marks the selected node pendingExpansion and asks the controller for all its children. A
     * ReferenceNode2 must be selected, since getSelectedNode returns null otherwise.
     */
    public void expandSelectedNode() {
        ReferenceNode2 node = getSelectedNode();
        HeapItemDump heapObject = node.getHeapObject();
        if (heapObject != null) {
            pendingExpansion = node;
            getController().fetchAllChildren(heapObject);
        }
    }

    /**
     * Returns null when nothing is selected or the first selected path does not end in a
     * ReferenceNode2.
     */
    public ReferenceNode2 getSelectedNode() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath == null)
            return null;

        Object o = selectionPath.getLastPathComponent();
        if (!(o instanceof ReferenceNode2))
            return null;

        return (ReferenceNode2) o;
    }

    /**
     * For each selected shared ReferenceNode, marks every sibling unshared, repaints each through
     * nodeChanged, and fetches the first page for their parent. The parent and all its children
     * must be ReferenceNodes.
     */
    public void loadSelectedSiblings() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        for (TreePath selectionPath : selectionPaths) {
            Object o = selectionPath.getLastPathComponent();
            if (o instanceof ReferenceNode) {
                ReferenceNode treeNode = (ReferenceNode) o;
                if (treeNode.isShared()) {
                    Enumeration e = treeNode.getParent().children();
                    while (e.hasMoreElements()) {
                        ReferenceNode r = (ReferenceNode) e.nextElement();
                        r.setShared(false);
                        getTreeModel().nodeChanged(r);
                    }
                    fetchChildren((ReferenceNode) treeNode.getParent(), getSnapshot().getInstanceLimitTree(), 0);
                }
            }
        }
    }

    /**
     * Fits column 1 to the shallow-size width and appends shallow size (model index 2) and
     * allocation time (model index 3) after the superclass's columns.
     */
    @Override
    public DefaultTableColumnModel createColumnModel(ProfileTree ref) {
        DefaultTableColumnModel columnModel = super.createColumnModel(ref);

        SortHeaderRenderer.fitColumnWidth(columnModel.getColumn(1), SHALLOW_SIZE_WIDTH);
        addShallowSizeColumn(columnModel);
        addAllocationTimeColumn(columnModel);

        return columnModel;
    }

    /**
     * Shallow size cells use a size-formatted value bar with filtering turned off.
     */
    private void addShallowSizeColumn(DefaultTableColumnModel columnModel) {
        TableColumn c = addColumn(SHALLOW_SIZE_COLUMN, new TooltipValue("Shallow Size", "The size of the object in memory, this does not include referenced objects and arrays"), SHALLOW_SIZE_WIDTH, columnModel);
        ValueBarRenderer filter = new ValueBarRenderer(null, 0, ValueFormat.SIZE);
        filter.setFilterEnabled(false);
        c.setCellRenderer(filter);
    }

    private void addAllocationTimeColumn(DefaultTableColumnModel columnModel) {
        TableColumn c = addColumn(ALLOCATION_TIME_COLUMN, new TooltipValue("Allocation Time (h:m:s)",
                "<html>The allocation time is only available for recorded objects.<br>" +
                "You have to enable allocation time recording on the \"Features\" tab of the <br>" +
                "profiling settings in order to see allocation times.</html>"), ALLOCATION_TIME_WIDTH, columnModel);
        c.setCellRenderer(new ArrayIndexCellRenderer(getOwner()));
    }

    /**
     * Binds a new column to model index columnIndex, sets the tooltip header, fits its width
     * through SortHeaderRenderer using minimumWidth, and appends it.
     */
    private TableColumn addColumn(int columnIndex, TooltipValue header, int minimumWidth, DefaultTableColumnModel columnModel) {
        TableColumn c = new TableColumn(columnIndex);
        c.setHeaderValue(header);
        SortHeaderRenderer.fitColumnWidth(c, minimumWidth);
        columnModel.addColumn(c);
        return c;
    }

    @Override
    public StyledLabel createTreeCellRenderer( TreeTable contrast, TreeCellRenderer treeCellRenderer ) {
        return new ReferenceTreeRenderer(contrast, treeCellRenderer);
    }

    @Override
    protected AbstractPopupMenuBuilder createTableModel() {
        return new OutgoingReferencesTableFactory(this);
    }

    @Override
    protected StyledTableRenderer createTableRenderer() {
        return new OutgoingValueRenderer(this);
    }

    /**
     * One unit of expandRecursively's work: the TreeNode2 whose children to insert, the heap
     * context for creating their nodes, and the view node to put them under.
     */
    private class PendingExpansion {
        private TreeNode2 heapObject;
        private HeapItemDump context;
        private DefaultMutableTreeNode parentNode;

        private PendingExpansion(TreeNode2 heapObject, HeapItemDump parent, DefaultMutableTreeNode parentNode) {
            this.heapObject = heapObject;
            this.context = parent;
            this.parentNode = parentNode;
        }

        public TreeNode2 getHeapObject() {
            return heapObject;
        }

        public HeapItemDump getReferencePath() {
            return context;
        }

        public DefaultMutableTreeNode getParentNode() {
            return parentNode;
        }
    }

    /**
     * Mutable index that fireNodeInserted shifts in place as inserts land before it. Ordering and
     * equality use only the index.
     */
    private static class SortedIndex implements Comparable<SortedIndex> {
        private int index;

        private SortedIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void increment() {
            ++index;
        }

        @Override
        public int compareTo(SortedIndex o) {
            return index - o.index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != getClass())
                return false;

            return index == ((SortedIndex) o).index;
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }
    }
}
