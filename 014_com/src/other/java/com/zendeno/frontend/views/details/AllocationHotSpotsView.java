/*
 * Specializes TreePanel for allocation hot spots, viewed as back traces. isReversed returns true,
 * and the level label and node name are "Back trace:" and "backTrace". The includeFiltered flag
 * adds a title suffix and an XML attribute.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class AllocationHotSpotsView extends TreePanel {
    private boolean includeFiltered;

    public AllocationHotSpotsView(AggregationLevel aggregation,
                                  SelectionPath[] selectionPath,
                                  boolean includeFiltered,
                                  HeapWalkerView mainView) {
        super(aggregation, selectionPath, mainView);
        this.includeFiltered = includeFiltered;
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "allocation hot spots" : "allocation hot spot";
    }

    @Override
    protected String getTitle() {
        String title = super.getTitle();
        if (includeFiltered) {
            // Appended only when includeFiltered is set; otherwise the base title is returned
            // unchanged.
            title += ", include calls to filtered classes";
        }
        return title;
    }

    @Override
    protected boolean isReversed() {
        // Returns true unconditionally, matching the back-trace label and node name below.
        return true;
    }

    @Override
    public String getElementName() {
        return "allocationHotSpots";
    }

    @Override
    protected void addAttributes(Element element) {
        super.addAttributes(element);
        // Always written, as "true" or "false", whether or not the flag is set.
        element.setAttribute("includeFiltered", Boolean.toString(includeFiltered));
    }

    @Override
    protected String getLevelName() {
        return "Back trace:";
    }

    @Override
    protected String getNodeName() {
        return "backTrace";
    }
}
