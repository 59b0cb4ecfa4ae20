/*
 * Shows class statistics through ClassObjectsSection, choosing titles by whether the section holds
 * java.lang.Class objects or classes. The stats array and counts flag go straight to the
 * superclass, and the XML uses "classes" for the section and "class" for each item.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class ClassReport extends ClassObjectsSection {

    public ClassReport(HeapItemSummary[] stats, boolean counts, HeapWalkerView walker) {
        super(stats, counts, walker);
    }

    @Override
    protected String getPluralTitle() {
        // For example, this gives "Multiple classes" or "Multiple java.lang.Class objects",
        // depending on isClassObjects.
        return "Multiple " + (isClassObjects() ? "java.lang.Class objects" : "classes");
    }

    @Override
    protected String getSingularTitle() {
        return isClassObjects() ? "java.lang.Class object" : "Class";
    }

    @Override
    public String getXmlName() {
        return "classes";
    }

    @Override
    protected String getItemElementName() {
        return "class";
    }
}
