/*
 * Implements the hot-spots variant of the allocation view by giving the shared allocation view
 * base an AllocationHotSpotsPanel and the message-key texts for its toolbar, calculate prompt and
 * action.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.ViewHost;

public class AllocationHotSpotsView extends AbstractAllocationView {

    public AllocationHotSpotsView(ViewHost host) {
        super(host);
    }

    @Override
    protected TreeViewPanel createTreePanel() {
        // The base calls this once while building its components. The panel gets this view as its
        // owner and the host as its session view.
        return new AllocationHotSpotsPanel(getSessionView(), this);
    }

    @Override
    public String getToolbarText() {
        return FrontendMessages.getMessage("calculate.hot.spots.toolbar");
    }

    @Override
    public String getCalculateTextBefore() {
        return FrontendMessages.getMessage("allocation.hot.spots.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return FrontendMessages.getMessage("allocation.hot.spots.calculate.suffix");
    }

    @Override
    public String getActionName() {
        return FrontendMessages.getMessage("calculate.allocation.hot.spots.action");
    }

    @Override
    public String getActionDescription() {
        return FrontendMessages.getMessage("calculate.allocation.hot.spots.description");
    }
}
