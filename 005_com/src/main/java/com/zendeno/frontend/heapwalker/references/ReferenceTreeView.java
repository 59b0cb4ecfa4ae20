/*
 * Base for the merged reference trees. It fixes the direction to incoming, uses an
 * AggregateTreeView as its context menu, and adds an action for unreferenced objects to the
 * referenced menu. Nodes are counted by holder count, and both tree model factories go through
 * createObjectTreeModel.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeModel;

public abstract class ReferenceTreeView
    extends ReferenceTreeView2
{
    /**
     * Created in initActions and wrapped by unreferencedMenuItem in initComponents, so initActions
     * must run first.
     */
    private ReferenceTypeAction unreferencedAction;
    private JMenuItem unreferencedMenuItem;

    protected ReferenceTreeView(ReferencesTab parent, HeapWalkerSection section)
    {
        super(parent, section);
    }

    /**
     * Returns the unreferenced objects action, which is null before initActions has run.
     */
    public ReferenceTypeAction repaintNodes()
    {
        return unreferencedAction;
    }

    @Override
    protected ReferenceDirection updateSelectionInfo()
    {
        return ReferenceDirection.INCOMING;
    }

    @Override
    protected NodeContextMenu createContextMenu()
    {
        return new AggregateTreeView(this);
    }

    @Override
    protected void initActions()
    {
        super.initActions();
        unreferencedAction = new ReferenceTypeAction(ReferenceFilter.UNREFERENCED);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        unreferencedMenuItem = createMenuItem(unreferencedAction,
                                              HeapWalkerMessages.getString("unreferenced.objects.menu"));
    }

    protected ObjectSizeTreeModel createObjectTreeModel()
    {
        return new ObjectSizeTreeModel(this);
    }

    @Override
    public long sizeOf(ReferenceNode node)
    {
        // The root node gets size 0; every other node gets the view limit from getLimit().
        if (node instanceof ReferenceRootNode) {
            return 0;
        }
        else {
            return getLimit();
        }
    }

    @Override
    public long countOf(ReferenceNode node)
    {
        // Counts are holder counts from the node's reference info.
        return node.getReferenceInfo().getHolderCount();
    }

    @Override
    public void appendDetails(long count, StringBuilder builder)
    {
        // The leading space separates the holders text from what the builder already holds.
        builder.append(' ');
        builder.append(HeapWalkerMessages.getString("objects.reference.holders.label", count));
    }

    @Override
    protected void addReferencedMenu(JPopupMenu menu)
    {
        super.addReferencedMenu(menu);
        menu.add(unreferencedMenuItem);
    }

    @Override
    protected void updateMenuState(boolean enabled)
    {
        super.updateMenuState(enabled);
        // Keeps the unreferenced action enabled or disabled together with the other menu actions.
        unreferencedAction.setEnabled(enabled);
    }

    @Override
    protected ReferenceTreeModel createTreeModel2()
    {
        // With the base createObjectTreeModel, each call builds a new model, so the two factories
        // do not share an instance.
        return createObjectTreeModel();
    }

    @Override
    protected TreeModel createTreeModel()
    {
        return createObjectTreeModel();
    }
}
