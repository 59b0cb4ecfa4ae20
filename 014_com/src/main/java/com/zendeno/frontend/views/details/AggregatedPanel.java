/*
 * Detail panel for a set of class references. Each class becomes a display name for the parent
 * panel's label list, and on export each class becomes its own child element carrying the
 * properties the class reference fills in. Subclasses choose the element name for those per-class
 * children.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.util.LinkedHashMap;

import org.jdom2.Element;

public abstract class AggregatedPanel extends MultiLabelPanel
{
    private ClassRef[] items;

    /**
     * Static so it can run inside the super(...) call, before the items field is set; the names
     * keep the order of the classes.
     */
    private static String[] computeNames(ClassRef[] classes, HeapWalkerView walkerView)
    {
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++)
        {
            names[i] = classes[i].getDisplayName(((SessionFrame) walkerView.getFrame()).getMainPanel().getName());
        }
        return names;
    }

    protected AggregatedPanel(ClassRef[] items, HeapWalkerView walkerView)
    {
        super(computeNames(items, walkerView), walkerView);
        this.items = items;
    }

    protected abstract String getElementName2();

    @Override
    protected void addChildElements(Element parentElement)
    {
        super.addChildElements(parentElement);
        for (ClassRef classRef : items)
        {
            Element element = new Element(getElementName2());
            // Insertion order is kept, so the attributes come out in the order fillProperties adds
            // them.
            LinkedHashMap props = new LinkedHashMap<>();
            classRef.fillProperties(props);
            putAttributes(props, element);
            parentElement.addContent(element);
        }
    }
}
