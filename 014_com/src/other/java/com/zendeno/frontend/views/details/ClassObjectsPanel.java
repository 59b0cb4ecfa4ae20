/*
 * Aggregated class panel that also records whether the items' java.lang.Class objects are meant.
 * It exposes this flag to subclass titles and exports it as the classObjects attribute, "true" or
 * "false".
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public abstract class ClassObjectsPanel extends AggregatedPanel
{
    private boolean classObjects;

    public ClassObjectsPanel(ClassRef[] items, boolean classObjects, HeapWalkerView walkerView)
    {
        super(items, walkerView);
        this.classObjects = classObjects;
    }

    public boolean isClassObjects()
    {
        return classObjects;
    }

    @Override
    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        element.setAttribute("classObjects", Boolean.toString(classObjects));
    }
}
