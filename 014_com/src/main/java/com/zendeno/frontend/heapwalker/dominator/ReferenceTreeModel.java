/*
 * Swing tree model for the merged reference views. It creates a root node that has no group.
 * Children are added on demand by populateChildren, which orders them by the subclass's sort key.
 * Each expandable child gets a placeholder until its own references are filled in, and listeners
 * are then told the structure changed.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.heap.merged.references.ReferenceGroup;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.views.heap.walker.references.CalculatingNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

public abstract class ReferenceTreeModel extends CallTreeModel
{
    public ReferenceTreeModel(ReferencesView model)
    {
        super(model);
        // The root exists as soon as the model is built, so getRoot never returns null.
        setRoot(new RootReferenceNode(this));
    }

    /**
     * The value children are ordered by, largest first.
     */
    public abstract ToLongFunction<ReferenceGroup> sortKey();

    public ReferencesView getModel()
    {
        return (ReferencesView) super.getSource();
    }

    /**
     * Fires nodeChanged on the root so that its row is measured and painted again.
     */
    public void refreshRoot()
    {
        nodeChanged(getRootNode());
    }

    public RootReferenceNode getRootNode()
    {
        return (RootReferenceNode) super.getRoot();
    }

    public void populateChildren(Collection<? extends ReferenceGroup> objects, ReferenceNode referenceNode)
    {
        if (referenceNode.getChildCount() > 0)
            referenceNode.removeAllChildren();
        List<? extends ReferenceGroup> list = objects.stream().sorted(Comparator.comparingLong(sortKey()).reversed()).collect(Collectors.toList());
        for (ReferenceGroup obj : list)
        {
            ReferenceNode referenceNode1 = new ReferenceNode(obj, this);
            referenceNode.add(referenceNode1);
            ReferenceType kind = referenceNode1.getKind();
            // expandable nodes get a placeholder child until their references are calculated
            if (!(kind.isRootType() || kind == ReferenceType.OBJECTS_IN_SET))
                referenceNode1.add(new CalculatingNode());
        }
        // Sent once after all children are added, so the tree is rebuilt below this node in a
        // single event.
        nodeStructureChanged(referenceNode);
    }

    @Override
    public CallTreeViewBase getSource()
    {
        // Same object as getModel, returned with the type the call-tree base class expects.
        return getModel();
    }

    @Override
    public Object getRoot()
    {
        return getRootNode();
    }
}
