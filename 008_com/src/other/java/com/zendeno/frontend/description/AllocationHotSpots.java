/*
 * Describes a selection taken from allocation hot spots as a reversed stack-trace description.
 * Each node's path is presented as a back trace, both in the list caption and in the XML path
 * element name. A single flag records whether calls to filtered classes were included; it is added
 * to the description text and exported as an attribute.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heap.allocation.calltree.CallTreeNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import org.jdom.Element;

/**
 * An extension of {@link StackTraceDescription} representing allocation hot spots.
 */
public class AllocationHotSpots extends StackTraceDescription {

    // instance fields ---------------------------------------------------------

    private boolean           includeFiltered;

    // constructors ------------------------------------------------------------

    public AllocationHotSpots(AggregationLevel aggregationLevel,
                              CallTreeNode[] aggregatedNodes,
                              boolean includeFiltered,
                              HeapWalkerView host) {
        // The level and the nodes go to the superclass; only the filter flag is kept here.
        super(aggregationLevel, aggregatedNodes, host);
        this.includeFiltered = includeFiltered;
    }

    // protected methods -------------------------------------------------------

    @Override
    protected String getNodeLabel(boolean pluralForm) {
        return pluralForm ? "allocation hot spots" : "allocation hot spot";
    }

    @Override
    protected String getDescription() {
        String baseDescription = super.getDescription();
        // For example, "X" becomes "X, include calls to filtered classes" when the flag is set.
        if (includeFiltered) return baseDescription + ", include calls to filtered classes";
        return baseDescription;
    }

    @Override
    protected boolean isReversed() {
        // Returning true tells the superclass to treat these paths as reversed; AllocationCallTree
        // does not override this method.
        return true;
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    public String getElementName() {
        return "allocationHotSpots";
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // Stored as "true" or "false" next to the superclass's attributes.
        parent.setAttribute("includeFiltered", Boolean.toString(includeFiltered));
    }

    @Override
    protected String getListName() {
        return "Back trace:";
    }

    @Override
    protected String getPathElementName() {
        // Replaces the superclass's element name for each node's path in the XML export.
        return "backTrace";
    }

}
