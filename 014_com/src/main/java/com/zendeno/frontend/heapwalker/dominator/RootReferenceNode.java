/*
 * Root of a reference tree, holding no group: the referenced count is 0, the kind is null, and
 * export attributes come from the view's fillParams.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.calltree.ReferenceType;

import java.util.Map;

public class RootReferenceNode extends ReferenceNode
{
    public RootReferenceNode(ReferenceTreeModel treeModel)
    {
        super(null, treeModel);
    }

    @Override
    public long getReferencedCount()
    {
        // Returns 0, which is why outgoing percentage code uses the view's total object count for
        // the root's children.
        return 0;
    }

    @Override
    public ReferenceType getKind()
    {
        // Null, so isClassRecursive, isAggregatedClass and isAggregated all return false for the
        // root.
        return null;
    }

    @Override
    public void writeAttributes(Map<String, String> map)
    {
        getTreeModel().getModel().fillParams(map);
    }
}
