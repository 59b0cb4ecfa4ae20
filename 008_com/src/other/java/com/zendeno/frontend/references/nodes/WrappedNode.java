/*
 * Wraps a heap object as an object-tree node bound to a ReferenceTreeView, whose tree supplies the
 * selection panel, looked up again on each call.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.objecttree.view.AbstractObjectNode;

public class WrappedNode extends AbstractObjectNode<ReferenceTreeView>
{
    private ReferenceTreeView element; 
    
    public WrappedNode(HeapItemDump heapObject, ReferenceTreeView view)
    {
        super(heapObject);
        element = view;
    }
    
    public ReferenceTreeView getModel2()
    {
        return element;
    }

    @Override
    protected AbstractSelectionPanel getPanel()
    {
        return element.getTree().getSelectionPanel();
    }
}
