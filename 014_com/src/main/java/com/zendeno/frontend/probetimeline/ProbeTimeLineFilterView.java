/*
 * Connects a state filter panel to the probe time line view that owns it. The owner is reached by
 * casting getOwner, so the panel must only be created by that view. The label and the controller
 * key both come from the view's probe context. Every state comes from ProbeFilterMode, and each
 * change goes back to the view, which reapplies its filter.
 */
package com.zendeno.frontend.probetimeline;

import com.welneria.framework.gui.FilterController;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.StateFilterPanel;
import com.zendeno.frontend.views.probes.ProbeInfo;

/**
 * Filter panel that lets the user pick a ProbeFilterMode for a probe time line and reapplies the
 * view's filter on each change.
 */
public class ProbeTimeLineFilterView extends StateFilterPanel {
    private FilterController panel;

    public ProbeTimeLineFilterView(ProbeTimeLineView view) {
        super(view);
    }

    @Override
    protected void onStateChanged() {
        view().applyFilter();
    }

    protected ProbeInfo layoutComponents() {
        return view().getModel().getProbeContext();
    }

    private ProbeTimeLineView view() {
        return (ProbeTimeLineView) this.getOwner();
    }

    @Override
    protected FilterController createController() {
        // The controller is built once and cached in panel, so repeated calls return the same
        // instance. Its key embeds the probe name: a probe named "sql" gives "probe_timeLine_sql".
        if (this.panel == null) {
            this.panel = new FilterController("probe_timeLine_" + this.layoutComponents().getName());
        }
        return this.panel;
    }

    @Override
    public String getLabel() {
        return this.layoutComponents().getTitle();
    }

    protected ProbeFilterMode[] filterValues() {
        return ProbeFilterMode.values();
    }

    @Override
    protected FilterItem[] getStates() {
        return this.filterValues();
    }
}
