/*
 * Supplies the name, instance count and size columns of a class summary table from ClassHeapStats
 * rows. Class names are resolved through the session heap's name provider. The totals flag is
 * fixed at construction, and isFlagged returns false for every row.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.views.heapwalker.panels.ClassSummaryBase;
import com.zendeno.frontend.heap.views.ClassesView;

/**
 * Class summary rows backed by ClassHeapStats values; every accessor casts its argument, so rows of
 * any other type throw ClassCastException.
 */
public class ClassSummaryModel extends ClassSummaryBase
{
    private ClassesView.Context context;
    private boolean showTotals;

    /**
     * showTotals is only what isShowTotals reports, and it cannot change after construction.
     */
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

    @Override
    protected boolean isFlagged(Object obj)
    {
        return false;
    }

    @Override
    protected String getText(Object obj)
    {
        ClassHeapStats heapObject = (ClassHeapStats) obj;
        // The name is looked up through the session's heap and its name provider on every call;
        // nothing is cached here.
        return heapObject.getName(context.getSession().getHeap().getNameProvider());
    }

    @Override
    protected String getColumnName()
    {
        return "Name";
    }

    @Override
    protected long getInstanceCount(Object obj)
    {
        ClassHeapStats heapObject = (ClassHeapStats) obj;
        return heapObject.getInstanceCount();
    }

    @Override
    protected long getSize(Object obj)
    {
        ClassHeapStats heapObject = (ClassHeapStats) obj;
        return heapObject.getSize();
    }
}
