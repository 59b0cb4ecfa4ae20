/*
 * Describes allocation hot spots as a report section built on ItemsSection, with an
 * includeFiltered flag that adds a title suffix and an XML attribute. It returns true from
 * isReversed and names its list elements "backTrace", under the label "Back trace:", so each hot
 * spot is shown through its back traces.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class AllocationHotSpots extends ItemsSection {

    /**
     * Set once in the constructor; it affects only the title and the XML attributes.
     */
    private boolean includeFiltered;

    public AllocationHotSpots(GroupingType grouping, AllocationTreeNode[] nodes,
                              boolean includeFiltered, HeapWalkerView walker) {
        super(grouping, nodes, walker);
        this.includeFiltered = includeFiltered;
    }

    @Override
    protected String getTitle(boolean plural) {
        return plural ? "allocation hot spots" : "allocation hot spot";
    }

    @Override
    protected String getTitle() {
        String result = super.getTitle();
        // With the flag set, the inherited title gains ", include calls to filtered classes".
        if (includeFiltered)
            result += ", include calls to filtered classes";
        return result;
    }

    @Override
    protected boolean isReversed() {
        // Fixed to true for every hot spot section, whatever the grouping or flag.
        return true;
    }

    @Override
    public String getXmlName() {
        return "allocationHotSpots";
    }

    @Override
    protected void addXmlAttributes(Element e) {
        super.addXmlAttributes(e);
        // Written as "true" or "false" after the superclass attributes.
        e.setAttribute("includeFiltered", Boolean.toString(includeFiltered));
    }

    @Override
    protected String getListLabel() {
        return "Back trace:";
    }

    @Override
    protected String getElementName() {
        return "backTrace";
    }
}
