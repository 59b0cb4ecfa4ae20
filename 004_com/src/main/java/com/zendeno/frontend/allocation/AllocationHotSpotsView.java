package com.zendeno.frontend.allocation;

import com.zendeno.frontend.Messages;
import com.zendeno.frontend.views.ViewHost;

/**
 * Allocation view backed by the hot spots panel. It supplies only the panel and the message texts.
 */
public class AllocationHotSpotsView extends AbstractAllocationView {

    public AllocationHotSpotsView(ViewHost host) {
        super(host);
    }

    @Override
    protected TreeViewPanel createTreePanel() {
        return new AllocationHotSpotsPanel(getSessionView(), this);
    }

    @Override
    public String getToolbarText() {
        return Messages.getMessage("calculate.hot.spots.toolbar");
    }

    @Override
    public String getCalculateTextBefore() {
        return Messages.getMessage("allocation.hot.spots.calculate.prefix");
    }

    @Override
    public String getCalculateTextAfter() {
        return Messages.getMessage("allocation.hot.spots.calculate.suffix");
    }

    @Override
    public String getActionName() {
        return Messages.getMessage("calculate.allocation.hot.spots.action");
    }

    @Override
    public String getActionDescription() {
        return Messages.getMessage("calculate.allocation.hot.spots.description");
    }
}
