/*
 * Aggregated class panel for objects retained by classes. Its titles depend only on whether there
 * are several classes, and it exports a retainedItems element with one classes child per class.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class RetainedClassesPanel extends AggregatedPanel
{
    public RetainedClassesPanel(ClassRef[] classes, HeapWalkerView walkerView)
    {
        super(classes, walkerView);
    }

    @Override
    protected String getMultipleTitle()
    {
        return "Retained objects by multiple classes";
    }

    @Override
    protected String getSingleTitle()
    {
        return "Retained objects by classes";
    }

    @Override
    protected String getElementName()
    {
        return "retainedItems";
    }

    @Override
    protected String getElementName2()
    {
        return "classes";
    }
}
