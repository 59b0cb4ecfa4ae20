/*
 * Provides the graph content panel for a tracker view. The constructor builds the panel and then
 * attaches it to the view through ViewSupport. The panel cannot be collapsed, and its search flag
 * and page count are read from ViewSupport.
 */
package com.zendeno.frontend.tracking;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.view.graph.GraphContentPanel;
import com.zendeno.frontend.datafeed.ViewSupport;

public class ProbeTrackerContent extends GraphContentPanel<SessionFrame> {

    public ProbeTrackerContent(TrackerView view) {
        super(view);
        initPanel();
        ViewSupport.attachTo(this, view);
    }

    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return ViewSupport.hasSessionConf(this);
    }

    @Override
    public int getPageCount() {
        return ViewSupport.getSessionLevel(this);
    }
}
