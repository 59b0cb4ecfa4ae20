/*
 * The incoming-direction reference view. It creates IncomingReferenceNodes for entries, an
 * IncomingTreeRenderer for cells, an IncomingToolbarLayout as context menu and an IncomingTreeView
 * as both children provider and references view. It adds a show-path action and a show-all action
 * to the toolbar and menu. initColumnActions creates both actions; initTableState, selection
 * updates, clearing and toolbar building all dereference them afterwards.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.RootTarget;
import com.zendeno.frontend.tree.actions.PerformAction;
import com.zendeno.frontend.tree.actions.ShowIncomingAction;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class IncomingReferencesView extends AbstractReferenceView
{
    private static final String VIEW_NAME = "incoming";

    private PerformAction showPathAction;
    private ShowIncomingAction showAllAction;
    private JButton pathButton;

    public IncomingReferencesView(ReferencesTab tab)
    {
        super(tab);
    }

    public PerformAction getShowPathAction()
    {
        return showPathAction;
    }

    public ShowIncomingAction getShowAllAction()
    {
        return showAllAction;
    }

    @Override
    protected ReferenceDirection getReferenceDirection()
    {
        return ReferenceDirection.INCOMING;
    }

    /**
     * Each call builds a new IncomingTreeView, so the children provider and the references view
     * are separate instances.
     */
    protected IncomingTreeView createIncomingTreeView()
    {
        return new IncomingTreeView(this);
    }

    @Override
    protected ReferenceNode createNodeFor(HeapEntry entry, HeapItem target)
    {
        // The target argument is ignored; the node is built for the entry's own target.
        return new IncomingReferenceNode(entry.getTarget(), entry, getView());
    }

    @Override
    protected String getTitle()
    {
        return HeapWalkerMessages.getString("heap.walker.incoming.references.view.title");
    }

    /**
     * Show-all follows whether the selection is an object. Show-path needs exactly one target that
     * either has a reference or has no special reference. For example, selecting two targets
     * disables it.
     */
    @Override
    protected void updateSelectionState(List<RootTarget> targetList, boolean isObject, TreePath[] expandedPaths)
    {
        super.updateSelectionState(targetList, isObject, expandedPaths);

        showAllAction.setEnabled(isObject);

        boolean enablePathAction = false;
        if(targetList.size() == 1)
        {
            RootTarget target = targetList.get(0);
            enablePathAction = target.getReference() != null || target.getSpecialRef() == null;
        }
        showPathAction.setEnabled(enablePathAction);
    }

    @Override
    protected void initColumnActions()
    {
        super.initColumnActions();
        showPathAction = new PerformAction(this);
        showAllAction = new ShowIncomingAction(this);
    }

    /**
     * Takes the button from showPathAction, so initColumnActions must have run first.
     */
    @Override
    protected void initTableState()
    {
        super.initTableState();
        pathButton = showPathAction.getButton();
    }

    @Override
    public void clearSelectionState()
    {
        super.clearSelectionState();
        showPathAction.setEnabled(false);
    }

    @Override
    protected void buildToolbar(MenuBuilder menuBuilder)
    {
        super.buildToolbar(menuBuilder);
        menuBuilder.addAction(showPathAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(showAllAction, MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    public void addToolBarItems(Box box)
    {
        super.addToolBarItems(box);
        // The path button goes after the superclass items; it is null until initTableState has
        // run.
        box.add(pathButton);
    }

    @Override
    public String getViewKey()
    {
        return VIEW_NAME;
    }

    @Override
    public TreeCellRenderer createTreeCellRenderer()
    {
        return new IncomingTreeRenderer(getDescriptionContext(), getController());
    }

    @Override
    protected NodeContextMenu createContextMenu()
    {
        return new IncomingToolbarLayout(this);
    }

    /**
     * For reference nodes the value is the referenced entry's target, not the node's own object.
     */
    @Override
    protected HeapItem getValueOf(TreeNodeBase node)
    {
        if(node instanceof ReferenceNode)
            return ((ReferenceNode)node).getReferenceInfo().getTarget();

        return super.getValueOf(node);
    }

    @Override
    protected ChildrenProvider createChildrenProvider()
    {
        return createIncomingTreeView();
    }

    @Override
    protected AbstractReferencesView createReferencesView()
    {
        return createIncomingTreeView();
    }
}
