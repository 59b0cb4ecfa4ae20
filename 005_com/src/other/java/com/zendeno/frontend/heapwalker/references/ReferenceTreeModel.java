/*
 * Base tree model for reference views. It owns a ReferenceRootNode that is created at
 * construction, and it builds each child level from a collection of entries. populateChildren
 * replaces a node's children with new nodes sorted largest-first by the subclass's key. It gives
 * each expandable child a placeholder and then fires one structure change.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.SummaryTreeModel;
import com.zendeno.frontend.references.view.ExpectingDataNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

public abstract class ReferenceTreeModel extends SummaryTreeModel {

    public ReferenceTreeModel(ReferenceTreeView2 view) {
        super(view);
        // The root is set here so that the cast in getRootNode holds; getRoot is overridden to
        // return this node.
        setRoot(new ReferenceRootNode(this));
    }

    public abstract ToLongFunction<FailureItem> getSortKey();

    public ReferenceTreeView2 getView() {
        return (ReferenceTreeView2)super.getSource();
    }

    public void refreshRoot() {
        nodeChanged(getRootNode());
    }

    public ReferenceRootNode getRootNode() {
        return (ReferenceRootNode)super.getRoot();
    }

    public void populateChildren(Collection<? extends FailureItem> entries, ReferenceNode parent) {
        // Calling this again for the same parent drops the earlier children, so reloaded data does
        // not add duplicate nodes.
        if (parent.getChildCount() > 0) {
            parent.removeAllChildren();
        }
        // sorted descending by the sort key of this model
        List<? extends FailureItem> sorted = entries.stream().sorted(Comparator.comparingLong(getSortKey()).reversed()).collect(Collectors.toList());
        for (FailureItem failureItem : sorted) {
            ReferenceNode childNode = new ReferenceNode(failureItem, this);
            parent.add(childNode);
            ReferenceType type = childNode.getType();
            if (type.isGcRoot() || type == ReferenceType.OBJECTS_IN_SET) {
                // no placeholder child for GC roots and objects in the set
                continue;
            }
            // The placeholder keeps the child expandable, and ReferenceCellRenderer draws it as
            // "Calculating ...".
            childNode.add(new ExpectingDataNode());
        }
        // A single structure event covers the whole parent after all inserts, instead of one event
        // per child.
        nodeStructureChanged(parent);
    }

    @Override
    public AbstractCallTreeView getSource() {
        return getView();
    }

    @Override
    public Object getRoot() {
        return getRootNode();
    }
}
