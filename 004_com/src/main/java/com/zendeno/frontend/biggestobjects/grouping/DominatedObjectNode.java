/*
 * Represents a child in the dominator tree of the biggest-objects view, built on outgoing
 * reference nodes with transitive references turned off. Grouped items, and objects directly under
 * a grouped parent, get fixed type names and no properties.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.frontend.views.heapwalker.base.ViewContext;
import com.zendeno.frontend.heapwalker.outgoing.OutgoingReferenceNode;

import java.util.Map;

public class DominatedObjectNode extends OutgoingReferenceNode
{
    public DominatedObjectNode( HeapItem item, ReferencePath path, ViewContext context )
    {
        super( item, path, context );
    }

    @Override
    protected boolean allowsTransitive()
    {
        return false;
    }

    @Override
    public String getTypeName()
    {
        HeapItem item = getItem();
        // A HeapDataSource item takes the grouped type name even when its parent is a group too;
        // typeNameOf would throw ClassCastException for any other item.
        if ( item instanceof HeapDataSource )
            return DominatorNode.typeNameOf( item );
        else if ( isUnderObject() )
            return "object";
        else
            return super.getTypeName();
    }

    @Override
    protected void addProperties( Map<String, String> properties )
    {
        if ( !(getItem() instanceof HeapDataSource) && !isUnderObject() )
            super.addProperties( properties );
    }

    /**
     * True only when the parent is a DominatorNode whose item is a HeapDataSource, that is, a
     * group node.
     */
    private boolean isUnderObject()
    {
        return getParent() instanceof DominatorNode
                && ((DominatorNode) getParent()).getItem() instanceof HeapDataSource;
    }
}
