/*
 * Tree node for one incoming reference to a heap object, labelled either from the referring object
 * or from the reference's own description. Only references without a target get an expandable
 * placeholder child.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.SortableLabel;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

public class IncomingNode extends ReferenceNode 
{
    public IncomingNode(HeapItemDump heapObject, ContextualPath reference, 
                        AbstractSelectionPanel model)
    {
        super(heapObject, reference, model);
        // The placeholder is added only after the super constructor has returned, because
        // canHaveOverflow reads getReference(); together with shouldAddOverflowOnInit returning
        // false, this keeps the attempt out of construction.
        addOverflowNode(heapObject);
    }
    
    @Override
    protected SortableLabel createKey()
    {
        ContextualPath reference = getReference();
        HeapItemDump heapObject = getHeapObject(); 
        MainWindow window = getModel().getHost().getSession().getMainWindow();
        SessionViewPanel session = window.getSessionViewPanel();
        // A reference without a target is named by looking it up on the non-null heap object,
        // using the current percentage setting; any other case falls back to describing the
        // reference with the session's class and thread maps.
        if (!reference.hasTarget() && (heapObject != null)) 
        {
            return heapObject.findReference(reference, window.getHeapTableView().getViewSettings().isShowPercentages());
        }
        return reference.describe(session.getClassesById(), session.getThreadsById());
    }
    
    @Override
    protected boolean shouldAddOverflowOnInit()
    {
        return false;
    }

    @Override
    protected boolean canHaveOverflow(HeapItemDump heapObject) 
    {
        return !getReference().hasTarget();
    }
    
    @Override
    public CallNodeData createChildQuery()
    {
        ContextualPath reference = getReference();
        return reference.getContext().getClassDescFor(reference);
    }

    public String getTagName()
    {
        return "incoming";
    }
}
