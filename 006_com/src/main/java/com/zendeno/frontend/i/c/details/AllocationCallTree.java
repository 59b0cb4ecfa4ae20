/*
 * Describes an allocation call tree as a report section. Grouping, nodes and the heap walker view
 * go to ItemsSection, and this class adds one cumulate flag that changes the title and is written
 * as an XML attribute; the singular and plural title words, the XML element name and the list
 * label are fixed strings.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class AllocationCallTree extends ItemsSection {

    /**
     * Set once in the constructor and read by getTitle and addXmlAttributes.
     */
    private boolean cumulate;

    public AllocationCallTree(GroupingType grouping, AllocationTreeNode[] nodes,
                              boolean cumulate, HeapWalkerView walker) {
        super(grouping, nodes, walker);
        this.cumulate = cumulate;
    }

    protected boolean isCumulate() {
        return cumulate;
    }

    @Override
    protected String getTitle() {
        // Extends the inherited title, so with cumulate set a base title "X" becomes "X,
        // cumulated".
        String result = super.getTitle();
        if (cumulate)
            result += ", cumulated";
        return result;
    }

    @Override
    protected String getTitle(boolean plural) {
        return plural ? "allocation spots" : "allocation spot";
    }

    @Override
    public String getXmlName() {
        return "allocationCallTree";
    }

    @Override
    protected void addXmlAttributes(Element e) {
        super.addXmlAttributes(e);
        // Written as "true" or "false" after the superclass attributes.
        e.setAttribute("cumulate", Boolean.toString(cumulate));
    }

    @Override
    protected String getListLabel() {
        return "Allocated at:";
    }
}
