/*
 * Shows heap objects and the references between them as a Swing tree, with a context menu, search,
 * toString lookup and export, on top of the shared tree view base class. Subclasses supply the
 * snapshot, the reference direction, the node factory, the comparator, the ReferenceMenu
 * controller and the rule for expanding a node. Setup runs in this order: createActions builds the
 * toString and graph actions, createComponents builds the controller, the tree and the button, and
 * addListeners connects expansion, selection and popup events. New models come in through
 * updateModel, which sorts the top level and then refreshes selection state. Selection changes
 * reach the controller only while the session's connection has sync enabled.
 */
package com.zendeno.frontend.objecttree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.data.snapshot.Snapshot;
import com.zendeno.settings.HelpTopic;
import com.zendeno.data.ProfilingData;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.comm.model.request.HeapDumpDataToStringRequest;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.model.Direction;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.messages.MessageListener;
import com.zendeno.core.comm.response.HeapDumpDataToStringResponse;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.SearchDialog;
import com.zendeno.frontend.common.view.ToolbarSpec;
import com.zendeno.frontend.common.view.display.ProfileTreeView;
import com.zendeno.frontend.common.view.display.DisplayMode;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.common.view.treeview.BaseTreeView;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.heapwalker.graph.actions.ShowInGraphAction;
import com.zendeno.frontend.heapwalker.graph.actions.ShowToStringAction;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.references.ObjectViewContainer;
import com.zendeno.frontend.references.ReferenceMenu;
import com.zendeno.frontend.references.ReferenceViewBase;
import com.zendeno.frontend.references.nodes.ReferenceNode;
import com.zendeno.frontend.references.nodes.ReferenceNode2;
import com.zendeno.frontend.heap.walker.views.references.nodes.ReferenceValueNode;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.sylanex.widgets.tree.Refreshable;
import com.sylanex.widgets.render.RenderData;
import com.sylanex.widgets.render.RendererBase;
import com.sylanex.widgets.table.CellRendererBase;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractObjectTreeView extends BaseTreeView<MainWindow> implements ObjectViewContainer
{
    public static final int PAGE_SIZE = 25;
    /**
     * Static, so it is shared by every view of this class; once the toString hint dialog has been
     * shown, no view shows it again.
     */
    private static boolean toStringHintShown;

    private ProfileTree tree;
    private JScrollPane scrollPane;
    /**
     * Orders only the root's direct children; while it is null, onSortChanged and updateModel skip
     * sorting.
     */
    private Comparator<AbstractObjectNode> comparator;
    private AbstractSelectionPanel owner;
    private ReferenceMenu controller;
    private ShowToStringAction navigateAction;
    private ShowInGraphAction selectionAction;
    private JButton button;

    public AbstractObjectTreeView(AbstractSelectionPanel owner)
    {
        // The owner must already have a host with a walker, because the base constructor is given
        // that walker's context.
        super(owner.getHost().getWalker().getContext());

        this.owner = owner;
    }


    public abstract Snapshot getSnapshot();
    protected abstract Direction getQuery();
    protected abstract ObjectTreeModel createNodeFactory();
    protected abstract ObjectNodeComparator createComparator();
    protected abstract ReferenceMenu createController();

    /**
     * Called by the will-expand listener with contextMenu set to true; throwing
     * ExpandVetoException cancels the expansion.
     */
    protected abstract boolean expandNode(ReferenceNode2 node, boolean contextMenu, TreeExpansionEvent event) throws ExpandVetoException;


    public AbstractSelectionPanel getOwner()
    {
        return owner;
    }

    public ShowToStringAction getNavigateAction()
    {
        return navigateAction;
    }

    protected ProfileTree getTree()
    {
        return tree;
    }

    @Override
    protected boolean hasDetailsPane()
    {
        return false;
    }

    @Override
    public HeapItem getSelectedData()
    {
        // Reads only the lead path, so with several rows selected the result comes from one of
        // them; no selection, or a node that is not a ReferenceNode2, gives null.
        TreePath selection = getTreeComponent().getSelectionPath();
        if (selection != null)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection.getLastPathComponent();
            if (node instanceof ReferenceNode2)
            {
                return ((ReferenceNode2) node).getModel();
            }
        }
        return null;
    }

    @Override
    public void onSnapshotChanged(ProfilingData newSnapshot)
    {
        // The tree is reloaded from getSnapshot() and not from newSnapshot; every node is
        // refreshed, and then the controller's state is reset.
        super.onSnapshotChanged(newSnapshot);
        updateTreeSummary();
        repaintNodes();
        controller.resetState();
    }

    public ReferenceMenu getController()
    {
        return controller;
    }

    public void refresh()
    {
        updateTreeSummary();
        controller.syncSelection();
    }

    protected void updateTreeSummary()
    {
        getTree().setModelFromSnapshot(getSnapshot().getCallTree());
    }

    public void repaintNodes()
    {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // depthFirstEnumeration visits children before their parents; the nodes are changed in
        // place and never added or removed, so the enumeration stays valid.
        Enumeration e = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node instanceof Refreshable)
            {
                ((Refreshable) node).refresh();
            }
            // Fired for every node, refreshable or not, so each row is measured and painted again.
            model.nodeChanged(node);
        }
    }

    @Override
    protected void populateMenu(MenuBuilder b)
    {
        // Six items and two separators go in at PRIORITY_NORMAL + 50 before the base class adds
        // its entries; the graph action is added afterwards at + 40.
        b.add(controller.getSingleObjectAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(controller.getRetainedPathAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(getSearchAction(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        b.add(navigateAction, MenuBuilder.PRIORITY_NORMAL + 50);
        b.addCheckItem(controller.createToggleItem(), MenuBuilder.PRIORITY_NORMAL + 50);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        
        super.populateMenu(b);
        
        b.add(getSelectionAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        b.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    }

    @Override
    protected boolean hasSummaryRow()
    {
        return false;
    }

    @Override
    protected boolean hasToolbar()
    {
        return false;
    }

    @Override
    public void setActive(boolean active)
    {
        super.setActive(active);

        // The tool button is enabled again after every call, whether the view is being activated
        // or deactivated.
        getToolButton().setEnabled(true);
    }


    public ShowInGraphAction getSelectionAction()
    {
        return selectionAction;
    }

    public JButton getButton()
    {
        return button;
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        navigateAction = new ShowToStringAction(this);
        selectionAction = new ShowInGraphAction(this);
    }

    @Override
    protected void createComponents()
    {
        // The controller is created before the base class builds its components, and this order is
        // kept. selectionAction must already exist here, or the button below is built without an
        // action.
        controller = createController();

        super.createComponents();

        tree = new ProfileTree(this, createNodeFactory());
        // Search is bound to this tree instance, so a tree built later would have to be bound
        // again.
        getSearchAction().bindTree(tree);
        scrollPane = new JScrollPane(tree);
        comparator = createComparator();

        button = new JButton(selectionAction);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
            {
                final Object node = event.getPath().getLastPathComponent();
                // Only ReferenceNode2 nodes are handed to expandNode; any other node expands as
                // normal.
                if (node instanceof ReferenceNode2)
                {
                    expandNode((ReferenceNode2) node, true, event);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
            {
            }
        });

        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                onSelectionChanged();
            }
        });

        // The popup check runs on click, press and release because Swing reports the popup trigger
        // on different mouse events on different platforms.
        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                showPopupAt(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                showPopupAt(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showPopupAt(e);
            }
        });
    }

    protected boolean isActionEnabled()
    {
        // Uses the same connection sync flag that onSelectionChanged checks.
        return getSettings().getSession().getConnection().isSyncEnabled();
    }

    public HeapWalkerView getSettings()
    {
        // Despite the getter's name, this returns the heap walker view of the owner's host;
        // session, connection and model are all reached through it.
        return owner.getHost().getWalker();
    }

    private void showPopupAt(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }

        int x = e.getX(), y = e.getY();
        // getClosestRowForLocation returns a row even when the click misses every row, so the row
        // bounds are checked below. For example, if row 3 spans x 20 to 200 and the click is at x
        // 250 level with it, row 3 is returned but the bounds miss, so the selection is cleared.
        int row = tree.getClosestRowForLocation(x, y);
        if ((row == -1) || (e.getSource() instanceof JViewport))
        {
            tree.clearSelection();
        }
        else
        {
            if (tree.getRowBounds(row).contains(x, y))
            {
                // A row that is already selected is left alone, so right-clicking inside a
                // multi-selection keeps the whole selection for the menu.
                if (!tree.isRowSelected(row))
                {
                    tree.setSelectionRow(row);
                }
            }
            else
            {
                tree.clearSelection();
            }
        }

        JPopupMenu m = getContextMenu();
        m.show(tree, x, y);
    }

    public void onSelectionChanged()
    {
        // While sync is disabled the method returns at once, so the controller, the search action
        // and the graph action keep their earlier state.
        final boolean syncEnabled = getSettings().getSession().getConnection().isSyncEnabled();
        if (!syncEnabled)
        {
            return;
        }

        TreePath[] paths = getTree().getSelectionPaths();
        // One ReferenceViewBase is built for each selected ReferenceNode, AbstractObjectNode or
        // ReferenceValueNode; any other kind of node is skipped.
        List<ReferenceViewBase> list = new ArrayList<ReferenceViewBase>();
        boolean hasSharedNodes = false;
        if (paths != null)
        {
            for (TreePath path : paths)
            {
                Object node = path.getLastPathComponent();
                if (node instanceof ReferenceNode)
                {
                    ReferenceNode node2 = (ReferenceNode) node;
                    // Becomes true as soon as any selected ReferenceNode is shared, and stays true
                    // for the rest of the loop.
                    hasSharedNodes = hasSharedNodes || node2.isShared();
                    HeapItemDump heapItem = node2.getHeapItem();
                    // A fake reference of a known type keeps only its reference, with no heap
                    // item; a fake reference of UNKNOWN type keeps its heap item.
                    if (node2.getReference().isFake() && (node2.getReference().getRefType() != ReferenceType.UNKNOWN))
                    {
                        heapItem = null;
                    }
                    list.add(new ReferenceViewBase(heapItem, node2.getReference()));
                }
                else if (node instanceof AbstractObjectNode)
                {
                    AbstractObjectNode node2 = (AbstractObjectNode) node;
                    list.add(new ReferenceViewBase(node2.getHeapItem()));
                }
                else if (node instanceof ReferenceValueNode)
                {
                    ReferenceValueNode node2 = (ReferenceValueNode) node;
                    list.add(new ReferenceViewBase(node2.getObject(), node2.getType()));
                }
            }
        }

        // Enabled whenever at least one path is selected, even if none of those nodes gave a list
        // entry.
        getSearchAction().setEnabled(paths != null);

        // update search dialog
        SearchDialog searchDialog = getSession().getSearchDialog();
        // The search dialog gets the selection only while it exists and is open.
        if (searchDialog != null && searchDialog.isOpen())
        {
            searchDialog.setSelectedNodes(getTree().toSelectedObjects(paths));
        }

        onSelectionUpdated(list, hasSharedNodes, paths);

    }

    /**
     * A subclass that overrides this without calling super stops both the controller update and
     * the graph action's enablement.
     */
    protected void onSelectionUpdated(List<ReferenceViewBase> list, boolean hasSharedNodes, TreePath[] paths)
    {
        controller.setSelection(list);

        // update selection action state
        selectionAction.setEnabled(list.size() > 0);
    }

    @Override
    public void drawNode(DefaultMutableTreeNode node, int x, int y)
    {
        drawNodeOn(node, x, y, tree);
    }
    
    @Override
    public AggregationLevel getAggregationLevel()
    {
        return AggregationLevel.CLASS;
    }

    @Override
    protected ToolbarSpec createFooter()
    {
        return null;
    }

    @Override
    public void onSortChanged()
    {
        // Only the root's direct children are re-sorted; deeper levels keep their order.
        if (comparator != null)
        {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

            sortChildren(model);
            // nodeStructureChanged on the root makes the JTree rebuild its view of the whole tree
            // after the re-sort.
            model.nodeStructureChanged((TreeNode) model.getRoot());
        }
    }

    private void sortChildren(DefaultTreeModel model)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        // Every root child is cast to AbstractObjectNode, so the root must hold only that kind of
        // node.
        ArrayList<AbstractObjectNode> nodes = new ArrayList<AbstractObjectNode>(root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++)
        {
            nodes.add((AbstractObjectNode) root.getChildAt(i));
        }
        // Collections.sort is stable, so nodes that the comparator ranks equal keep their earlier
        // order.
        Collections.sort(nodes, comparator);
        // No model events are fired here; each caller fires them or installs the model afterwards.
        root.removeAllChildren();
        for (AbstractObjectNode node : nodes)
        {
            root.add(node);
        }
    }

    @Override
    public RendererBase createRenderer(RenderData originModel, TreeCellRenderer nodeRenderer)
    {
        return new ObjectNodeRenderer2(originModel, nodeRenderer);
    }

    @Override
    protected JTree getTreeComponent()
    {
        return tree;
    }

    @Override
    public ProfileTreeView getProfileTreeView()
    {
        return null;
    }
    
    @Override
    public DefaultTableColumnModel createColumnModel(ProfileTree tree)
    {
        return buildColumnModel(tree);
    }

    @Override
    protected String getSizeColumnTitle()
    {
        return "Retained size";
    }

    @Override
    protected String getSizeColumnTooltip()
    {
        return "<html>The size of the object and all objects that are exclusively referenced by this object.<br>If this object were garbage collected, you would save this amount of memory.</html>";
    }

    @Override
    protected String getObjectColumnTitle()
    {
        return "Object";
    }

    public void updateModel(DefaultTreeModel model)
    {
        // Sorting happens before the model is installed, so the sort itself needs no structure
        // event.
        if (comparator != null)
        {
            sortChildren(model);
        }
        applyModel(model);
        // update selection actions
        onSelectionChanged();
        afterModelUpdate();
    }

    protected void applyModel(DefaultTreeModel model)
    {
        tree.setModel(model);
    }

    @Override
    protected AbstractPopupMenuBuilder createPopupBuilder()
    {
        return new ObjectContextMenu(this);
    }

    @Override
    protected String getInstancesTitle()
    {
        return "Instances";
    }

    @Override
    protected CellRendererBase createCellRenderer()
    {
        return new ObjectTableCellRenderer(this);
    }

    public JPopupMenu createPopupMenu()
    {
        // A new menu is built and filled by the controller on every call.
        DefaultPopupMenu m = new DefaultPopupMenu();
        controller.populatePopupMenu(m);
        return m;
    }

    public void resetSelectionState()
    {
        // Search and the graph action are turned off directly, whatever the current tree selection
        // is.
        controller.resetSelectionState();

        // update selection actions
        getSearchAction().setEnabled(false);
        selectionAction.setEnabled(false);
    }

    public void setNavigationEnabled(boolean enabled)
    {
        // allowNavigation lets a subclass narrow the flag for the toString action; turning
        // navigation off still resets the selection state whatever that hook returns.
        navigateAction.setEnabled(allowNavigation(enabled));

        if (!enabled)
        {
            resetSelectionState();
        }
    }

    protected boolean allowNavigation(boolean enabled)
    {
        return enabled;
    }

    public void saveState(TreeModelHolder holder)
    {
        JTree tree = getTreeComponent();
        holder.setFocusNode(getFocusedNode());
        // Stores the model instance the tree currently uses, together with the focus node and the
        // selected paths.
        holder.setTreeModel((DefaultTreeModel) tree.getModel());
        holder.setSelectionPaths(tree.getSelectionPaths());
    }

    public void restoreState(TreeModelHolder holder)
    {
        // The saved model is put back only when the holder's display mode is TREE; the scroll and
        // the selection update run in both modes.
        if (holder.getDisplayMode() == DisplayMode.TREE)
        {
            updateModel(holder.getTreeModel());
        }

        holder.scrollToPaths(getTreeComponent(), new Runnable() {
            public void run()
            {
                onSelectionChanged();
            }
        });
    }

    public void afterModelUpdate()
    {
    }

    public List<ObjectNodeFactory> getNodeList()
    {
        // Built from the current tree and the subclass's query direction.
        return ObjectNodeFactory.createNodes(tree, getQuery());
    }

    @Override
    protected void appendExportEntries(List<SelectableItem> properties)
    {
        // The owner's summary entries are added before the base class entries.
        getOwner().addSummaryEntries(properties);
        super.appendExportEntries(properties);
    }

    /**
     * Always returns true, whatever the base class returns; the owner's selection steps are
     * written after the base output.
     */
    @Override
    protected synchronized boolean writeExtras(PrintWriter pw, File exportDir)
    {
        super.writeExtras(pw, exportDir);

        getOwner().writeSelectionSteps(pw, exportDir);

        return true;
    }

    public void fetchToStringValues()
    {
        // Does nothing unless checkLiveProfiling passes.
        if (!getSettings().checkLiveProfiling())
        {
            return;
        }

        final HeapDumpDataToStringRequest request = new HeapDumpDataToStringRequest();
        final Map<Long, ReferenceNode2> nodesById = new HashMap<Long, ReferenceNode2>();
        Enumeration enumeration = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
            if (node instanceof ReferenceNode2)
            {
                ReferenceNode2 referenceNode = (ReferenceNode2) node;
                HeapItemDump nodeInfo = getClassInfo(referenceNode);
                // Only nodes with a heap item and no text yet are asked for, so values fetched
                // earlier are not requested again.
                if ((nodeInfo != null) && (nodeInfo.getText() == null))
                {
                    final long id = nodeInfo.getObjectId();
                    // If two nodes share an object id, the one visited later replaces the earlier
                    // one in the map, but the request still gets an entry for each of them.
                    nodesById.put(id, referenceNode);
                    final boolean isClass = nodeInfo.getType() == TypeTag.CONCRETE_CLASS;
                    // For a concrete class the class id comes from its class descriptor; for any
                    // other item the object's own id is used as the class id.
                    final long classId = isClass ? nodeInfo.getClassDesc().getId() : id;
                    request.addEntry(id, classId, isClass);
                }
            }
        }

        // With nothing to fetch, no timer is started and no request is sent.
        if (nodesById.size() > 0)
        {
            getOwner().startShowTimer();
            getSettings().getSession().getConnection().sendRequest(request, new MessageListener() {
                @Override
                public void handleMessage(Message message)
                {
                    getOwner().resetWait();
                    final HeapDumpDataToStringResponse response = (HeapDumpDataToStringResponse) message.getResponse();
                    // Tree changes are posted to the Swing event thread, because the tree model is
                    // changed only there.
                    EventQueue.invokeLater(new Runnable() {
                        public void run()
                        {
                            applyToStringValues(nodesById, response.getValues());
                        }
                    });

                }
            });
        }
    }

    /**
     * Used both when the request is built and when the results are applied, so an override changes
     * both in the same way.
     */
    protected HeapItemDump getClassInfo(ReferenceNode2 referenceNode)
    {
        return referenceNode.getHeapObject();
    }

    private void applyToStringValues(Map<Long, ReferenceNode2> nodesById, Map<Long, String> values)
    {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        for (Map.Entry<Long, String> entry : values.entrySet())
        {
            // Each key in values must be an id that was sent, because its node is looked up from
            // nodesById.
            ReferenceNode2 node = nodesById.get(entry.getKey());
            getSettings().getCurrentModel().setText(getClassInfo(node), entry.getValue());
            model.nodeChanged(node);
        }

        if (!toStringHintShown)
        {
            // Shown only the first time, with a help topic attached; toStringHintShown is set only
            // after the dialog call returns.
            GuiHelper.showMessageWithSettings(this,
                    "<html>Calculating toString values can be an expensive or invasive operation and is <b>never done automatically</b>.<br><br>When you open or add further references, you have to invoke this action again in order to see the <br>toString values of the newly displayed objects.",
                    JOptionPane.INFORMATION_MESSAGE, HelpTopic.TO_STRING_MESSAGE);
            toStringHintShown = true;
        }
    }

    public void bookmarkSelection()
    {
        List<HeapItemDump> objects = new ArrayList<HeapItemDump>();
        // The loop below reads this array directly, so there must be at least one selected path.
        TreePath[] paths = getTree().getSelectionPaths();
        for (TreePath path : paths) {
            Object node = path.getLastPathComponent();
            if (node instanceof ReferenceNode2)
            {
                objects.add(((ReferenceNode2) node).getHeapObject());
            }
        }
        getOwner().getHost().getBookmarks().getManager().addObjects(objects);
        // The bookmark action is started with a made-up event that has id 0 and no command, after
        // the selected objects have been added to the manager.
        getOwner().getHost().getBookmarkAction().actionPerformed(new ActionEvent(this, 0, null));
    }

    public void clearTree()
    {
        tree.reset();
    }
}
