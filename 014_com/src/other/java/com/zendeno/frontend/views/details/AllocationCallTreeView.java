/*
 * Specializes TreePanel for allocation call trees. It appends the cumulate flag to the inherited
 * title and XML attributes and names tree items "allocation spot(s)" under the level label
 * "Allocated at:".
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import org.jdom2.Element;

public class AllocationCallTreeView extends TreePanel {
    private boolean cumulate;

    public AllocationCallTreeView(AggregationLevel aggregation,
                                  SelectionPath[] selectionPath,
                                  boolean cumulate,
                                  HeapWalkerView mainView) {
        super(aggregation, selectionPath, mainView);
        this.cumulate = cumulate;
    }

    /**
     * Read-only access to the flag fixed at construction; nothing in this class changes it
     * afterwards.
     */
    protected boolean isCumulated() {
        return cumulate;
    }

    @Override
    protected String getTitle() {
        String title = super.getTitle();
        if (cumulate) {
            // For example, a base title T becomes "T, cumulated"; without cumulate it is
            // unchanged.
            title += ", cumulated";
        }
        return title;
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "allocation spots" : "allocation spot";
    }

    @Override
    public String getElementName() {
        return "allocationCallTree";
    }

    @Override
    protected void addAttributes(Element element) {
        super.addAttributes(element);
        // Always written, as "true" or "false".
        element.setAttribute("cumulate", Boolean.toString(cumulate));
    }

    @Override
    protected String getLevelName() {
        return "Allocated at:";
    }
}
