/*
 * Presents a reference selection of instances of java.lang.Class objects as a ReferenceSection. It
 * supplies only its own title prefix and the XML element name "instances", passing selections,
 * walker and reference view unchanged to the superclass.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

public class ClassInstancesReport extends ReferenceSection {

    public ClassInstancesReport(List selections, HeapWalkerView walker,
                                ReferenceView reference) {
        super(selections, walker, reference);
    }

    @Override
    protected String getTitlePrefix() {
        return "instances of java.lang.Class objects";
    }

    @Override
    public String getXmlName() {
        return "instances";
    }
}
