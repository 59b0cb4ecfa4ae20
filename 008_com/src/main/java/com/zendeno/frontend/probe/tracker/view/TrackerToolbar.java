/*
 * Toolbar for the probe tracker view that is never selectable and takes its stacking and display
 * mode from ProbePanelSupport, which also configures the panel after the toolbar has been
 * initialized.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.frontend.ViewContext;
import com.zendeno.frontend.probe.support.ProbePanelSupport;
import com.zendeno.frontend.views.common.telemetry.ViewToolbar;

public class TrackerToolbar extends ViewToolbar<ViewContext> {
    public TrackerToolbar(ProbeTrackerView view) {
        super(view);
        initToolbar();
        ProbePanelSupport.configurePanel(this, view);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected boolean isStacked() {
        return ProbePanelSupport.isStacked(this);
    }

    @Override
    public int getDisplayMode() {
        return ProbePanelSupport.getDisplayMode(this);
    }
}
