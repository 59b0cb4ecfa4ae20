/*
 * Describes a selection taken from an allocation call tree. It reuses the stack-trace description
 * and gives it labels for allocation spots plus a cumulated flag. The flag appends ", cumulated"
 * to the description and is exported as an attribute; all other text and XML come from the
 * superclass.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heap.allocation.calltree.CallTreeNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import org.jdom.Element;

/**
 * A description node of an allocation call tree.
 */
public class AllocationCallTree extends StackTraceDescription {

    // instance fields ---------------------------------------------------------

    private boolean            cumulated;

    // constructors ------------------------------------------------------------

    public AllocationCallTree(AggregationLevel aggregationLevel,
                              CallTreeNode[] aggregatedNodes,
                              boolean cumulated,
                              HeapWalkerView host) {
        // The aggregation level and the aggregated nodes are handled entirely by the superclass.
        super(aggregationLevel, aggregatedNodes, host);
        this.cumulated = cumulated;
    }

    // protected methods -------------------------------------------------------

    protected boolean isCumulated() {
        return cumulated;
    }

    @Override
    protected String getDescription() {
        String baseDescription = super.getDescription();
        // For example, a base description "X" becomes "X, cumulated" when the flag is set.
        if (cumulated) return baseDescription + ", cumulated";
        return baseDescription;
    }

    @Override
    protected String getNodeLabel(boolean pluralForm) {
        // The superclass chooses the form: the plural gives "allocation spots" and the singular
        // gives "allocation spot".
        return pluralForm ? "allocation spots" : "allocation spot";
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    public String getElementName() {
        return "allocationCallTree";
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // The attribute is named "cumulate", not "cumulated", and its value is "true" or "false".
        parent.setAttribute("cumulate", Boolean.toString(cumulated));
    }

    @Override
    protected String getListName() {
        return "Allocated at:";
    }

}
