/*
 * An item list of class heap statistics that supplies its names and element names; whether it
 * reads as classes or as java.lang.Class objects depends on the inherited isClassObjects.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

public class ClassDescription extends ItemListNode
{
    public ClassDescription(ClassHeapStats[] classRefs, boolean recorded, HeapWalkerView view)
    {
        super(classRefs, recorded, view);
    }

    protected String getPluralName()
    {
        return isClassObjects() ? "java.lang.Class objects" : "classes";
    }

    protected String getSingularName()
    {
        // The singular name is capitalized here, while the plural name stays in lowercase.
        return isClassObjects() ? "java.lang.Class object" : "Class";
    }

    @Override
    public String getElementName()
    {
        return "classes";
    }

    @Override
    protected String getItemName()
    {
        return "class";
    }
}
