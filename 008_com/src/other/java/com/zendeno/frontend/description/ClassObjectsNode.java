/*
 * Reference-chain description for the java.lang.Class objects of a selection. It supplies only the
 * text prefix and the XML element name, and passes the factories and the reference view straight
 * to the superclass.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

/**
 * A description node for the java.lang.Class objects of a selection.
 */
public class ClassObjectsNode extends ReferenceChainDescription {

    public ClassObjectsNode(List<ObjectNodeFactory> factories, HeapWalkerView host, ReferenceView referenceView) {
        super(factories, host, referenceView);
    }

    @Override
    protected String getPrefix() {
        return "java.lang.Class objects of ";
    }

    @Override
    public String getElementName() {
        return "classObjects";
    }

}
