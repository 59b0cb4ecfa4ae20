/*
 * A graph node for one heap object. Its class data comes from the node's object reference, and it
 * keeps the object set panel it was created with. It is never expandable and always shows the
 * label "object".
 */
package com.zendeno.frontend.graph.view;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.heapwalker2.ObjectNode;

public class ObjectGraphNode extends ObjectNode
{
    private ObjectSetPanel graphModel;

    public ObjectGraphNode( BaseTreeModel nodeData, ObjectSetPanel graphModel )
    {
        super( nodeData );
        this.graphModel = graphModel;
    }

    @Override
    public ClassData getClassData()
    {
        // Assumes the node has a reference; a null reference would throw NullPointerException
        // here.
        ObjectReference reference = getReference();
        return reference.getClassData();
    }

    @Override
    protected ObjectSetPanel getObjectSetPanel()
    {
        return graphModel;
    }

    @Override
    protected boolean isExpandable()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return "object";
    }
}
