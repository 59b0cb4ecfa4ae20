/*
 * Tree node that wraps one merged reference group for the reference views. Type checks, counts and
 * export attributes are read from the group. The filter name comes from the owning model's view
 * direction. Nodes keep a back link to their tree model so that they can reach the view and its
 * session data when they are exported.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.heap.merged.references.ReferenceGroup;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.calltree.Selectable;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class ReferenceNode extends DefaultMutableTreeNode implements FilterNode, Selectable
{
    /**
     * Selection flag kept on the node itself, so it remains with the node object until the node is
     * replaced.
     */
    private boolean selected;
    private ReferenceTreeModel treeModel;
    /**
     * Null only for the root node, which overrides the methods that would otherwise dereference
     * it.
     */
    private ReferenceGroup object;

    public ReferenceNode(ReferenceGroup object, ReferenceTreeModel treeModel)
    {
        this.object = object;
        this.treeModel = treeModel;
    }

    protected ReferenceTreeModel getTreeModel()
    {
        return treeModel;
    }

    public ReferenceGroup getObject()
    {
        return object;
    }

    public long getReferencedCount()
    {
        return object.getReferencedCount();
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isClassRecursive()
    {
        return getKind() == ReferenceType.AGGREGATED_CLASS_RECURSIVE;
    }

    public boolean isAggregatedClass()
    {
        return getKind() == ReferenceType.AGGREGATED_CLASS;
    }

    /**
     * True for aggregated instances and class-recursive nodes, but false for aggregated classes;
     * class rows therefore get no count prefix in tooltips.
     */
    public boolean isAggregated()
    {
        return getKind() == ReferenceType.AGGREGATED_INSTANCE || isClassRecursive();
    }

    @Override
    public void writeAttributes(Map<String, String> map)
    {
        // Gets from the model to the view, its session frame and the main panel, because the group
        // needs those lookups to describe itself.
        SessionFrame sessionFrame = (SessionFrame) getTreeModel().getModel().getSessionFrame();
        SessionView sessionView = sessionFrame.getMainPanel();
        getObject().addXMLAttributes(map, sessionView.getClasses(), sessionView.getObjects(), sessionView.getSettingsCache());
        map.put("referencedCount", String.valueOf(object.getReferencedCount()));
        map.put("holderCount", String.valueOf(object.getHolderCount()));
    }

    @Override
    public String getFilterName()
    {
        // Uses the view's reference direction, so every node in a tree shares the same filter
        // name.
        return treeModel.getModel().getDirection().getLabel();
    }

    @Override
    public boolean isFilterable()
    {
        return true;
    }

    public ReferenceType getKind()
    {
        // The kind is the group's type; it drives the placeholder rule in the tree model and the
        // label style in the renderers.
        return getObject().getType();
    }
}
