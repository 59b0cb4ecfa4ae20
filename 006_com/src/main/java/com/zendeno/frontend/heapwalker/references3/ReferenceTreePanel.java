/*
 * Abstract tree-table panel listing heap objects and, under each one, the references found for it,
 * loaded in blocks. Top-level objects come from the heap walker's data cache through
 * setReferences, with a trailing MoreReferencesNode when more exist. Expanding a node requests its
 * references from the reference model and records it as the pending node. References arriving
 * through addReference, setReferenceBatch or loadTree are inserted in sorted order under that
 * node. Tree-model events are posted to the event queue, and during a batch the insertion indices
 * are gathered and sent in one event. Subclasses supply the tree model and the reference node
 * type.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkHandler;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.SortHeaderRenderer;
import com.zendeno.frontend.table.TooltipValue;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.SortableTreeTable;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.heapwalker2.ButtonPanel;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;
import com.zendeno.frontend.heapwalker.references.ReferenceViewController;
import com.zendeno.frontend.tree.objects.AbstractObjectRoot;
import com.zendeno.frontend.tree.objects.NodeComparator;
import com.zendeno.frontend.tree.objects.ObjectNode;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.views.state.PanelState;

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
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class ReferenceTreePanel extends ObjectTreePanel implements ReferenceViewController
{
    public static final int WIDE_COLUMN_WIDTH = 150;
    public static final int NARROW_COLUMN_WIDTH = 100;

    public static final int SHALLOW_SIZE_COLUMN = 2;
    public static final int ALLOCATION_TIME_COLUMN = 3;

    /**
     * Total instance count recorded at the last load, or -1 to force the next refresh to reload;
     * refreshActions reloads whenever the current total differs from this value.
     */
    private int lastTotalCount = -1;

    /**
     * Set while updateTree expands nodes itself, so expandNode returns at once and those
     * expansions fetch nothing.
     */
    private boolean expanding;
    /**
     * Set while expandNode refills a node, so insertReference adds the new children without
     * posting individual insert events.
     */
    private boolean suppressInsertEvents;
    /**
     * Node whose references were last requested. getFocusNode uses it as the parent for incoming
     * references, and updateTree expands it and then clears it.
     */
    private ReferenceBase pendingNode;
    private JButton addButton;

    /**
     * Sorted IndexCounter list of the child indices inserted during the current batch;
     * fireNodesInserted sends all of them in one event.
     */
    private List pendingIndices = new ArrayList();
    private boolean batchingInserts;
    /**
     * Nodes queued by pushChildren, which the next updateTree call expands and then clears.
     */
    private Set nodesToExpand = new HashSet();
    /**
     * Number of top-level objects already in the tree; setReferences appends only the list entries
     * from this position on.
     */
    private int loadedCount;

    public ReferenceTreePanel(AbstractSelectionPanel view)
    {
        super(view);
        setPanelName("Heap walker - " + StringUtils.capitalize(getLabel()) + " References");
    }

    public AbstractSelectionPanel getReferenceView()
    {
        return super.getOwner();
    }

    protected abstract TreeModelBase createTreeModel();

    protected abstract ReferenceNode createRefNode(ReferenceEntry reference, HeapItemDump context);

    /**
     * Sets up the tree's hyperlinks and the add button. Both setSearchable and removeToolbar use
     * addButton, so this method must run before either of them.
     */
    @Override
    protected void createCards()
    {
        super.createCards();
        BarCellRenderer renderer = getTree2().getTitle();
        renderer.setRightAligned(false);
        renderer.setPercentVisible(false);
        // Clicking an AddMoreAction link in the tree goes to SelectionListener, which loads the
        // next block for that link's node.
        TreeHyperlinkHandler.install(getTree2(), new SelectionListener(this));
        addButton = getToggleAction().createButton(false);
    }

    /**
     * Loads the next block of references for n after its "more" link was clicked. For example,
     * with 120 references, a block size of 50 and 70 remaining, remaining drops to 20 and the
     * offset is 120-70=50, so references 50 to 99 are requested. The finally block re-adds the
     * trailing node even if the fetch throws.
     */
    void refreshChildren(final ReferenceBase n)
    {
        // Removes the old "more" node first, so only the one re-added in finally remains.
        removeLoadMoreNodes(n);

        try
        {
            setBusyCursor();
            int max = getReferenceModel().getReferenceCount(n.getObject());
            int next = getSettings3().getInstanceBlockSize();

            int oldRemaining = n.getRemaining();
            // The count is clamped at 0, so a short last block leaves no negative remaining count.
            n.setRemaining(Math.max(0, oldRemaining - next));

            fetchChildren(n, next, max - oldRemaining);
        }
        finally
        {
            // The trailing node goes at the end of the children with a regular insert event.
            int remaining = n.getRemaining();
            if (remaining > 0)
            {
                MoreReferencesNode node = new MoreReferencesNode(remaining, n, getTreeModel(), this);
                getTreeModel().insertNodeInto(node, n, n.getChildCount());
            }
            clearCursor();
        }
    }

    /**
     * Walks backward so each removal does not shift the children that are still to be checked.
     */
    private void removeLoadMoreNodes(ReferenceBase n)
    {
        for (int i = n.getChildCount() - 1; i >= 0; i--)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)n.getChildAt(i);
            if (node instanceof MoreReferencesNode)
            {
                getTreeModel().removeNodeFromParent(node);
            }
        }
    }

    /**
     * Asks the data cache for everything loaded so far plus one block, in the current sort order
     * and direction. For example, with 100 loaded and a block size of 50, it asks for 150 objects;
     * setReferences then appends only the last 50.
     */
    protected void reload2()
    {
        int loadCount = loadedCount + getSettings3().getInstanceBlockSize();
        setReferences(getHeapWalkerView().getCurrentDataCache().loadObjects(loadCount, getSortKey(), isDescending()));
    }

    /**
     * Maps table sort column 1, 2 or 3 to the retained-size, shallow-size or allocation-time key.
     */
    private ClassRef getSortKey()
    {
        int column = getSortColumn();
        switch (column)
        {
            case 1:
                return ClassRef.RETAINED_SIZE;
            case 2:
                return ClassRef.SHALLOW_SIZE;
            case 3:
                return ClassRef.ALLOCATION_TIME;
        }

        // Any other sort column throws, with the column number as the message.
        throw new RuntimeException(String.valueOf(column));
    }

    /**
     * Rejects a threshold of 0 even when the inherited check accepts it.
     */
    @Override
    public boolean setThreshold(int i)
    {
        return super.setThreshold(i) && i != 0;
    }

    /**
     * A null list resets the counters and rebuilds through reload(). A non-null list is treated as
     * the full sorted result from reload2.
     */
    public void setReferences(List references)
    {
        if (references != null)
        {
            // A list shorter than what is already shown is ignored, and the tree stays as it is.
            if (references.size() >= loadedCount)
            {
                lastTotalCount = getTotalCount();

                DefaultMutableTreeNode root = getRootNode();
                // Removes the trailing TreeNodeBase child if there is one. The result also picks
                // how the change is announced: true sends precise insert events here, while false
                // leaves a full structure refresh to updateTree.
                boolean emptyRoot = removeTrailingPlaceholder(root);

                for (int i = loadedCount; i < references.size(); i++)
                {
                    // Only entries from loadedCount on are new; earlier entries are already in the
                    // tree.
                    root.add(new ReferenceTreeModel((HeapItemDump)references.get(i), getTreeModel()));
                }

                if (emptyRoot)
                {
                    // For example, with loadedCount 100 and a list of 150, the indices are 100 to
                    // 149.
                    int[] indices = new int[references.size() - loadedCount];
                    for (int i = 0; i < indices.length; i++)
                    {
                        indices[i] = (loadedCount + i);
                    }
                    getTreeModel().nodesWereInserted(root, indices);
                }
                loadedCount = references.size();

                // If fewer objects are shown than the object set holds, a top-level "more" node
                // with no owner node offers the difference. For example, a total of 400 with 150
                // loaded offers 250.
                int loadCount = getHeapWalkerView().getCurrentObjectSet().getTotalObjectCount();
                if (loadedCount < loadCount)
                {
                    MoreReferencesNode node = new MoreReferencesNode(loadCount - loadedCount, null, getTreeModel(), this);
                    root.add(node);
                    if (emptyRoot)
                    {
                        getTreeModel().nodesWereInserted(root, new int[] {root.getChildCount() - 1});
                    }
                }
                // Passes structuralChange=true only when nothing was removed, because in that case
                // no insert events were sent.
                updateTree(!emptyRoot);
                AbstractSelectionPanel view = getReferenceView();
                view.setActionsEnabled(true);
                view.setUseEnabled(false);
            }
        }
        else
        {
            // Clearing lastTotalCount makes the next refreshActions reload regardless of the
            // count.
            lastTotalCount = -1;
            loadedCount = 0;
            reload();
        }
    }

    /**
     * Checks only the last child of root. Returns true when that child was a TreeNodeBase and was
     * removed through the model, which fires its removal event.
     */
    private boolean removeTrailingPlaceholder(DefaultMutableTreeNode root)
    {
        int childCount = root.getChildCount();
        if (childCount > 0)
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)root.getChildAt(childCount - 1);
            if (child instanceof TreeNodeBase)
            {
                getTreeModel().removeNodeFromParent(child);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both counters, resets the reference model and then reloads through
     * setReferences(null).
     */
    @Override
    public void setActive(boolean b)
    {
        this.lastTotalCount = -1;
        loadedCount = 0;
        getReferenceModel().onReset();
        setReferences(null);
    }

    @Override
    public void reload()
    {
        super.reload();
        setModel2(createNodeFactory());
    }

    @Override
    public void refreshTable()
    {
        reload2();
    }

    @Override
    public void setSource(PanelState source)
    {
        saveState(source.getSummary());
    }

    /**
     * Records the current total after restoring, so the next refreshActions does not reload at
     * once.
     */
    @Override
    public void clearSource(PanelState source)
    {
        restoreState(source.getSummary());
        lastTotalCount = getTotalCount();
    }

    /**
     * Reloads only when the total instance count has changed since the last load. Actions stay
     * disabled until setReferences enables them again.
     */
    @Override
    public void refreshActions()
    {
        if (lastTotalCount != getTotalCount())
        {
            getReferenceView().setActionsEnabled(false);
            reload2();
        }
    }

    @Override
    public void setSearchable(boolean b)
    {
        getActionButton().getParent().setVisible(b);
        addButton.getParent().setVisible(b);
        if (b)
        {
            getReferenceView().setUseEnabled(hasSelection());
            updateSelection();
        }
    }

    @Override
    public void updateTitle()
    {
    }

    @Override
    public Action getDefaultAction()
    {
        return getReferenceModel().getSharedAction();
    }

    @Override
    public void populateMenu(JPopupMenu menu)
    {
        getReferenceModel().populatePopupMenu(menu);
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public void addToolbar(Box toolBar)
    {
    }

    @Override
    public void removeToolbar(Box toolBar)
    {
        toolBar.add(new ButtonPanel(getActionButton()));
        toolBar.add(new ButtonPanel(addButton));
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void collapseAll()
    {
        getTree2().collapseAll();
    }

    /**
     * The reference actions come from createActions, which returns createTreeModel's result, so
     * this cast holds.
     */
    public TreeModelBase getReferenceModel()
    {
        return (TreeModelBase)super.getReferenceActions();
    }

    @Override
    protected AbstractObjectRoot createNodeFactory()
    {
        return new ReferenceTreeModelBase(this);
    }

    /**
     * The child shares its parent's model, so n must be a ReferenceTreeModel.
     */
    protected ObjectNode createChildNode(HeapItemDump item, ObjectNode n)
    {
        return new ReferenceTreeModel(item, ((ReferenceTreeModel)n).getModel());
    }

    @Override
    protected NodeComparator createComparator()
    {
        return null;
    }

    @Override
    protected int getValueWidth()
    {
        return 400;
    }

    @Override
    protected int getLabelWidth()
    {
        return 100;
    }

    /**
     * Requires the session to be a FrontendFrame. The view supplies the block size and the
     * compact-references flag used in this class.
     */
    public com.zendeno.session.view.ThroughputView getSettings3()
    {
        return ((FrontendFrame)getSession()).getSession2().getThroughputView();
    }

    /**
     * When structuralChange is true, the whole tree is refreshed and the root re-expanded.
     * Otherwise the pending node and the queued nodes are expanded. Either way pendingNode is
     * cleared afterwards.
     */
    public void updateTree(boolean structuralChange)
    {
        if (structuralChange)
        {
            DefaultMutableTreeNode root = getRootNode();
            getTreeModel().nodeStructureChanged(root);
            expandNode2(root);
        }
        else if (pendingNode != null || nodesToExpand.size() > 0)
        {
            // The flag makes expandNode skip its fetch for these programmatic expansions.
            expanding = true;

            if (pendingNode != null)
            {
                expandNode2(pendingNode);
            }

            try
            {
                for (Iterator it = nodesToExpand.iterator(); it.hasNext();)
                {
                    ReferenceNode node = (ReferenceNode)it.next();
                    expandNode2(node);
                }
            }
            finally
            {
                expanding = false;
                // The queue is cleared even if an expansion throws, so stale nodes are not
                // expanded later.
                nodesToExpand.clear();
            }
        }
        pendingNode = null;
        updateSelection();
    }

    private void expandNode2(DefaultMutableTreeNode node)
    {
        getTree2().expandPath(new TreePath(node.getPath()));
    }

    /**
     * Refills n only when it still has a placeholder child or all its children are marked.
     * Remaining becomes the reference count minus one block, for example 120-50=70. The first
     * block is then requested from offset 0, and a trailing "more" node is added when anything
     * remains.
     */
    @Override
    protected boolean expandNode(final ReferenceBase n, boolean startNewWorker, TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException
    {
        // Returns at once during updateTree's own expansions.
        if (expanding) return false;

        boolean restoreState = restoreState(n);
        // Marked children come from loadTree. When every child is marked, the node holds only a
        // partial path, so its full first block is loaded in place of those children.
        boolean needToAddChildren = n.hasPlaceholderChild() || restoreState;

        int next = getSettings3().getInstanceBlockSize();
        int max = getReferenceModel().getReferenceCount(n.getObject());

        if (needToAddChildren)
        {
            n.setRemaining(Math.max(0, max - next));
            n.removeAllChildren();
            // Children are replaced wholesale here, so individual insert events are suppressed
            // until the finally block.
            suppressInsertEvents = true;
        }

        if (needToAddChildren)
        {
            try
            {
                if (startNewWorker)
                {
                    setBusyCursor();
                }

                // Uses offset 0 because the refill starts from the first reference.
                fetchChildren(n, next, 0);
            }
            finally
            {
                // remaining references are offered by a trailing node
                int remaining = n.getRemaining();
                if (remaining > 0)
                {
                    MoreReferencesNode moreRefNode =
                        new MoreReferencesNode(remaining, n, getTreeModel(), this);
                    n.add(moreRefNode);
                }

                if (startNewWorker)
                {
                    clearCursor();
                }

                suppressInsertEvents = false;

                // When marked children are replaced, the expanded subtree already on screen is
                // refreshed with one structure-change event.
                if (restoreState)
                {
                    ((DefaultTreeModel)getTree2().getModel()).nodeStructureChanged(n);
                }
            }
            needToAddChildren = false;
        }

        return needToAddChildren;
    }

    /**
     * Records n as pendingNode so the incoming references attach under it. A node with no object
     * requests nothing and leaves pendingNode unchanged.
     */
    protected void fetchChildren(ReferenceBase n, int count, int offset)
    {
        HeapItemDump item = n.getObject();
        if (item != null)
        {
            pendingNode = n;
            getReferenceModel().requestReferences(item, offset, count);
        }
    }

    protected ReferenceTreeModelBase getTreeModel()
    {
        return (ReferenceTreeModelBase)getTree2().getModel();
    }

    /**
     * True only if root has children and every one of them is a marked ReferenceNode; a node with
     * no children gives false.
     */
    public boolean restoreState(ReferenceBase root)
    {
        if (root.getChildCount() == 0) return false;
        Enumeration e = root.children();
        while (e.hasMoreElements())
        {
            Object node = e.nextElement();
            if (!(node instanceof ReferenceNode) || !((ReferenceNode)node).isMarked())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * When no node is pending, the root's first child is used; the root must then have a child, or
     * getChildAt throws ArrayIndexOutOfBoundsException.
     */
    private DefaultMutableTreeNode getFocusNode()
    {
        return pendingNode != null ? pendingNode : (DefaultMutableTreeNode)getRootNode().getChildAt(0);
    }

    private DefaultMutableTreeNode getRootNode()
    {
        return (DefaultMutableTreeNode)getTreeModel().getRoot();
    }

    /**
     * Inserts every reference under the focus node while collecting their indices, then sends one
     * insert event. The batching flag is reset even if an insert throws.
     */
    public void setReferenceBatch(Collection references, HeapItemDump context)
    {
        batchingInserts = true;
        pendingIndices.clear();
        try
        {
            for (Iterator it = references.iterator(); it.hasNext();)
            {
                ReferenceEntry ref = (ReferenceEntry)it.next();
                addReference(ref, context);
            }
            // flushPending uses the same focus node as the addReference calls, because pendingNode
            // does not change during the loop.
            flushPending();
        }
        finally
        {
            batchingInserts = false;
        }
    }

    /**
     * Adds a reference under the focus node without marking it. When hasAncestorFor reports the
     * node's object, the node is flagged with setEquivalentAncestor and its children are dropped.
     */
    public void addReference(ReferenceEntry ref, HeapItemDump context)
    {
        ReferenceNode node = insertReference(ref, context, getFocusNode(), false);
        HeapItemDump n = node.getObject();
        if (n != null && node.hasAncestorFor(n))
        {
            node.setEquivalentAncestor(true);
            node.removeAllChildren();
        }
    }

    /**
     * Returns the node now in the tree. That is an existing child when isSameReference matches it,
     * in which case the new node is discarded and the existing node's mark is left as it was.
     */
    private ReferenceNode insertReference(ReferenceEntry ref, HeapItemDump context, DefaultMutableTreeNode n, boolean expand)
    {
        ReferenceNode node = createRefNode(ref, context);
        // Marking happens only when expand is true, which is the loadTree path; restoreState later
        // checks these marks.
        node.setMarked(expand);

        // A sole PlaceholderNode is replaced by real children. Its removal is posted at index 0
        // even while insert events are suppressed.
        boolean info = n.getChildCount() == 1 && n.getChildAt(0) instanceof PlaceholderNode;
        if (info)
        {
            TreeNode infoNode = n.getChildAt(0);
            n.removeAllChildren();
            fireNodeRemoved(n, infoNode);
        }

        int n2 = n.getChildCount();
        for (int i = 0; i < n2; i++)
        {
            TreeNode child = n.getChildAt(i);
            if (child instanceof ReferenceNode)
            {
                ReferenceNode refNode = (ReferenceNode)child;
                // A duplicate reference is returned before anything is inserted, so the tree never
                // holds the same reference twice under one parent.
                if (refNode.isSameReference(node))
                {
                    return refNode;
                }
            }
        }

        int insertionPoint;
        // Leading FieldNode children are skipped, and the scan stops at the first other child that
        // is not a ReferenceNode or that sorts after the new node. For example, with children
        // [FieldNode, A, C, more] and A < B < C, B goes in at index 2, ahead of the trailing node.
        for (insertionPoint = 0; insertionPoint < n2; insertionPoint++)
        {
            TreeNode child = n.getChildAt(insertionPoint);
            if (!(child instanceof FieldNode))
            {
                if (!(child instanceof ReferenceNode) || node.compareReferences((ReferenceNode)child) < 0)
                {
                    break;
                }
            }
        }

        n.insert(node, insertionPoint);
        // Insert events are skipped while expandNode is refilling.
        if (!suppressInsertEvents)
        {
            fireNodeInserted(n, insertionPoint);
        }

        return node;
    }

    private void fireNodeRemoved(DefaultMutableTreeNode n, TreeNode child)
    {
        EventQueue.invokeLater(new NodesRemovedTask(this, n, child));
    }

    /**
     * Outside a batch, each insertion is posted on its own. Inside a batch, the index goes into
     * the sorted pending list instead.
     */
    private void fireNodeInserted(DefaultMutableTreeNode n, int idx)
    {
        if (batchingInserts)
        {
            // collected indices at or after the insertion point move down by one
            IndexCounter counter = new IndexCounter(idx);
            // Gives the insertion point for an absent value or the match for an equal one. For
            // example, with pending [2,5] and an insert at 3, the search returns -2, which becomes
            // position 1. The 5 is shifted to 6, and the result is [2,3,6].
            int index = Collections.binarySearch(pendingIndices, counter);
            if (index < 0)
            {
                index = -index - 1;
            }
            for (int i = index; i < pendingIndices.size(); i++)
            {
                ((IndexCounter)pendingIndices.get(i)).increment();
            }
            pendingIndices.add(index, counter);
        }
        else
        {
            EventQueue.invokeLater(new NodeInsertedTask(this, n, idx));
        }
    }

    /**
     * Builds the tree for a reference path depth-first with an explicit stack rather than
     * recursion, starting under the focus node.
     */
    public void loadTree(ReferencePath path, HeapItemDump context)
    {
        Stack stack = new Stack();
        stack.push(new TraversalEntry(this, path, context, getFocusNode()));

        while (!stack.isEmpty())
        {
            TraversalEntry entry = (TraversalEntry)stack.pop();
            pushChildren(stack, entry.getReferences(), entry.getHolder(), entry.getParentNode());
        }
    }

    /**
     * Inserts the direct children of path under n as marked nodes, then sends one insert event for
     * n. Non-countable children are pushed so their own children are handled later.
     */
    private void pushChildren(Stack stack, ReferencePath path, HeapItemDump context, DefaultMutableTreeNode n)
    {
        batchingInserts = true;
        try
        {
            // The list is cleared for each parent, because one event can describe children of only
            // one parent.
            pendingIndices.clear();
            for (Iterator it = path.childIterator(); it.hasNext();)
            {
                ReferencePath refPath = (ReferencePath)it.next();
                ReferenceEntry ref = (ReferenceEntry)refPath.getValue();
                ReferenceNode child = insertReference(ref, context, n, true);

                // A child is queued for expansion unless it is countable, or it is a static field
                // while compact references are enabled.
                boolean expandIt = ref.isCountable() ||
                    (getSettings3().isCompactReferences() && ref.getType() == ReferenceKind.STATIC_FIELD);
                if (!expandIt)
                {
                    nodesToExpand.add(child);
                }

                if (!ref.isCountable())
                {
                    stack.push(new TraversalEntry(this, refPath, ref.getContext(), child));
                }
            }
        }
        finally
        {
            batchingInserts = false;
        }

        // Sent after the flag is cleared, and only for n, the parent every index in the list
        // belongs to.
        fireNodesInserted(n);
    }

    /**
     * Sends the batch collected by setReferenceBatch for the focus node those references were
     * added under.
     */
    private void flushPending()
    {
        fireNodesInserted(getFocusNode());
    }

    /**
     * Does nothing when the list is empty. The indices are copied into a new array, so clearing
     * the list later does not change the event waiting in the queue.
     */
    private void fireNodesInserted(DefaultMutableTreeNode n)
    {
        if (pendingIndices.size() == 0) return;

        int[] array = new int[pendingIndices.size()];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = ((IndexCounter)pendingIndices.get(i)).getIndex();
        }

        EventQueue.invokeLater(new NodesInsertedTask(this, n, array));
    }

    private int getTotalCount()
    {
        // Without an object set (no heap dump yet) the count stays at -1, the value before a load.
        HeapDumpSetData set = getHeapWalkerView().getCurrentObjectSet();
        return set != null ? set.getTotalInstanceCount() : -1;
    }

    protected boolean hasSelection()
    {
        return getTree2().getSelectionPath() != null;
    }

    /**
     * Needs a selected ReferenceBase, because getSelectedNode returns null otherwise. Setting
     * pendingNode makes the returned path attach under the selected node through getFocusNode.
     */
    public void expandSelected()
    {
        ReferenceBase n = getSelectedNode();
        HeapItemDump item = n.getObject();
        if (item != null)
        {
            pendingNode = n;
            getReferenceModel().showGcRootPath(item);
        }
    }

    /**
     * Returns null when nothing is selected or when the last path component is not a
     * ReferenceBase.
     */
    public ReferenceBase getSelectedNode()
    {
        TreePath path = getTree2().getSelectionPath();
        if (path == null) return null;
        Object component = path.getLastPathComponent();
        if (!(component instanceof ReferenceBase)) return null;
        return (ReferenceBase)component;
    }

    /**
     * For each selected marked node, unmarks all its siblings and requests every reference of the
     * parent, from offset 0 with a count of Integer.MAX_VALUE.
     */
    public void loadAllForSelected()
    {
        TreePath[] paths = getTree2().getSelectionPaths();
        assert paths != null;
        for (int i = 0; i < paths.length; i++)
        {
            Object last = paths[i].getLastPathComponent();
            if (last instanceof ReferenceNode)
            {
                ReferenceNode node = (ReferenceNode)last;
                // After the first selected node's siblings are unmarked, other selections under
                // the same parent are skipped, so each parent is requested only once.
                if (!node.isMarked()) continue;
                // Every sibling is cast to ReferenceNode, so the parent must hold only
                // ReferenceNode children.
                for (Enumeration ee = node.getParent().children(); ee.hasMoreElements();)
                {
                    ReferenceNode kidNode = (ReferenceNode)ee.nextElement();
                    kidNode.setMarked(false);
                    getTreeModel().nodeChanged(kidNode);
                }
                // The parent becomes pendingNode, so the full reference list is inserted under it.
                fetchChildren((ReferenceBase)node.getParent(), Integer.MAX_VALUE, 0);
            }
        }
        updateSelection();
    }

    /**
     * Widens column 1 and appends the shallow-size and allocation-time columns. Their model
     * indices match SHALLOW_SIZE_COLUMN and ALLOCATION_TIME_COLUMN, which the row renderer checks.
     */
    @Override
    public DefaultTableColumnModel createColumnModel(SortableTreeTable tree)
    {
        DefaultTableColumnModel model = super.createColumnModel(tree);

        SortHeaderRenderer.fitColumnWidth(model.getColumn(1), WIDE_COLUMN_WIDTH);

        addShallowSizeColumn(model);

        addAllocationTimeColumn(model);

        return model;
    }

    private void addShallowSizeColumn(DefaultTableColumnModel model)
    {
        TableColumn column = addColumn(SHALLOW_SIZE_COLUMN,
            new TooltipValue("Shallow Size", "The size of the object in memory, this does not include referenced objects and arrays"),
            WIDE_COLUMN_WIDTH, model);
        // ReferenceTreeCellRenderer.getCellValue casts this column's renderer to BarCellRenderer
        // to get its bar data, so that cast depends on this renderer.
        BarCellRenderer shallowSizeRenderer = new BarCellRenderer(null, 0, CallTree.SIZE);
        shallowSizeRenderer.setRightAligned(false);
        column.setCellRenderer(shallowSizeRenderer);
    }

    private void addAllocationTimeColumn(DefaultTableColumnModel model)
    {
        addColumn(ALLOCATION_TIME_COLUMN,
            new TooltipValue("Allocation Time (h:m:s)", "<html>The allocation time is only available for recorded objects.<br>" +
                "You have to enable allocation time recording on the \"Features\" tab of the <br>" +
                "profiling settings in order to see allocation times.</html>"),
            NARROW_COLUMN_WIDTH, model)
                .setCellRenderer(new ObjectIdCellRenderer(getReferenceView()));
    }

    private TableColumn addColumn(int idx, TooltipValue header, int width, DefaultTableColumnModel model)
    {
        // The constructor argument becomes the model index, which ties the column to its value
        // position in the row.
        TableColumn column = new TableColumn(idx);
        column.setHeaderValue(header);
        SortHeaderRenderer.fitColumnWidth(column, width);
        model.addColumn(column);
        return column;
    }

    @Override
    public TreeTableRowRenderer createRenderer(AbstractTreeTable table, TreeCellRenderer treeRenderer)
    {
        return new ReferenceTreeCellRenderer(table, treeRenderer);
    }

    @Override
    protected SortMenuBuilder createMenuBuilder()
    {
        return new ViewTableSpec(this);
    }

    @Override
    protected HighlightTableCellRenderer createLabelRenderer()
    {
        return new ReferenceTableCellRenderer(this);
    }

    @Override
    public AbstractReferenceView getReferenceActions()
    {
        return getReferenceModel();
    }

    @Override
    public AbstractSelectionPanel getOwner()
    {
        return getReferenceView();
    }

    @Override
    protected AbstractReferenceView createActions()
    {
        return createTreeModel();
    }

    @Override
    public com.zendeno.session.view.ThroughputView getSettings()
    {
        return getSettings3();
    }
}
