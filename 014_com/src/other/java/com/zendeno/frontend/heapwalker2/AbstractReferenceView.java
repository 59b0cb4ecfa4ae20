/*
 * Drives a heap-walker tree of object references: a root level of instances loaded in batches,
 * each of which can be expanded to show the objects referring to it. Load requests go to the
 * controller (getController), and results come back through loadChildren, addReferences,
 * addReference and expandTree. References attach under getExpansionRoot, which is pendingNode when
 * a load was started for a node and the root's first child otherwise. Tree-model insert events are
 * either posted one by one with EventQueue.invokeLater or collected in pendingInserts while
 * batchingInserts is set and posted together. updateTree then expands the pending node and the
 * nodes queued in expandAfterLoad, while the expanding flag stops onExpanding from reloading them.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.label.LabelItem;
import com.welneria.framework.gui.label.SelectionListenerUtil;
import com.welneria.framework.gui.renderer.RendererContext;
import com.welneria.framework.gui.renderer.TreeCellRendererBase;
import com.welneria.framework.util.ClassNameUtil;
import com.zendeno.view.HeapWalkerReferencesSettings;
import com.zendeno.view.ObjectSettings;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceTreeNode;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.d.display.ShowMoreNodeLink;
import com.zendeno.frontend.ui.components.table.ColumnHeaderValue;
import com.zendeno.frontend.table.SortableHeaderRenderer;
import com.zendeno.frontend.calltree.CallTree;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.ui.components.values.ValueKind;
import com.zendeno.frontend.views.common.renderers.ValueRenderer;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views4.ReferencesView;
import com.zendeno.frontend.views.session.memory.heapwalker.LoadingNode;
import com.zendeno.frontend.views.session.memory.heapwalker.ObjectPresenter;
import com.zendeno.frontend.views.session.memory.heapwalker.PathToGcView;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectComparator;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeModel;
import com.zendeno.frontend.views.session.state.StateSnapshot;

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

public abstract class AbstractReferenceView extends AbstractTreeView implements PathToGcView {

    public static final int DEFAULT_COLUMN_WIDTH = 150;

    public static final int TIME_COLUMN_WIDTH = 100;

    /**
     * Model indices of the columns added by addColumns; getSortOrder and toColumnIndex map them to
     * SortOrder values, with column 1 standing for retained size.
     */
    public static final int SHALLOW_SIZE_COLUMN = 2;
    public static final int ALLOCATION_TIME_COLUMN = 3;

    // count of the heap view at the time the references were loaded
    private int lastCount = -1;

    // number of references we've added so far
    private int loadedCount;

    /**
     * Set while updateTree expands nodes itself, so onExpanding returns at once instead of
     * reloading those nodes.
     */
    private boolean expanding;
    /**
     * Set while onExpanding reloads a node after removing its children; insertReference then adds
     * children without firing an insert event for each.
     */
    private boolean suppressInsertEvents;

    /**
     * Node whose references were last requested; getExpansionRoot attaches incoming references
     * under it, and updateTree expands it and then resets it to null.
     */
    private ObjectNode pendingNode;
    private JButton expandButton, collapseButton;
    /**
     * Child indices inserted during one batch, kept in ascending order and shifted when a later
     * insert lands before them; fireBatchInserted posts them as one event.
     */
    private List<InsertionIndex> pendingInserts = new ArrayList<>();
    private boolean batchingInserts;
    /**
     * Nodes created by expandStep that updateTree expands once loading is done; the set is cleared
     * after each such pass.
     */
    private Set<AbstractHeapTreeNode> expandAfterLoad = new HashSet<>();

    public AbstractReferenceView(ReferencesView owner) {
        super(owner);

        setTitle("Heap walker - " + ClassNameUtil.getDisplayName(getClassName()) + " References");
    }

    /**
     * The context given to the constructor has to be a ReferencesView, or this cast fails.
     */
    public ReferencesView getHeapView() {
        return (ReferencesView) super.getContext();
    }

    protected abstract AbstractIncomingTreeModel createController();

    protected abstract AbstractHeapTreeNode createReferenceNode(ObjectReference ref, BaseTreeModel obj);

    @Override
    public int getDefaultIndex() {
        return -1;
    }

    /**
     * Switches the tree's summary model to non-detailed, non-compact display, installs the
     * label-click handler and creates the expand and collapse buttons. addControls adds those
     * buttons, so it needs this method to have run first.
     */
    @Override
    protected void initialize() {
        super.initialize();

        ValueRenderer vr = getTree().getSummaryModel();
        vr.setDetailed(false);
        vr.setCompact(false);

        // A click on a MoreNode link carries an AddMoreItem: without a parent node it appends the
        // next root-level batch, otherwise it loads more references of that node.
        SelectionListenerUtil.addListener(getTree(), event -> {
            LabelItem item = event.getLabelItem();
            if (item instanceof AddMoreItem) {
                ObjectNode parent = ((AddMoreItem) item).getParentNode();

                if (parent == null) {
                    loadNextBatch();
                } else {
                    loadMoreChildren(parent);
                }
            } else if (item instanceof ShowMoreNodeLink) {
                handleLabelEvent(event);
            }
        });

        expandButton = getToolbarActions().createButton(false);
        collapseButton = getFocusAction().createButton(false);
    }

    /**
     * Loads the next batch of references for a node whose MoreNode link was clicked. Example: 250
     * references, 150 remaining and a batch size of 100 set the remaining count to 50 and request
     * 100 references from offset 250 - 150 = 100.
     */
    private void loadMoreChildren(ObjectNode parent) {
        removeMoreNodes(parent);
        try {
            startLoading();
            int total = getController().countReferences(parent.getObject());

            int batchSize = getSessionConf6().getInstanceLimitTree();
            int moreCount = parent.getRemainingCount();
            parent.setRemainingCount(Math.max(0, moreCount - batchSize));

            loadChildrenBatch(parent, batchSize, total - moreCount);
        } finally {
            // Runs even if loading throws, so finishLoading always pairs with startLoading and a
            // MoreNode for whatever is still unloaded is re-added as the last child.
            int moreCount = parent.getRemainingCount();
            if (moreCount > 0) {
                getTreeModel().insertNodeInto(new MoreNode(moreCount, parent, getTreeModel(), this),
                        parent, parent.getChildCount());
            }

            finishLoading();
        }
    }

    /**
     * Walks backwards so that removing a child does not shift the indices still to be visited;
     * each removal goes through the model so the tree is told about it.
     */
    private void removeMoreNodes(ObjectNode parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (child instanceof MoreNode) {
                getTreeModel().removeNodeFromParent(child);
            }
        }
    }

    /**
     * Requests the root-level instance list starting at loadedCount + batchSize, in the order of
     * the sorted column, and hands the result to loadChildren.
     */
    protected void loadNextBatch() {
        int batchSize = getSessionConf6().getInstanceLimitTree();
        int batchStart = loadedCount + batchSize;
        List<ObjectReference> references = getSession().getReferenceQuery().fetchReferences(batchStart, getSortOrder(), isSortReversed());

        loadChildren(references);
    }

    /**
     * Mapping: -1 is unsorted, 1 retained size, 2 shallow size, 3 allocation time; any other index
     * throws. isColumnSortable excludes column 0 from sorting.
     */
    private SortOrder getSortOrder() {
        int sortedByColumn = getSelectedIndex();
        switch (sortedByColumn) {
            case -1 : return SortOrder.UNSORTED;
            case 1 : return SortOrder.RETAINED_SIZE;
            case SHALLOW_SIZE_COLUMN: return SortOrder.SHALLOW_SIZE;
            case ALLOCATION_TIME_COLUMN: return SortOrder.ALLOCATION_TIME;
            default:
                throw new RuntimeException(String.valueOf(sortedByColumn));
        }
    }

    @Override
    public boolean isColumnSortable(int column) {
        // Column 0 is never sortable, in addition to the inherited rule.
        return super.isColumnSortable(column) && column != 0;
    }

    /**
     * Appends root-level instance nodes for the part of the list beyond loadedCount and records
     * the heap count it was loaded at. A list shorter than loadedCount is ignored; null clears
     * both counters and rebuilds the tree model through refreshSelection.
     */
    public void loadChildren(List<ObjectReference> references) {
        // null resets the loaded state
        if (references != null) {
            getSession().getReferenceQuery().storeReferences(references);
            if (references.size() >= loadedCount) {
                lastCount = getCurrentCount();

                // new node batch
                DefaultMutableTreeNode parent = getRootNode();
                // A trailing status row is removed through the model, which fires its own event,
                // while the new nodes are added directly, so the matching insert event has to be
                // fired by hand below.
                boolean hasMoreNode = removeTrailingMoreNode(parent);
                for (int i = loadedCount; i < references.size(); i++) {
                    InstanceNode node = new InstanceNode(references.get(i), getTreeModel());
                    parent.add(node);
                }
                // The reported indices run from loadedCount to size - 1, e.g. 100 to 199 for
                // loadedCount 100 and 200 references. Without a removed trailing row no event is
                // fired here; updateTree(true) reports a structure change for the whole root
                // instead.
                if (hasMoreNode) {
                    int[] indices = new int[references.size() - loadedCount];
                    Arrays.setAll(indices, i -> loadedCount + i);
                    getTreeModel().nodesWereInserted(parent, indices);
                }
                loadedCount = references.size();

                // if there's still more: add "More" node
                int total = getSession().getStatistics().getTotal();
                if (loadedCount < total) {
                    parent.add(new MoreNode(total - loadedCount, null, getTreeModel(), this));

                    if (hasMoreNode) {
                        getTreeModel().nodesWereInserted(parent, new int[] { parent.getChildCount() - 1 });
                    }
                }

                updateTree(!hasMoreNode);

                // update toggle buttons
                ReferencesView heapView = getHeapView();
                // Turns back on the controls that onResume switches off before reloading.
                heapView.setControlsEnabled(true);
                heapView.setSelected(false);
            }
        } else {
            lastCount = -1;
            loadedCount = 0;

            refreshSelection();
        }
    }

    /**
     * Removes the last child of parent if it is any StatusNode, such as a MoreNode, and reports
     * whether one was removed; an empty parent gives false.
     */
    private boolean removeTrailingMoreNode(DefaultMutableTreeNode parent) {
        boolean hasMoreNode = false;
        int childCount = parent.getChildCount();
        if (childCount > 0) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parent.getChildAt(childCount - 1);
            if (childNode instanceof StatusNode) {
                getTreeModel().removeNodeFromParent(childNode);
                hasMoreNode = true;
            }
        }
        return hasMoreNode;
    }

    @Override
    public void resetReferences(boolean selectHeapView) {
        // Clears both counters and the controller state; loadChildren(null) then rebuilds the tree
        // model through refreshSelection.
        lastCount = -1;
        loadedCount = 0;

        getController().reset();

        loadChildren(null);
    }

    @Override
    public void refreshSelection() {
        // The inherited refresh runs first, then the tree model is replaced with a fresh
        // ReferenceTreeModel.
        super.refreshSelection();
        resetTreeModel(createTreeModel());
    }

    @Override
    public void refreshRows() {
        loadNextBatch();
    }

    @Override
    public void updateSnapshot(StateSnapshot state) {
        storeState(state.getSelection());
    }

    @Override
    public void applySnapshot(StateSnapshot state) {
        // Recording the current heap count after restoring means onResume does not treat the
        // restored state as a changed heap and reload.
        restoreState(state.getSelection());

        lastCount = getCurrentCount();
    }

    /**
     * Reloads the instance list only when the heap view's count differs from the count seen at the
     * last load or restore; the controls stay off until loadChildren turns them back on.
     */
    @Override
    public void onResume() {
        int current = getCurrentCount();
        if (lastCount != current) {
            getHeapView().setControlsEnabled(false);

            // erase results
            addSearchResult(-1);

            // reload
            loadNextBatch();
        }
    }

    @Override
    public void activated() {
        ReferencesView heapView = getHeapView();
        heapView.setSelected(hasSelection());

        updateSelectionState();
    }

    @Override
    public void onDeactivated() {
        // do nothing
    }

    @Override
    public Action getToolbarAction() {
        return getController().getAction();
    }

    @Override
    public void populatePopupMenu(JPopupMenu menu) {
        getController().populatePopupMenu(menu);
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public void addLeftControls(Box box) {
        // do nothing here
    }

    @Override
    public void addControls(Box box) {
        box.add(getRefreshButton());
        box.add(getToStringButton());

        box.add(expandButton);
        box.add(collapseButton);
    }

    @Override
    public void onShow() {
        // do nothing here
    }

    @Override
    public void onHide() {
        // do nothing here
    }

    @Override
    public AutoUpdatable<SessionFrame> asSource() {
        return this;
    }

    @Override
    public void onClose() {
        getTree().close();
    }

    public AbstractIncomingTreeModel getController() {
        return (AbstractIncomingTreeModel) super.getPresenter();
    }

    @Override
    protected ObjectTreeModel createTreeModel() {
        return new ReferenceTreeModel(this);
    }

    protected BaseTreeNode createChildNode(BaseTreeModel obj, BaseTreeNode from) {
        // from must be an InstanceNode; the new node shares its owner.
        return new InstanceNode(obj, ((InstanceNode) from).getOwner());
    }

    @Override
    protected ObjectComparator createSortActions() {
        return null;
    }

    @Override
    protected int getDataColumnWidth() {
        return 400;
    }

    @Override
    protected int getLabelColumnWidth() {
        return 100;
    }

    public HeapWalkerReferencesSettings getSessionConf6() {
        return ((SessionFrame) getFrame()).getSessionConf().getHeapWalkerReferences();
    }

    /**
     * With selectionChanged, reports a structure change for the root and expands it. Otherwise it
     * expands pendingNode first and then each node in expandAfterLoad, with expanding set so
     * onExpanding ignores these expansions. pendingNode is cleared in both cases.
     */
    public void updateTree(boolean selectionChanged) {
        if (selectionChanged) {
            DefaultMutableTreeNode rootNode = getRootNode();
            getTreeModel().nodeStructureChanged(rootNode);
            expandNode(rootNode);
        } else if (pendingNode != null || expandAfterLoad.size() > 0) {
            expanding = true;

            if (pendingNode != null) {
                // expand transitive reference
                expandNode(pendingNode);
            }

            try {
                // expand selections last
                for (AbstractHeapTreeNode node : expandAfterLoad) {
                    expandNode(node);
                }
            } finally {
                // Reset even if an expansion throws, so later user expansions are not ignored and
                // the same queued nodes are not expanded again.
                expanding = false;
                expandAfterLoad.clear();
            }
        }
        pendingNode = null;

        updateSelectionState();
    }

    private void expandNode(DefaultMutableTreeNode rootNode) {
        TreePath path = new TreePath(rootNode.getPath());
        getTree().expandPath(path);
    }

    /**
     * Reloads a node's children only when it was loaded before or every child is stale; otherwise
     * its children stay as they are. The reload fetches batchSize references from offset 0 and a
     * MoreNode covers the rest, e.g. 250 references and a batch of 100 leave 150. Every path
     * returns false.
     */
    @Override
    protected boolean onExpanding(ObjectNode parent, boolean isUserExpanded, TreeExpansionEvent e) throws ExpandVetoException {
        // Expansions started by updateTree itself must not trigger another load.
        if (expanding) {
            return false;
        }

        boolean fullyLoaded = isFullyLoaded(parent);
        boolean needsReload = parent.isLoaded() || fullyLoaded;

        int batchSize = getSessionConf6().getInstanceLimitTree();
        int total = getController().countReferences(parent.getObject());

        if (needsReload) {
            parent.setRemainingCount(Math.max(0, total - batchSize));

            parent.removeAllChildren();

            // suppress insert events while the node is reloaded
            suppressInsertEvents = true;
        }

        if (needsReload) {
            try {
                // Only user expansions show the loading state.
                if (isUserExpanded) {
                    startLoading();
                }

                loadChildrenBatch(parent, batchSize, 0);
            } finally {
                int leftCount = parent.getRemainingCount();

                // The count of references left after the first batch becomes a MoreNode at the end
                // of the children.
                if (leftCount > 0) {
                    parent.addChild(new MoreNode(leftCount, parent, getTreeModel(), this));
                }

                if (isUserExpanded) {
                    finishLoading();
                }

                suppressInsertEvents = false;

                // When all the removed children were stale, the node's structure is reported
                // changed so the tree drops the old rows in one event.
                if (fullyLoaded) {
                    ((DefaultTreeModel) getTree().getModel()).nodeStructureChanged(parent);
                }
            }
        }

        return false;
    }

    /**
     * Does nothing when the node has no object. Otherwise it marks the node as pendingNode, so the
     * controller's answer is attached under it and expanded. It then calls beforeLoad and requests
     * count references starting at offset.
     */
    protected void loadChildrenBatch(ObjectNode parent, int count, int offset) {
        BaseTreeModel object = parent.getObject();
        if (object != null) {
            pendingNode = parent;
            beforeLoad(parent);

            getController().loadReferences(object, count, offset);
        }
    }

    // hook for subclasses, called before the references of a node are requested
    protected void beforeLoad(ObjectNode parent) {
        // do nothing here
    }

    protected ReferenceTreeModel getTreeModel() {
        return (ReferenceTreeModel) getTree().getModel();
    }

    /**
     * True only for a node with at least one child where every child is an AbstractHeapTreeNode
     * marked stale; an empty node, or any other child such as a MoreNode, gives false.
     */
    public boolean isFullyLoaded(ObjectNode node) {
        if (node.getChildCount() == 0) {
            return false;
        }

        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            Object child = children.nextElement();
            if (!(child instanceof AbstractHeapTreeNode) || !((AbstractHeapTreeNode) child).isStale()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to the root's first child, so the root must have a child whenever no node is
     * pending.
     */
    private DefaultMutableTreeNode getExpansionRoot() {
        return pendingNode != null
                ? pendingNode
                : (DefaultMutableTreeNode) getRootNode().getChildAt(0);
    }

    private DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getTreeModel().getRoot();
    }

    /**
     * Adds a set of references, with their insert events collected and posted as one event under
     * getExpansionRoot; batchingInserts is reset even if an insert throws.
     */
    public void addReferences(Collection<ObjectReference> references, BaseTreeModel reference) {
        batchingInserts = true;
        pendingInserts.clear();
        try {
            for (ObjectReference entry : references) {
                addReference(entry, reference);
            }

            fireBatchedInserts();
        } finally {
            batchingInserts = false;
        }
    }

    /**
     * A null target pins the node. When matchesObject accepts the node's own object, the node is
     * marked loaded and its children are dropped, so the next expansion goes through the reload in
     * onExpanding.
     */
    public void addReference(ObjectReference entry, BaseTreeModel target) {
        AbstractHeapTreeNode node = insertReference(entry, target, getExpansionRoot(), false);
        if (target == null) {
            node.setPinned(true);
        }
        BaseTreeModel object = node.getObject();
        if (object != null && node.matchesObject(object)) {
            node.setLoaded(true);

            // remove collapsed nodes so we can expand
            node.removeAllChildren();
        }
    }

    /**
     * Creates a node for the reference and stores its objects with the reference query. If a child
     * under rootNode already matches it, that child is returned instead; a matching placeholder
     * takes over the new node's object, is unpinned and gets that object as target. Otherwise the
     * new node is inserted and returned.
     */
    private AbstractHeapTreeNode insertReference(ObjectReference entry, BaseTreeModel target, DefaultMutableTreeNode rootNode, boolean expandable) {
        AbstractHeapTreeNode node = createReferenceNode(entry, target);

        getSession().getReferenceQuery().storeReferences(collectObjects(node));

        node.setExpandable(expandable);

        // A lone LoadingNode is removed before the first real child arrives.
        removePlaceholder(rootNode);

        // existing node?
        int childCount = rootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = rootNode.getChildAt(i);
            if (child instanceof AbstractHeapTreeNode) {
                AbstractHeapTreeNode abstractNode = (AbstractHeapTreeNode) child;
                if (abstractNode.matches(node)) {
                    if (abstractNode.isPlaceholder()) {
                        abstractNode.setObject(node.getObject());
                        abstractNode.setPinned(false);
                        abstractNode.setTarget(node.getObject());
                    }
                    return abstractNode;
                }
            }
        }

        // insert in sorted order
        int index = 0;
        // Placeholder nodes are skipped. The node goes before the first non-heap child, such as a
        // trailing MoreNode, or before the first child that compareOrder ranks after it. Example:
        // children A, B, More with the new node ranked between A and B give index 1.
        for (; index < childCount; index++) {
            TreeNode curNode = rootNode.getChildAt(index);
            if (!(curNode instanceof PlaceholderNode)) {
                if (!(curNode instanceof AbstractHeapTreeNode)) {
                    break;
                }
                if (node.compareOrder((AbstractHeapTreeNode) curNode) < 0) {
                    break;
                }
            }
        }

        rootNode.insert(node, index);
        // While onExpanding reloads a node, no event is fired for each child.
        if (!suppressInsertEvents) {
            fireNodeInserted(rootNode, index);
        }
        return node;
    }

    /**
     * Only a LoadingNode that is the sole child counts, which is why the removal event reports
     * index 0.
     */
    private void removePlaceholder(DefaultMutableTreeNode rootNode) {
        boolean hasPlaceHolder = rootNode.getChildCount() == 1
                && rootNode.getChildAt(0) instanceof LoadingNode;
        if (hasPlaceHolder) {
            TreeNode child = rootNode.getChildAt(0);
            rootNode.removeAllChildren();

            fireNodeRemoved(rootNode, child);
        }
    }

    /**
     * The event is posted with EventQueue.invokeLater, after the child has already been detached
     * from the node.
     */
    private void fireNodeRemoved(DefaultMutableTreeNode rootNode, TreeNode child) {
        EventQueue.invokeLater(() -> getTreeModel().nodesWereRemoved(rootNode,
            new int[] { 0 },
            new Object[] { child }));
    }

    /**
     * While batching, records index in pendingInserts so every recorded index stays correct after
     * this insert. Example: with pending [1, 3], an insert at 2 gets binarySearch result -2 and
     * insertion point 1; the 3 shifts to 4, giving [1, 2, 4]. An insert at 1 finds the existing 1
     * and shifts both, also giving [1, 2, 4].
     */
    private void fireNodeInserted(DefaultMutableTreeNode rootNode, int index) {
        if (batchingInserts) {
            // keep the pending indices sorted and shift those at or after the new index
            InsertionIndex searchEntry = new InsertionIndex(index);

            int foundIndex = Collections.binarySearch(pendingInserts, searchEntry);
            if (foundIndex < 0) {
                // where it should have been inserted
                foundIndex = -foundIndex - 1;
            }

            for (int i = foundIndex; i < pendingInserts.size(); i++) {
                pendingInserts.get(i).increment();
            }

            pendingInserts.add(foundIndex, searchEntry);
        } else {
            EventQueue.invokeLater(() -> getTreeModel().nodesWereInserted(rootNode, new int[] { index }));
        }
    }

    /**
     * Walks a reference tree depth first with an explicit stack instead of recursion. Each step
     * inserts one tree node's children under the matching heap node and pushes the non-weak ones
     * for their own step; only the first step counts as the root.
     */
    public void expandTree(ReferenceTreeNode treeNode, BaseTreeModel target) {
        Stack<PendingExpansion> stack = new Stack<>();
        stack.push(new PendingExpansion(treeNode, target, getExpansionRoot(), true));

        while (!stack.isEmpty()) {
            PendingExpansion expansion = stack.pop();
            expandStep(stack, expansion.getEntry(), expansion.getTarget(), expansion.getParentNode(), expansion.isRoot());
        }
    }

    /**
     * Inserts treeNode's children under rootNode as expandable nodes, collecting their insert
     * events and posting them once for rootNode. Weak references, and hidden ones when all
     * references are shown, are not queued in expandAfterLoad; weak references are also never
     * descended into.
     */
    private void expandStep(Stack<PendingExpansion> stack, ReferenceTreeNode treeNode, BaseTreeModel target, DefaultMutableTreeNode rootNode, boolean isRoot) {
        batchingInserts = true;

        try {
            pendingInserts.clear();

            if (isRoot && treeNode.childCount() == 0) {
                // No references arrive, so insertReference() won't remove the loading node.
                // Collapse the node that only holds the loading node.
                boolean hasPlaceHolder = rootNode.getChildCount() == 1
                        && rootNode.getChildAt(0) instanceof LoadingNode;
                if (hasPlaceHolder) {
                    TreePath path = new TreePath(rootNode.getPath());
                    getTreeComponent().collapsePath(path);
                }
            } else {
                Iterator<ReferenceTreeNode> treeNodes = treeNode.childIterator();

                while (treeNodes.hasNext()) {
                    ReferenceTreeNode child = treeNodes.next();

                    ObjectReference ref = (ObjectReference) child.getValue();
                    BaseTreeModel obj = ref.getTarget();
                    AbstractHeapTreeNode node = insertReference(ref, target, rootNode, true);
                    // && binds tighter than ||, so this reads isWeak || (showAll && hidden).
                    boolean expanded = ref.isWeak() || getController().getSettings().isShowAllReferences() && ref.isHidden();
                    if (!expanded) {
                        expandAfterLoad.add(node);
                    }

                    if (!ref.isWeak()) {
                        stack.push(new PendingExpansion(child, obj, node, false));
                    }
                }
            }
        } finally {
            batchingInserts = false;
        }

        // Posted after batchingInserts is reset; pendingInserts was cleared at the start of this
        // step, so only this step's inserts are reported.
        fireBatchInserted(rootNode);
    }

    private void fireBatchedInserts() {
        fireBatchInserted(getExpansionRoot());
    }

    /**
     * Copies the indices into an array now, because the next batch clears pendingInserts before
     * the posted event runs.
     */
    private void fireBatchInserted(DefaultMutableTreeNode rootNode) {
        if (pendingInserts.size() == 0) {
            return;
        }

        int[] indices = new int[pendingInserts.size()];
        Arrays.setAll(indices, i -> pendingInserts.get(i).getIndex());

        EventQueue.invokeLater(() -> getTreeModel().nodesWereInserted(rootNode, indices));
    }

    private int getCurrentCount() {
        // The count comes from the summary of the heap view's current snapshot; onResume compares
        // it with lastCount.
        return getHeapView().getOwner().getSnapshot().getSummary().getCount();
    }

    protected boolean hasSelection() {
        return getTree().getSelectionPath() != null;
    }

    /**
     * Sets pendingNode before asking the controller, so the references it delivers are attached
     * under the selected node and expanded there; a node without an object is skipped.
     */
    public void expandSelectedNode() {
        ObjectNode treeNode = getSelectedNode();
        BaseTreeModel object = treeNode.getObject();
        if (object != null) {
            pendingNode = treeNode;

            getController().expandNode(object);
        }
    }

    public ObjectNode getSelectedNode() {
        TreePath selectionPath = getTree().getSelectionPath();
        if (selectionPath == null) {
            return null;
        }

        Object component = selectionPath.getLastPathComponent();

        return !(component instanceof ObjectNode) ? null : (ObjectNode) component;
    }

    /**
     * For each selected stale node, marks all its siblings as not expandable, refreshes their
     * rows, then reloads the parent's references with no count limit from offset 0. Every sibling
     * has to be an AbstractHeapTreeNode and the parent an ObjectNode for the casts to hold, and
     * the assert requires a selection.
     */
    public void expandSelectedReferences() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        assert selectionPaths != null;

        for (TreePath path : selectionPaths) {
            Object node = path.getLastPathComponent();
            if (node instanceof AbstractHeapTreeNode) {
                AbstractHeapTreeNode entry = (AbstractHeapTreeNode) node;
                if (entry.isStale()) {
                    // reset all siblings and reload them completely
                    Enumeration children = entry.getParent().children();
                    while (children.hasMoreElements()) {
                        AbstractHeapTreeNode child = (AbstractHeapTreeNode) children.nextElement();
                        child.setExpandable(false);

                        getTreeModel().nodeChanged(child);
                    }

                    loadChildrenBatch((ObjectNode) entry.getParent(), Integer.MAX_VALUE, 0);
                }
            }
        }

        updateSelectionState();
    }

    /**
     * Widens the inherited column 1 and appends the shallow size and allocation time columns at
     * model indices 2 and 3. These match SHALLOW_SIZE_COLUMN and ALLOCATION_TIME_COLUMN, which
     * sorting and ReferenceTreeRenderer rely on.
     */
    @Override
    public DefaultTableColumnModel addColumns(CallTree tree) {
        DefaultTableColumnModel model = super.addColumns(tree);

        TableColumn column = model.getColumn(1);
        SortableHeaderRenderer.fitColumnWidth(column, DEFAULT_COLUMN_WIDTH);

        addShallowSizeColumn(model);

        addAllocationTimeColumn(model);

        return model;
    }

    private void addShallowSizeColumn(DefaultTableColumnModel model) {
        TableColumn column = addColumn(SHALLOW_SIZE_COLUMN,
                new ColumnHeaderValue("Shallow Size", "The size of the object in memory, this does not include referenced objects and arrays"),
                DEFAULT_COLUMN_WIDTH,
                model
        );

        ValueRenderer vr = new ValueRenderer(ValueKind.SIZE);
        vr.setDetailed(false);
        column.setCellRenderer(vr);
    }

    private void addAllocationTimeColumn(DefaultTableColumnModel model) {
        TableColumn column = addColumn(ALLOCATION_TIME_COLUMN,
                new ColumnHeaderValue("Allocation Time (h:m:s)",
                        "<html>The allocation time is only available for recorded objects.<br>" +
                                "You have to enable allocation time recording on the \"Features\" tab of the " +
                                "<br>profiling settings in order to see allocation times.</html>"),
                TIME_COLUMN_WIDTH,
                model
        );

        column.setCellRenderer(new AllocationTimeRenderer(getHeapView()));
    }

    /**
     * The column reads from model index col, and its width is fitted before it is added to the
     * model.
     */
    private TableColumn addColumn(int col, ColumnHeaderValue headerValue, int width, DefaultTableColumnModel model) {
        TableColumn column = new TableColumn(col);
        column.setHeaderValue(headerValue);
        SortableHeaderRenderer.fitColumnWidth(column, width);

        model.addColumn(column);

        return column;
    }

    @Override
    public TreeCellRendererBase createTreeCellRenderer(RendererContext context, TreeCellRenderer parent) {
        return new ReferenceTreeRenderer(this, context, parent);
    }

    @Override
    protected ContextMenu createContextMenu() {
        return new ReferenceContextMenu(this);
    }

    @Override
    protected HighlightTableCellRenderer createHeaderCellRenderer() {
        return new ReferenceTableRenderer(this);
    }

    public void sortBy(SortOrder orderBy, boolean isReversed) {
        setSorting(toColumnIndex(orderBy), isReversed);
    }

    /**
     * Inverse of getSortOrder; any order without a column, such as UNSORTED, maps to -1.
     */
    private int toColumnIndex(SortOrder orderBy) {
        switch (orderBy) {
            case RETAINED_SIZE : return 1;
            case SHALLOW_SIZE : return SHALLOW_SIZE_COLUMN;
            case ALLOCATION_TIME : return ALLOCATION_TIME_COLUMN;
            default :
                return -1;
        }
    }

    @Override
    public ObjectPresenter getPresenter() {
        return getController();
    }

    @Override
    public ObjectSetPanel getContext() {
        return getHeapView();
    }

    @Override
    protected ObjectPresenter createPresenter() {
        return createController();
    }

    @Override
    public ObjectSettings getSnapshotInfo() {
        return getSessionConf6();
    }

    /**
     * One pending step of expandTree: a reference subtree, the target object for its nodes, the
     * heap node to insert under and whether this is the first step.
     */
    private class PendingExpansion {

        private ReferenceTreeNode entry;
        private BaseTreeModel target;
        private DefaultMutableTreeNode parentNode;
        private boolean root;

        private PendingExpansion(ReferenceTreeNode entry, BaseTreeModel target, DefaultMutableTreeNode parentNode, boolean root) {
            this.entry = entry;
            this.target = target;
            this.parentNode = parentNode;
            this.root = root;
        }

        public ReferenceTreeNode getEntry() {
            return entry;
        }

        public BaseTreeModel getTarget() {
            return target;
        }

        public DefaultMutableTreeNode getParentNode() {
            return parentNode;
        }

        public boolean isRoot() {
            return root;
        }
    }

    /**
     * Mutable child index for batched insert events, ordered and compared for equality by its
     * value. Incrementing a whole sorted suffix, as fireNodeInserted does, keeps the list sorted.
     */
    private static class InsertionIndex implements Comparable<InsertionIndex> {

        private int index;

        private InsertionIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void increment() {
            index += 1;
        }

        public int compareIndexTo(InsertionIndex other) {
            return index - other.index;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != getClass()) {
                return false;
            }

            return index == ((InsertionIndex) o).index;
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }

        @Override
        public int compareTo(InsertionIndex o) {
            return compareIndexTo((InsertionIndex) o);
        }
    }
}
