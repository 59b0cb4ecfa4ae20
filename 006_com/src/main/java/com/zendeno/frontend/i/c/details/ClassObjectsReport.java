/*
 * Presents a reference selection of java.lang.Class objects as a ReferenceSection. It supplies
 * only the title prefix "java.lang.Class objects of " and the XML element name "classObjects";
 * everything else comes from the superclass.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class ClassObjectsReport extends ReferenceSection {

    public ClassObjectsReport(List selections, HeapWalkerView walker,
                              ReferenceView reference) {
        super(selections, walker, reference);
    }

    @Override
    protected String getTitlePrefix() {
        return "java.lang.Class objects of ";
    }

    @Override
    public String getXmlName() {
        return "classObjects";
    }
}
