/*
 * Allocation hot-spot controller: it creates an AllocationHotSpotView bound to itself and reports
 * "hot spots" as its toolbar statistics name.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.SessionFrontend;

public class HotSpotsTab extends ViewController {

    public HotSpotsTab(SessionFrontend frontend) {
        super(frontend);
    }

    @Override
    protected AllocationViewBase createView() {
        return new AllocationHotSpotView(getFrontend(), this);
    }

    @Override
    public String getToolbarStatisticsName() {
        return "hot spots";
    }

}
