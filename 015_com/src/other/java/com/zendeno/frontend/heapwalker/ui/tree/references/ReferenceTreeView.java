/*
 * Abstract heap walker view that lists heap objects as a paged set of top-level nodes and, under
 * each, its references loaded in chunks. setReferences appends newly fetched objects under the
 * root and adds a MoreReferencesNode for the remainder; that node's link either fetches the next
 * page (no parent) or loads a node's next chunk through expandNode. willExpandNode clears a node,
 * records it as pendingNode and asks the ReferenceModel for references; addReferences,
 * addReference and loadTree insert deduplicated, ordered children under the insertion parent and
 * post model notifications to the event queue. The batching flag and pendingInsertions merge a
 * batch into one nodesWereInserted event, and refreshTree afterwards expands pendingNode and the
 * nodes queued in nodesToExpand.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.welneria.framework.gui.hyperlink.HyperlinkSupport;
import com.welneria.framework.gui.table.ColumnHeader;
import com.welneria.framework.gui.table.ColumnUtils;
import com.welneria.framework.gui.tree.TreeDelegate;
import com.welneria.framework.gui.treetable.TreeTableCellRenderer;
import com.welneria.framework.gui.treetable.TreeTableContext;
import com.welneria.framework.util.TextUtils;
import com.zendeno.config.settings.ProfilingSettings;
import com.zendeno.config.settings.ViewSettings;
import com.zendeno.core.heap.ObjectInfo;
import com.zendeno.core.heap.ObjectSortType;
import com.zendeno.core.heap.ReferenceInfo;
import com.zendeno.core.heap.ValueTree;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.view.GraphContainer;
import com.zendeno.frontend.common.view.NavigationLink;
import com.zendeno.frontend.common.view.cells.TreeScope;
import com.zendeno.frontend.common.view.table.ColumnContext;
import com.zendeno.frontend.common.view.table.ViewTableModel;
import com.zendeno.frontend.views.heapwalker.core.HeapWalkerComponent;
import com.zendeno.frontend.views.heapwalker.state.HeapWalkerState;
import com.zendeno.frontend.views.heapwalker.ui.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.ui.tree.DummyNode;
import com.zendeno.frontend.views.heapwalker.ui.tree.HeapWalkerSubView;
import com.zendeno.frontend.views.heapwalker.ui.tree.TreeDataSource;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.ObjectTreeModel;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.ObjectTreeNode;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.ObjectTreeView;
import com.zendeno.frontend.views.heapwalker.ui.tree.base.TreeViewExtension;
import com.zendeno.frontend.views.shared.renderers.TimeColumnRenderer;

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

public abstract class ReferenceTreeView extends ObjectTreeView implements HeapWalkerSubView {
    public static final int SIZE_COLUMN_WIDTH = 150;
    /**
     * Model indices of the two columns added by createColumnModel; getSortType, getColumnIndex and
     * the renderer use the same literal numbers 2 and 3.
     */
    public static final int SHALLOW_SIZE_COLUMN = 2;
    public static final int ALLOCATION_TIME_COLUMN = 3;
    public static final int TIME_COLUMN_WIDTH = 100;
    
    /**
     * Id of the snapshot the loaded list belongs to; -1 means nothing is loaded, and
     * refreshIfChanged reloads whenever this differs from the current id.
     */
    private int                                   snapshotId                              = -1;
    /**
     * True while refreshTree expands paths itself, so willExpandNode returns without starting a
     * load.
     */
    private boolean                               updatingTree;
    /**
     * True while willExpandNode loads a node's first chunk; addReferenceNode then inserts without
     * scheduling per-node events.
     */
    private boolean                               expandingNode;
    /**
     * Node whose references are being loaded; getInsertionParent puts new children under it and
     * refreshTree expands it, then clears it.
     */
    private ObjectNode                            pendingNode;
    private JButton                               refreshButton;
    private JButton                               moreButton;
    /**
     * Child indices inserted during the current batch, kept in ascending order and shifted as
     * later inserts push earlier children down.
     */
    private List<ReferenceTreeView.InsertionPoint> pendingInsertions                       = new ArrayList();
    private boolean                               batchingInsertions;
    /**
     * Nodes added by loadLevel that are not loaded further; refreshTree expands each of them and
     * then empties the set.
     */
    private Set<AbstractReferenceNode>            nodesToExpand                           = new HashSet();
    /**
     * Number of top-level objects already placed under the root; the next page request asks for
     * this many plus one chunk.
     */
    private int loadedCount;
    
    public ReferenceTreeView(HeapWalkerPanel callUnit) {
        super(callUnit);
        this.setTitle("Heap walker - " + TextUtils.capitalize(this.getTypeName()) + " References");
    }
    
    public HeapWalkerPanel getOwner() {
        return (HeapWalkerPanel)super.getComponent();
    }
    
    protected abstract ReferenceModel createReferenceSource();
    
    protected abstract AbstractReferenceNode createReferenceNode(ReferenceInfo ref, ObjectInfo parentRef);
    
    /**
     * -1 selects ObjectSortType.UNSORTED in getSortType.
     */
    @Override
    public int getDefaultSortColumn() {
        return -1;
    }
    
    @Override
    protected void initialize() {
        super.initialize();
        TimeColumnRenderer renderer = this.getTree().getColumnRenderer();
        renderer.setPercentageVisible(false);
        renderer.setBarVisible(false);
        // A MoreReferencesLink without an object node comes from the root-level "more instances"
        // row and pages in more objects; with a node it loads that node's next chunk of
        // references.
        HyperlinkSupport.addHyperlinkListener(this.getTree(), linkEvent -> {
            Hyperlink link = linkEvent.getHyperlink();
            if (link instanceof MoreReferencesLink) {
                ObjectNode src = ((MoreReferencesLink)link).getObjectNode();
                if (src == null) {
                    this.loadNextPage();
                } else {
                    this.expandNode(src);
                }
            } else if (link instanceof NavigationLink) {
                this.hyperlinkActivated(linkEvent);
            }
        });
        // The buttons are created here and added in addViewControls, so initialize has to run
        // before the view controls are built.
        this.refreshButton = this.getRefreshAction().createButton(false);
        this.moreButton = this.getMoreAction().createButton(false);
    }
    
    /**
     * Loads the next chunk after the ones already shown. Example: 250 references, chunk 100, 150
     * missing after the first expansion: offset is 250 - 150 = 100, missing becomes 50, and a new
     * "50 more" node is appended; the next call uses offset 200 and leaves 0 missing, so no node
     * is added.
     */
    private void expandNode(ObjectNode src) {
        // The old "more" row is removed first so the new children and the new "more" row end up
        // after the loaded ones.
        this.removeMoreNodes(src);
        try {
            this.beginUpdate();
            int allCount = this.getReferenceModel().getReferenceCount(src.getObject());
            int chunkSize = this.getSettings().getReferenceChunkSize();
            int missing = src.getMissingCount();
            // The missing count is lowered before loading and clamped at 0, so the last chunk
            // never leaves a negative count.
            src.setMissingCount(Math.max(0, missing - chunkSize));
            this.loadChildren(src, chunkSize, allCount - missing);
        } finally {
            int leftover = src.getMissingCount();
            if (leftover > 0) {
                this.getTreeModel().insertNodeInto(new MoreReferencesNode(leftover, src, this.getTreeModel(), this), src, src.getChildCount());
            }
            this.endUpdate();
        }
    }
    
    private void removeMoreNodes(ObjectNode src) {
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int i = src.getChildCount() - 1; i >= 0; --i) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)src.getChildAt(i);
            if (node instanceof MoreReferencesNode) {
                this.getTreeModel().removeNodeFromParent(node);
            }
        }
    }
    
    /**
     * Requests the first loadedCount + chunk objects in the current sort order rather than only
     * the next slice; setReferences then adds just those past loadedCount. Example: 200 loaded,
     * chunk 100 asks for 300 and appends items 200 to 299.
     */
    protected void loadNextPage() {
        int currentCount = this.loadedCount + this.getSettings().getReferenceChunkSize();
        this.setReferences(this.getSession().getObjectCache().getObjects(currentCount, this.getSortType(), this.isSortAscending()));
    }
    
    private ObjectSortType getSortType() {
        // Column 0 is never sortable (see isColumnSortable), so only -1, 1, 2 and 3 are expected;
        // any other value throws with the column number as message.
        int selection = this.getSortColumn();
        switch (selection) {
            case -1: {
                return ObjectSortType.UNSORTED;
            }
            case 1: {
                return ObjectSortType.RETAINED_SIZE;
            }
            case 2: {
                return ObjectSortType.SHALLOW_SIZE;
            }
            case 3: {
                return ObjectSortType.ALLOCATION_TIME;
            }
            default: {
                throw new RuntimeException(String.valueOf(selection));
            }
        }
    }
    
    @Override
    public boolean isColumnSortable(int cmd) {
        // Column 0, the tree column, is excluded on top of whatever the base class rules out.
        return super.isColumnSortable(cmd) && cmd != 0;
    }
    
    public void setReferences(List<ObjectInfo> refs) {
        // A null list resets the view; a non-null list is applied only when it is at least as long
        // as what is already loaded, and a shorter one leaves the tree as it is.
        if (refs != null) {
            this.getSession().getObjectCache().addObjects(refs);
            int newCount = refs.size();
            if (newCount >= this.loadedCount) {
                this.snapshotId = this.getCurrentSnapshotId();
                DefaultMutableTreeNode root = this.getTreeRoot();
                // When a trailing message row existed the root is already displayed, so the new
                // rows are announced with incremental insert events; otherwise refreshTree(true)
                // reports the whole root structure as changed.
                boolean hasPlaceholder = this.removeTrailingMoreNode(root);
                for (int i = this.loadedCount; i < refs.size(); ++i) {
                    ObjectInfo ref = refs.get(i);
                    root.add(new ReferenceNode(ref, this.getTreeModel()));
                }
                if (hasPlaceholder) {
                    // Indices of the appended rows, e.g. 200 already loaded and 300 received gives
                    // 200 to 299.
                    int[] indices = new int[newCount - this.loadedCount];
                    Arrays.setAll(indices, i -> i + this.loadedCount);
                    this.getTreeModel().nodesWereInserted(root, indices);
                }
                this.loadedCount = newCount;
                // Rows still missing are the snapshot's object count minus those loaded; with 1000
                // objects and 300 loaded a "700 more instances" row with no parent is appended.
                int missingCount = this.getSession().getSnapshot().getObjectCount();
                if (this.loadedCount < missingCount) {
                    root.add(new MoreReferencesNode(missingCount - this.loadedCount, null, this.getTreeModel(), this));
                    if (hasPlaceholder) {
                        // The new row is the root's last child, so its index is childCount - 1.
                        this.getTreeModel().nodesWereInserted(root, new int[] { root.getChildCount() - 1 });
                    }
                }
                this.refreshTree(!hasPlaceholder);
                HeapWalkerPanel owner = this.getOwner();
                owner.setContentAvailable(true);
                owner.setSelectionActionsEnabled(false);
            }
        } else {
            // Clearing the counters before resetTree makes the next page start from zero and marks
            // the view as not matching any snapshot.
            this.snapshotId = -1;
            this.loadedCount = 0;
            this.resetTree();
        }
    }
    
    private boolean removeTrailingMoreNode(DefaultMutableTreeNode root) {
        // Only the last child is checked, and any ReferenceMessageNode there is removed, not just
        // a MoreReferencesNode.
        int childCount = root.getChildCount();
        if (childCount > 0) {
            DefaultMutableTreeNode lastChildAt = (DefaultMutableTreeNode)root.getChildAt(childCount - 1);
            if (lastChildAt instanceof ReferenceMessageNode) {
                this.getTreeModel().removeNodeFromParent(lastChildAt);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void reset(boolean full) {
        // The model's cached data is cleared before setReferences(null) swaps in a fresh tree
        // model.
        this.snapshotId = -1;
        this.loadedCount = 0;
        this.getReferenceModel().clear();
        this.setReferences(null);
    }
    
    @Override
    public void resetTree() {
        super.resetTree();
        // A new ReferenceTreeModel replaces the old one, so nodes from the earlier load are
        // dropped with it.
        this.setTreeModel(this.createTreeModel());
    }
    
    @Override
    public void reload() {
        // Fetches one more page beyond the currently loaded objects.
        this.loadNextPage();
    }
    
    @Override
    public void saveState(HeapWalkerState heapWalkerState) {
        this.saveTreeState(heapWalkerState.getTreeState());
        // The loaded count is saved with the tree state so that after restoreState the next page
        // continues from the same position.
        heapWalkerState.setLoadedCount(this.loadedCount);
    }
    
    @Override
    public void restoreState(HeapWalkerState heapWalkerState) {
        this.restoreTreeState(heapWalkerState.getTreeState());
        // Marks the restored content as belonging to the current snapshot so refreshIfChanged does
        // not reload it at once.
        this.snapshotId = this.getCurrentSnapshotId();
        this.loadedCount = heapWalkerState.getLoadedCount();
    }
    
    @Override
    public void refreshIfChanged() {
        // On a snapshot change the content is hidden and sorting reset to unsorted before the next
        // page is requested; setReferences shows the content again once the list arrives.
        if (this.snapshotId != this.getCurrentSnapshotId()) {
            this.getOwner().setContentAvailable(false);
            this.setSortColumn(-1);
            this.loadNextPage();
        }
    }
    
    @Override
    public void activated() {
        this.getOwner().setSelectionActionsEnabled(this.hasSelection());
        this.updateActions();
    }
    
    @Override
    public void deactivated() {
    }
    
    @Override
    public Action getDefaultAction() {
        // Both the default action and the popup items come from the ReferenceModel that
        // createReferenceSource supplies.
        return this.getReferenceModel().getDefaultAction();
    }
    
    @Override
    public void addPopupMenuItems(JPopupMenu contextMenu) {
        this.getReferenceModel().addPopupMenuItems(contextMenu);
    }
    
    @Override
    public boolean hasToolBar() {
        return true;
    }
    
    @Override
    public void addSortControls(Box sortGroup) {
    }
    
    @Override
    public void addViewControls(Box controlsGroup) {
        controlsGroup.add(this.getExpandButton());
        controlsGroup.add(this.getCollapseButton());
        controlsGroup.add(this.refreshButton);
        controlsGroup.add(this.moreButton);
    }
    
    @Override
    public void onShow() {
    }
    
    @Override
    public void onHide() {
    }
    
    @Override
    public GraphContainer<FrontendContext> getGraphContainer() {
        return this;
    }
    
    @Override
    public void focusView() {
        this.getTree().focusContent();
    }
    
    public ReferenceModel getReferenceModel() {
        // createDataSource returns createReferenceSource, so the data source is a ReferenceModel
        // and the cast holds.
        return (ReferenceModel)super.getDataSource();
    }
    
    @Override
    protected ObjectTreeModel createTreeModel() {
        return new ReferenceTreeModel(this);
    }
    
    protected ObjectTreeNode createNode(ObjectInfo foreign, ObjectTreeNode model) {
        // The new node shares the tree model of the given node, which must be a ReferenceNode or
        // the cast throws.
        return new ReferenceNode(foreign, ((ReferenceNode)model).getReferenceTreeModel());
    }
    
    @Override
    protected TreeViewExtension createExtension() {
        return null;
    }
    
    @Override
    protected int getTreeColumnWidth() {
        return 400;
    }
    
    @Override
    protected int getDefaultColumnWidth() {
        return 100;
    }
    
    public ProfilingSettings getSettings() {
        return this.getConfiguration().getProfilingSettings();
    }
    
    public void refreshTree(boolean isReset) {
        // On a reset the whole root is reported as changed and the root expanded; otherwise
        // expansion only runs when there is a pending node or queued nodes.
        if (isReset) {
            DefaultMutableTreeNode root = this.getTreeRoot();
            this.getTreeModel().nodeStructureChanged(root);
            this.expandTreePath(root);
        } else if (this.pendingNode != null || this.nodesToExpand.size() > 0) {
            // Set while expanding so willExpandNode ignores these programmatic expansions instead
            // of loading again; it is cleared and the queue emptied in finally even if an
            // expansion throws.
            this.updatingTree = true;
            if (this.pendingNode != null) {
                this.expandTreePath(this.pendingNode);
            }
            try {
                for (AbstractReferenceNode referenceNode : this.nodesToExpand) {
                    this.expandTreePath(referenceNode);
                }
            } finally {
                this.updatingTree = false;
                this.nodesToExpand.clear();
            }
        }
        // The pending node is cleared on every call, so each load's results are expanded at most
        // once.
        this.pendingNode = null;
        this.updateActions();
    }
    
    private void expandTreePath(DefaultMutableTreeNode root) {
        this.getTree().expandPath(new TreePath(root.getPath()));
    }
    
    @Override
    protected boolean willExpandNode(ObjectNode node, boolean animate, TreeExpansionEvent e) throws ExpandVetoException {
        // Always returns false; the node is never vetoed, and during refreshTree nothing is
        // loaded.
        if (this.updatingTree) {
            return false;
        }
        // A node whose children all come from loadTree as path-only nodes is treated like an
        // unloaded one and reloaded from its first chunk.
        boolean loadAllChildren = this.hasOnlyReferenceChildren(node);
        boolean isFirstExpansion = node.needsLoading() || loadAllChildren;
        int chunkSize = this.getSettings().getReferenceChunkSize();
        int allCount = this.getReferenceModel().getReferenceCount(node.getObject());
        if (isFirstExpansion) {
            // Example: 250 references and chunk 100 leave 150 missing and later add a "150 more"
            // row; with 80 references the count is 0 and no row is added.
            int firstCount = Math.max(0, allCount - chunkSize);
            node.setMissingCount(firstCount);
            // Children are removed directly, not through the model; expandingNode suppresses the
            // per-insert events that would report them one by one.
            node.removeAllChildren();
            this.expandingNode = true;
        }
        if (isFirstExpansion) {
            try {
                // The update bracket is opened only for animated expansions and closed under the
                // same condition in finally.
                if (animate) {
                    this.beginUpdate();
                }
                this.loadChildren(node, chunkSize, 0);
            } finally {
                int missingCount = node.getMissingCount();
                if (missingCount > 0) {
                    MoreReferencesNode moreNode = new MoreReferencesNode(missingCount, node, this.getTreeModel(), this);
                    node.addChild(moreNode);
                }
                if (animate) {
                    this.endUpdate();
                }
                this.expandingNode = false;
                // The path-only children were removed outside the model, so the node's whole
                // structure is reported as changed.
                if (loadAllChildren) {
                    ((DefaultTreeModel)this.getTree().getModel()).nodeStructureChanged(node);
                }
            }
        }
        return false;
    }
    
    protected void loadChildren(ObjectNode valueFrom, int maxCount, int offset) {
        // A node without an object loads nothing and does not become the pending node.
        ObjectInfo des = valueFrom.getObject();
        if (des == null) {
            return;
        }
        // pendingNode is set before the request so results are inserted under this node and
        // refreshTree expands it.
        this.pendingNode = valueFrom;
        this.prepareLoad(valueFrom);
        this.getReferenceModel().loadReferences(des, maxCount, offset);
    }
    
    /**
     * Hook run before each load; empty here.
     */
    protected void prepareLoad(ObjectNode node) {
    }
    
    protected ReferenceTreeModel getTreeModel() {
        return (ReferenceTreeModel)this.getTree().getModel();
    }
    
    public boolean hasOnlyReferenceChildren(ObjectNode node) {
        // A childless node returns false; otherwise true only if every child is an
        // AbstractReferenceNode marked path-only.
        if (node.getChildCount() == 0) {
            return false;
        }
        Enumeration<TreeNode> childEnumeration = node.children();
        while (childEnumeration.hasMoreElements()) {
            Object value = childEnumeration.nextElement();
            if (value instanceof AbstractReferenceNode && ((AbstractReferenceNode)value).isPathOnly()) continue;
            return false;
        }
        return true;
    }
    
    private DefaultMutableTreeNode getInsertionParent() {
        // Without a pending node, results go under the root's first child, so the root must have
        // at least one child.
        return (this.pendingNode != null) ? this.pendingNode : ((DefaultMutableTreeNode)this.getTreeRoot().getChildAt(0));
    }
    
    private DefaultMutableTreeNode getTreeRoot() {
        return (DefaultMutableTreeNode)this.getTreeModel().getRoot();
    }
    
    public void addReferences(Collection<ReferenceInfo> refs, ObjectInfo parentRef) {
        // Batches every insert of this call into one notification on the insertion parent; the
        // flag is reset in finally even if an insert throws.
        this.batchingInsertions = true;
        this.pendingInsertions.clear();
        try {
            for (ReferenceInfo ref : refs) {
                this.addReference(ref, parentRef);
            }
            this.insertPendingNodes();
        } finally {
            this.batchingInsertions = false;
        }
    }
    
    public void addReference(ReferenceInfo ref, ObjectInfo parentRef) {
        // Inserted without the path-only mark, unlike nodes added by loadTree.
        AbstractReferenceNode abstractNode = this.addReferenceNode(ref, parentRef, this.getInsertionParent(), false);
        // Without a parent object the node is unresolved; a later matching node with a parent
        // resolves it in addReferenceNode.
        if (parentRef == null) {
            abstractNode.setUnresolved(true);
        }
        ObjectInfo ownTarget = abstractNode.getObject();
        // A recursive node has its children removed and gets nothing further.
        if (ownTarget != null && abstractNode.isRecursive(ownTarget)) {
            abstractNode.setRecursive(true);
            abstractNode.removeAllChildren();
        }
    }
    
    private AbstractReferenceNode addReferenceNode(ReferenceInfo ref, ObjectInfo parentRef, DefaultMutableTreeNode parent, boolean isExpansion) {
        AbstractReferenceNode abstractNode = this.createReferenceNode(ref, parentRef);
        // Each new node is registered in the object cache before the duplicate check, so this
        // happens even when the node is then discarded.
        this.getSession().getObjectCache().add(this.createEntry(abstractNode));
        // Marks nodes that come from loadTree as path-only; hasOnlyReferenceChildren and
        // expandSelectedSiblings rely on this mark.
        abstractNode.setPathOnly(isExpansion);
        this.clearPlaceholder(parent);
        int childCount = parent.getChildCount();
        // The first existing child that matches is kept and returned in place of the new node; an
        // unresolved match takes over the new node's object and is resolved.
        for (int i = 0; i < childCount; ++i) {
            TreeNode aThis = parent.getChildAt(i);
            if (aThis instanceof AbstractReferenceNode) {
                AbstractReferenceNode that = (AbstractReferenceNode)aThis;
                if (that.matches(abstractNode)) {
                    if (that.isUnresolved()) {
                        that.setObject(abstractNode.getObject());
                        that.setUnresolved(false);
                        that.resolve(abstractNode.getObject());
                    }
                    return that;
                }
            }
        }
        int insertionIndex;
        // Placeholder nodes are skipped; the scan stops at the first non-reference child or at the
        // first reference the new node sorts before, so equal-order nodes go after existing ones.
        // Example: children ordered 1, 3 put a new 2 at index 1; children 1, 2, 3 put it at index
        // 2.
        for (insertionIndex = 0; insertionIndex < childCount; ++insertionIndex) {
            TreeNode value = parent.getChildAt(insertionIndex);
            if (value instanceof PlaceholderNode) {
                continue;
            }
            if (!(value instanceof AbstractReferenceNode) || abstractNode.compareOrder((AbstractReferenceNode)value) < 0) {
                break;
            }
        }
        parent.insert(abstractNode, insertionIndex);
        // During a first expansion no event is scheduled; the load runs with the node freshly
        // emptied.
        if (!this.expandingNode) {
            this.scheduleInsert(parent, insertionIndex);
        }
        return abstractNode;
    }
    
    // Removes a lone dummy child before real children are inserted.
    private void clearPlaceholder(DefaultMutableTreeNode parent) {
        // The removal event is posted later with index 0 and the removed dummy as the removed
        // child.
        boolean hasDummy = parent.getChildCount() == 1 && parent.getChildAt(0) instanceof DummyNode;
        if (hasDummy) {
            TreeNode dummyNode = parent.getChildAt(0);
            parent.removeAllChildren();
            this.notifyRemoved(parent, dummyNode);
        }
    }
    
    private void notifyRemoved(DefaultMutableTreeNode parent, TreeNode ignoreNode) {
        // Posted with invokeLater so the model event reaches listeners on the event dispatch
        // thread after the current work.
        EventQueue.invokeLater(() -> this.getTreeModel().nodesWereRemoved(parent, new int[] { 0 }, new Object[] { ignoreNode }));
    }
    
    // While batching, the index is recorded and later indices are shifted; otherwise the model is notified directly.
    private void scheduleInsert(DefaultMutableTreeNode parent, int childIndex) {
        if (this.batchingInsertions) {
            InsertionPoint ip = new InsertionPoint(childIndex);
            // Example: pending [2, 5] and an insert at 3 gives index 1; 5 becomes 6 and the list
            // becomes [2, 3, 6]. An insert at 2 finds the existing 2, shifts it and 5, giving [2,
            // 3, 6], since the child that was at 2 now sits at 3.
            int index = Collections.binarySearch(this.pendingInsertions, ip);
            if (index < 0) {
                index = -index - 1;
            }
            for (int i = index; i < this.pendingInsertions.size(); ++i) {
                InsertionPoint insertionPoint = this.pendingInsertions.get(i);
                insertionPoint.increment();
            }
            this.pendingInsertions.add(index, ip);
        } else {
            // Outside a batch each insert is announced on its own, still through the event queue.
            EventQueue.invokeLater(() -> this.getTreeModel().nodesWereInserted(parent, new int[] { childIndex }));
        }
    }
    
    // Adds the reference tree level by level using an explicit stack.
    public void loadTree(ValueTree<ReferenceInfo> rootTree, ObjectInfo parentRef) {
        // Works depth-first: each popped entry inserts the children of one subtree under its node
        // and pushes their subtrees, so the last child's subtree is handled first.
        Stack<PendingExpansion> stack = new Stack<PendingExpansion>();
        stack.push(new PendingExpansion(rootTree, parentRef, this.getInsertionParent(), true));
        while (!stack.isEmpty()) {
            PendingExpansion element = stack.pop();
            this.loadLevel(stack, element.tree(), element.object(), element.node(), element.topLevel());
        }
    }
    
    private void loadLevel(Stack<PendingExpansion> stack, ValueTree<ReferenceInfo> rootTree, ObjectInfo parentRef, DefaultMutableTreeNode parent, boolean topLevel) {
        // Each level is its own batch, so pendingInsertions holds only the indices of this
        // parent's new children.
        this.batchingInsertions = true;
        try {
            this.pendingInsertions.clear();
            // An empty top-level result leaves nothing to show; if the parent only holds a dummy
            // child its path is collapsed.
            if (topLevel && rootTree.getChildCount() == 0) {
                boolean hasDummy = parent.getChildCount() == 1 && parent.getChildAt(0) instanceof DummyNode;
                if (hasDummy) {
                    this.getTreeTable().collapsePath(new TreePath(parent.getPath()));
                }
            } else {
                Iterator<ValueTree<ReferenceInfo>> iterator = rootTree.childIterator();
                while (iterator.hasNext()) {
                    ValueTree<ReferenceInfo> childTree = iterator.next();
                    ReferenceInfo ref = childTree.getValue();
                    AbstractReferenceNode abstractNode = this.addReferenceNode(ref, parentRef, parent, true);
                    boolean hasReferrers = ref.isTerminal();
                    // A terminal reference, or an expandable one while auto-expand is on, counts
                    // as loaded; every other node is queued for refreshTree to expand.
                    boolean loadChildren = hasReferrers || (this.getReferenceModel().getOptions().isAutoExpand() && ref.isExpandable());
                    if (!loadChildren) {
                        this.nodesToExpand.add(abstractNode);
                    }
                    // Only non-terminal references are descended into, with the reference target
                    // as parent object for the next level.
                    if (!hasReferrers) {
                        stack.push(new PendingExpansion(childTree, ref.getTarget(), abstractNode, false));
                    }
                }
            }
        } finally {
            this.batchingInsertions = false;
        }
        // Sent after the flag is reset and outside the try, so a level that throws sends no insert
        // event.
        this.notifyInserted(parent);
    }
    
    private void insertPendingNodes() {
        this.notifyInserted(this.getInsertionParent());
    }
    
    private void notifyInserted(DefaultMutableTreeNode parent) {
        // An empty batch sends no event.
        if (this.pendingInsertions.size() == 0) {
            return;
        }
        int[] indices = new int[this.pendingInsertions.size()];
        // Positions are copied into an array now, because pendingInsertions is cleared by the next
        // batch before the posted event runs.
        Arrays.setAll(indices, i -> this.pendingInsertions.get(i).getPosition());
        EventQueue.invokeLater(() -> this.getTreeModel().nodesWereInserted(parent, indices));
    }
    
    private int getCurrentSnapshotId() {
        return this.getOwner().getController().getSession().getSnapshot().getId();
    }
    
    protected boolean hasSelection() {
        return this.getTree().getSelectionPath() != null;
    }
    
    public void expandSelectedNode() {
        // Expects a selected ObjectNode, since the result is used without a null check.
        ObjectNode selectedNode = this.getSelectedNode();
        ObjectInfo des = selectedNode.getObject();
        if (des != null) {
            // Uses requestReferences rather than loadReferences; the pending node still decides
            // where results go.
            this.pendingNode = selectedNode;
            this.getReferenceModel().requestReferences(des);
        }
    }
    
    public ObjectNode getSelectedNode() {
        TreePath selectionPath = this.getTree().getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        Object last = selectionPath.getLastPathComponent();
        if (!(last instanceof ObjectNode)) {
            return null;
        }
        return (ObjectNode)last;
    }
    
    public void expandSelectedSiblings() {
        TreePath[] paths = this.getTree().getSelectionPaths();
        assert paths != null;
        for (TreePath path : paths) {
            Object selected = path.getLastPathComponent();
            if (selected instanceof AbstractReferenceNode) {
                AbstractReferenceNode refNode = (AbstractReferenceNode)selected;
                // For each selected path-only node, all its siblings lose the path-only mark and
                // the parent loads every reference from offset 0; every sibling must be an
                // AbstractReferenceNode for the cast.
                if (refNode.isPathOnly()) {
                    Enumeration it = refNode.getParent().children();
                    while (it.hasMoreElements()) {
                        AbstractReferenceNode aNode = (AbstractReferenceNode)it.nextElement();
                        aNode.setPathOnly(false);
                        this.getTreeModel().nodeChanged(aNode);
                    }
                    this.loadChildren((ObjectNode)refNode.getParent(), Integer.MAX_VALUE, 0);
                }
            }
        }
        this.updateActions();
    }
    
    @Override
    public DefaultTableColumnModel createColumnModel(ColumnContext resultHandler) {
        DefaultTableColumnModel colModel = super.createColumnModel(resultHandler);
        // Column 1 gets width 150, the value of SIZE_COLUMN_WIDTH; columns 2 and 3 are appended
        // after the base columns in that order.
        ColumnUtils.setWidth(colModel.getColumn(1), 150);
        this.addShallowSizeColumn(colModel);
        this.addAllocationTimeColumn(colModel);
        return colModel;
    }
    
    private void addShallowSizeColumn(DefaultTableColumnModel colModel) {
        TableColumn col = this.createColumn(2, new ColumnHeader("Shallow Size", "The size of the object in memory, this does not include referenced objects and arrays"), 150, colModel);
        // Shallow sizes use the size scope of TimeColumnRenderer without the percentage;
        // ReferenceTreeRenderer reads this renderer's cell value for column 2.
        TimeColumnRenderer renderer = new TimeColumnRenderer(TreeScope.SIZE);
        renderer.setPercentageVisible(false);
        col.setCellRenderer(renderer);
    }
    
    private void addAllocationTimeColumn(DefaultTableColumnModel colModel) {
        String tooltip = "<html>The allocation time is only available for recorded objects.<br>You have to enable allocation time recording on the \"Features\" tab of the <br>profiling settings in order to see allocation times.</html>";
        TableColumn col = this.createColumn(3, new ColumnHeader("Allocation Time (h:m:s)", tooltip), TIME_COLUMN_WIDTH, colModel);
        col.setCellRenderer(new AllocationTimeRenderer(this.getOwner()));
    }
    
    private TableColumn createColumn(int modelIndex, ColumnHeader headerRenderer, int width, DefaultTableColumnModel colModel) {
        // The model index ties the column to that column of the table model, whatever its position
        // in the column model.
        TableColumn col = new TableColumn(modelIndex);
        col.setHeaderValue(headerRenderer);
        ColumnUtils.setWidth(col, width);
        colModel.addColumn(col);
        return col;
    }
    
    @Override
    public TreeTableCellRenderer createTreeTableRenderer(TreeTableContext options, TreeCellRenderer labelRenderer) {
        return new ReferenceTreeRenderer(this, options, labelRenderer);
    }
    
    @Override
    protected ViewTableModel createTableModel() {
        return new ReferenceTableModel(this);
    }
    
    @Override
    protected TreeDelegate createTreeDelegate() {
        return new ReferenceTreeDelegate(this);
    }
    
    public void sortBy(final ObjectSortType sortInfo, final boolean direction) {
        // UNSORTED and any type not listed map to -1, the same value getSortType turns back into
        // UNSORTED.
        this.sortByColumn(this.getColumnIndex(sortInfo), direction);
    }
    
    private int getColumnIndex(final ObjectSortType sortType) {
        switch (sortType) {
            case RETAINED_SIZE: {
                return 1;
            }
            case SHALLOW_SIZE: {
                return 2;
            }
            case ALLOCATION_TIME: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }
    
    @Override
    public TreeDataSource getDataSource() {
        return this.getReferenceModel();
    }
    
    @Override
    public HeapWalkerComponent getComponent() {
        return this.getOwner();
    }
    
    @Override
    protected TreeDataSource createDataSource() {
        return this.createReferenceSource();
    }
    
    @Override
    public ViewSettings getViewSettings() {
        return this.getSettings();
    }
    
    /**
     * One unit of work for loadTree: the subtree to insert, the object its references point from,
     * the tree node to insert under, and whether it is the initial entry.
     */
    private static class PendingExpansion
    {
        private ValueTree<ReferenceInfo> tree;
        private ObjectInfo parentRef;
        private DefaultMutableTreeNode parent;
        private boolean topLevel;
        
        private PendingExpansion(final ValueTree<ReferenceInfo> rootTree, final ObjectInfo parentRef, final DefaultMutableTreeNode parent, final boolean topLevel) {
            this.tree = rootTree;
            this.parentRef = parentRef;
            this.parent = parent;
            this.topLevel = topLevel;
        }
        
        public ValueTree<ReferenceInfo> tree() {
            return this.tree;
        }
        
        public ObjectInfo object() {
            return this.parentRef;
        }
        
        public DefaultMutableTreeNode node() {
            return this.parent;
        }
        
        public boolean topLevel() {
            return this.topLevel;
        }
    }
    
    // Child index of a node inserted during a batch, kept sorted for one combined notification.
    private static class InsertionPoint implements Comparable<InsertionPoint>
    {
        /**
         * Changes whenever a later insert at the same or an earlier index pushes this child down.
         */
        private int position;
        
        private InsertionPoint(final int position) {
            this.position = position;
        }
        
        public int getPosition() {
            return this.position;
        }
        
        public void increment() {
            ++this.position;
        }
        
        public int compareWith(final InsertionPoint other) {
            // Orders positions ascending; Collections.binarySearch in scheduleInsert relies on
            // this ordering.
            return this.position - other.position;
        }
        
        @Override
        public boolean equals(final Object obj) {
            // Two points are equal when their positions are equal, consistent with compareTo
            // returning 0.
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }
            return this.position == ((InsertionPoint)obj).position;
        }
        
        @Override
        public String toString() {
            return String.valueOf(this.position);
        }
        
        @Override
        public int compareTo(InsertionPoint other) {
            return this.compareWith(other);
        }
    }
}
