/*
 * Specializes OutgoingReferencesPanel for the incoming direction. It queries INCOMING, builds
 * IncomingNode children, uses an incoming controller and popup builder, and adds an expand action
 * and a show-all action to the menu and toolbar. The action, the button and the toolbar panel are
 * created in separate hooks. The code relies on initActions running before addListeners, and
 * addToolbarItems running before setContentVisible.
 */
package com.zendeno.frontend.references.nodes;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.frontend.heap.views.ButtonBarPanel;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.references.ReferenceViewBase;
import com.zendeno.frontend.heapwalker.references.tree.actions.ClearReferencesAction;
import com.zendeno.frontend.heapwalker.references.tree.actions.ShowIncomingReferencesAction;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class IncomingReferencesView extends OutgoingReferencesPanel {

    private static final String TYPE_INCOMING = "incoming";
    private static final String TREE_ID = "zendeno.views.heapwalker.references.treeIncoming";
    /**
     * Built in initActions; every method below that uses it assumes that already happened.
     */
    private ClearReferencesAction filterAction;
    private ShowIncomingReferencesAction showAllAction;
    /**
     * Built in addListeners from filterAction, then wrapped in a ButtonBarPanel by
     * addToolbarItems.
     */
    private JButton filterButton;

    public IncomingReferencesView(ReferencesView owner) {
        super(owner);
    }

    @Override
    public String getTreeId() {
        return TREE_ID;
    }

    public ClearReferencesAction getFilterAction() {
        return filterAction;
    }

    public ShowIncomingReferencesAction getShowAllAction() {
        return showAllAction;
    }

    @Override
    protected Direction getQuery() {
        return Direction.INCOMING;
    }

    @Override
    protected IncomingReferenceList createController() {
        return new IncomingReferenceList(this);
    }

    @Override
    protected ReferenceNode createChildNode(ContextualPath path, HeapItemDump value) {
        // The child node is built from the path's context, with the view's owner as its model.
        return new IncomingNode(path.getContext(), path, getOwner());
    }

    @Override
    protected void onSelectionUpdated(List<ReferenceViewBase> selectedNodes, boolean inCompatibleSelection, TreePath[] treePaths) {
        super.onSelectionUpdated(selectedNodes, inCompatibleSelection, treePaths);
        // Show-all follows the compatibility flag computed by the superclass.
        showAllAction.setEnabled(inCompatibleSelection);
        boolean enabled;
        if (selectedNodes.size() == 1) {
            ReferenceViewBase node = selectedNodes.get(0);
            // Expanding is enabled only for exactly one selected node that either has a target
            // node or has no source node. Two selected nodes always disable it.
            enabled = node.getTargetNode() != null || node.getSourceNode() == null;
        } else {
            enabled = false;
        }
        filterAction.setEnabled(enabled);
    }

    @Override
    protected void initActions() {
        super.initActions();
        filterAction = new ClearReferencesAction(this);
        showAllAction = new ShowIncomingReferencesAction(this);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // filterAction must already exist, so initActions has to run before this hook.
        filterButton = new JButton(filterAction);
    }


    @Override
    public void resetSelectionState() {
        super.resetSelectionState();
        // Only the expand action is disabled; show-all keeps its state until the next selection
        // update.
        filterAction.setEnabled(false);
    }

    @Override
    protected void registerActions(MenuBuilder menuBuilder) {
        super.registerActions(menuBuilder);
        menuBuilder.addAction(filterAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(showAllAction, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    public void addToolbarItems(Box topPanel) {
        super.addToolbarItems(topPanel);
        topPanel.add(new ButtonBarPanel(filterButton));
    }

    @Override
    public void setContentVisible(boolean visible) {
        super.setContentVisible(visible);
        // The parent is the ButtonBarPanel added in addToolbarItems; before that it is null and
        // this throws.
        filterButton.getParent().setVisible(visible);
    }

    @Override
    public String getName() {
        return TYPE_INCOMING;
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new ReferenceCellRenderer(getSettings(), getController());
    }

    @Override
    protected AbstractPopupMenuBuilder createTableModel() {
        return new IncomingActionsVisitor(this);
    }

    @Override
    protected HeapItemDump getClassInfo(ReferenceNode2 node) {
        // Reference nodes report their reference's context as class info; other nodes use the
        // superclass lookup.
        if (node instanceof ReferenceNode) {
            ReferenceNode referenceNode = (ReferenceNode) node;
            return referenceNode.getReference().getContext();
        } else {
            return super.getClassInfo(node);
        }
    }
}
