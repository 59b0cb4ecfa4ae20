/*
 * Reference-chain description for the objects retained by a set. It adds only the "Retained items
 * of " prefix and the "retainedItems" XML element name, and leaves the factories and the reference
 * view to the superclass.
 */
package com.zendeno.frontend.description;

import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.ObjectNodeFactory;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

import java.util.List;

/**
 * Representation of a list of retained objects of a set.
 */
public class RetainedItemsNode extends ReferenceChainDescription {

    // constructors ------------------------------------------------------------

    public RetainedItemsNode(List<ObjectNodeFactory> factories, HeapWalkerView host, ReferenceView referenceView) {
        super(factories, host, referenceView);
    }

    // protected methods -------------------------------------------------------

    @Override
    protected String getPrefix() {
        // The superclass uses this prefix to start the node's text for the retained items.
        return "Retained items of ";
    }

    // Description implementation ----------------------------------------------

    @Override
    public String getElementName() {
        return "retainedItems";
    }

}
