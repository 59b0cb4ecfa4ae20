/*
 * Panel for selected packages that picks its title by count and by the class objects flag; for
 * example, one package with the flag set gives "java.lang.Class objects of package". It exports a
 * packages element with one package child per item.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class PackagesPanel extends ClassObjectsPanel
{
    public PackagesPanel(ClassRef[] packages, boolean classObjects, HeapWalkerView walkerView)
    {
        super(packages, classObjects, walkerView);
    }

    @Override
    protected String getMultipleTitle()
    {
        return "Multiple " + (isClassObjects() ? "java.lang.Class objects of packages" : "packages");
    }

    @Override
    protected String getSingleTitle()
    {
        return isClassObjects() ? "java.lang.Class objects of package" : "Package";
    }

    @Override
    public String getElementName()
    {
        return "packages";
    }

    @Override
    protected String getElementName2()
    {
        return "package";
    }
}
