/*
 * Allocation hot-spot selection built on AbstractAllocationTree. It reports itself as a hot spot
 * and uses a "backTrace" tag and a "Back trace:" header. The includeFiltered flag adds a title
 * note and an XML attribute.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.core.config.heapwalker.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.memory.allocation.AllocationSite;

import org.jdom2.Element;

public class AllocationHotSpots extends AbstractAllocationTree
{
    /**
     * When true, the title notes that calls to filtered classes are included, and the XML records
     * includeFiltered="true".
     */
    private boolean includeFiltered;



    public AllocationHotSpots (
            final AggregationLevel aggregationLevel,
            final AllocationSite[] allocationSites,
            final boolean includeFiltered,
            final HeapWalkerView heapWalkerView)
    {
        super(aggregationLevel, allocationSites, heapWalkerView);

        this.includeFiltered = includeFiltered;
    }



    @Override
    protected String getSingleItemLabel ()
    {
        return FrontendMessages.getMessage("single.allocation.hot.spot.label");
    }



    @Override
    protected String getMultipleItemsLabel ()
    {
        return FrontendMessages.getMessage("multiple.allocation.hot.spots.label");
    }



    @Override
    protected String getTitle ()
    {
        String title = super.getTitle();

        if (includeFiltered)
        {
            title += ", " + FrontendMessages.getMessage("include.calls.to.filtered.classes.label");
        }

        return title;
    }



    @Override
    protected boolean isHotSpot ()
    {
        return true;
    }



    @Override
    public String getTreeType ()
    {
        return "allocationHotSpots";
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // Written as the literal "true" or "false", after the base attributes.
        treeElement.setAttribute("includeFiltered", Boolean.toString(includeFiltered));
    }



    @Override
    protected String getHeaderText ()
    {
        return "Back trace:";
    }



    @Override
    protected String getBackTraceTag ()
    {
        return "backTrace";
    }
}
