/*
 * Tree node that wraps one reference entry. The type predicates read the entry's reference type,
 * and the renderers use them to choose how to draw the node and what label to give it.
 * addAttributes exports the entry together with its referenced and holder counts, and it uses the
 * view's session panel to resolve names.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.ui.tree.calltree.NodeAttributes;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that represents a reference entry.
 */
public class ReferenceNode extends DefaultMutableTreeNode implements AttributeProvider, NodeAttributes {

    /**
     * The expansion flag for NodeAttributes is stored only on the node; setting it does not touch
     * any JTree.
     */
    private boolean expanded;
    private ReferenceTreeModel model;
    private FailureItem entry;

    public ReferenceNode(FailureItem entry, ReferenceTreeModel model) {
        this.entry = entry;
        this.model = model;
    }

    protected ReferenceTreeModel getModel() {
        return model;
    }

    public FailureItem getEntry() {
        return entry;
    }

    public long getReferencedCount() {
        return entry.getReferencedCount();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isAggregatedClassRecursive() {
        return getType() == ReferenceType.AGGREGATED_CLASS_RECURSIVE;
    }

    public boolean isAggregatedClass() {
        return getType() == ReferenceType.AGGREGATED_CLASS;
    }

    /**
     * Class-recursive groups count as aggregated, so they get the aggregate-count prefix; a plain
     * aggregated-class node does not.
     */
    public boolean isAggregated() {
        return getType() == ReferenceType.AGGREGATED_INSTANCE || isAggregatedClassRecursive();
    }

    /**
     * The entry's attributes are added first. The two counts then go under fixed keys, and Map.put
     * overwrites any same-named keys the entry added.
     */
    @Override
    public void addAttributes(Map<String, String> map) {
        SessionPanel session = ((FrontendContext)getModel().getView().getOwner()).getSessionPanel();
        getEntry().addXMLAttributes(map, session, session, session);
        map.put("referencedCount", String.valueOf(entry.getReferencedCount()));
        map.put("holderCount", String.valueOf(entry.getHolderCount()));
    }

    @Override
    public String getElementName() {
        return model.getView().updateSelectionInfo().getKey();
    }

    @Override
    public boolean hasLeafAttribute() {
        return true;
    }

    /**
     * This reads the entry, so a node without an entry must override it, as ReferenceRootNode
     * does.
     */
    public ReferenceType getType() {
        return getEntry().getType();
    }
}
