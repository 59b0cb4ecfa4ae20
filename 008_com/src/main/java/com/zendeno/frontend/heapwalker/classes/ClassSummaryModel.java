package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.core.model.HeapObjectRef;
import com.zendeno.frontend.views.heapwalker.panels.ClassSummaryBase;
import com.zendeno.frontend.heap.views.ClassesView;

/**
 * Class summary rows backed by HeapObjectRef values; every accessor casts its argument, so rows of
 * any other type throw ClassCastException.
 */
public class ClassSummaryModel extends ClassSummaryBase
{
    private ClassesView.Context context;
    private boolean showTotals;

    public ClassSummaryModel(ClassesView.Context context, boolean showTotals)
    {
        super(context);
        this.context = context;
        this.showTotals = showTotals;
    }

    @Override
    public boolean isShowTotals()
    {
        return showTotals;
    }

    /**
     * No row is ever flagged here.
     */
    @Override
    protected boolean isFlagged(Object obj)
    {
        return false;
    }

    @Override
    protected String getText(Object obj)
    {
        // The class name is resolved through the heap's name provider, so a session and a loaded
        // heap must be present.
        HeapObjectRef heapObject = (HeapObjectRef) obj;
        return heapObject.getClassName(context.getSession().getHeap().getNameProvider());
    }

    @Override
    protected String getColumnName()
    {
        return "Name";
    }

    @Override
    protected long getInstanceCount(Object obj)
    {
        HeapObjectRef heapObject = (HeapObjectRef) obj;
        return heapObject.getInstanceCount();
    }

    @Override
    protected long getSize(Object obj)
    {
        HeapObjectRef heapObject = (HeapObjectRef) obj;
        return heapObject.getSize();
    }
}
