/*
 * Filter action that shows the reference filter panel and returns the request that panel produces.
 * It passes a value type derived from the ReferenceQuery set through setView, plus the current
 * object limit and filter context.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.frontend.filters2.ReferenceFilterPanel;
import com.zendeno.frontend.filters2.ValueType;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferencesView;

public class ObjectTypeFilterAction extends AbstractFilterAction
{
    public ObjectTypeFilterAction(OutgoingReferencesView owner)
    {
        super(owner);
    }
    
    @Override
    protected EvaluationRequest computeResult(FilterContext filterContext)
    {
        HeapWalkerView heapWalkerView = getSession();
        return ReferenceFilterPanel.showFilter(getValueType(), getLimit(heapWalkerView), filterContext, heapWalkerView);
    }
    
    private ValueType getValueType()
    {
        // With no getWeakRoot descriptor the type is OBJECT. Otherwise ValueType.fromCode reads it
        // from the descriptor's signature, and a signature with no matching type throws a
        // RuntimeException carrying that signature. setView must have been called first.
        ValueType filterValueType;
        ReferenceQuery referenceView = getView();
        HeapFieldDescriptor child = referenceView.getWeakRoot();
        if (child == null)
        {
            filterValueType = ValueType.OBJECT;
        }
        else
        {
            String signature = child.getSignature();
            filterValueType = ValueType.fromCode(signature);
            if (filterValueType == null)
            {
                throw new RuntimeException(signature);
            }
        }
        return filterValueType;
    }
}
