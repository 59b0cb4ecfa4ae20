/*
 * Allocation call-tree selection built on AbstractAllocationTree. It adds a cumulate flag that
 * appends a "cumulated" note to the title and is written as an XML attribute. It also supplies the
 * single and multiple item labels and the HTML header text.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.config.heapwalker.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.memory.allocation.AllocationSite;

import org.jdom2.Element;

public class AllocationCallTree extends AbstractAllocationTree
{
    /**
     * Fixed at construction; read by the title, by the XML attribute and by isCumulated.
     */
    private boolean cumulate;



    public AllocationCallTree (
            final AggregationLevel aggregationLevel,
            final AllocationSite[] allocationSites,
            final boolean cumulate,
            final HeapWalkerView heapWalkerView)
    {
        super(aggregationLevel, allocationSites, heapWalkerView);

        this.cumulate = cumulate;
    }



    protected boolean isCumulated ()
    {
        return cumulate;
    }



    @Override
    protected String getTitle ()
    {
        // Builds on the base title; the suffix is added only when cumulation is on.
        String title = super.getTitle();

        if (cumulate)
        {
            title += ", " + FrontendMessages.getMessage("cumulated.label");
        }

        return title;
    }



    @Override
    protected String getSingleItemLabel ()
    {
        return FrontendMessages.getMessage("single.allocation.spot.label");
    }



    @Override
    protected String getMultipleItemsLabel ()
    {
        return FrontendMessages.getMessage("multiple.allocation.spots.label");
    }



    @Override
    public String getTreeType ()
    {
        return "allocationCallTree";
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // Written as the literal "true" or "false".
        treeElement.setAttribute("cumulate", Boolean.toString(cumulate));
    }



    @Override
    protected String getHeaderText ()
    {
        // Returned as fixed English text rather than through FrontendMessages.
        return "Allocated at:";
    }
}
