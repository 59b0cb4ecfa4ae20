/*
 * Hosts a control-object view as a data panel. It derives its settings key and title from the
 * owning view's probe info, and offers the ExpansionFilter values as filter options. The owner
 * acts as host view and as graph container, so the constructor's view must be a ControlObjectView.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.welneria.framework.gui.SettingsKey;
import com.zendeno.frontend.data.view.FilterOption;
import com.zendeno.frontend.data.view.GraphContainer;
import com.zendeno.frontend.data.view.table.DataPanel;
import com.zendeno.frontend.data.view.table.ViewItem;
import com.zendeno.frontend.views.probes.ProbeInfo;
import com.zendeno.frontend.views.probes.filters.ExpansionFilter;

public class ControlObjectPanel extends DataPanel
{
    public ControlObjectPanel(ControlObjectView view)
    {
        super(view);
    }

    protected ProbeInfo getProbeInfo()
    {
        return getOwnerView().getContext().getProbeInfo();
    }

    protected ControlObjectView getOwnerView()
    {
        // Casts the base host view, and getHostView below returns this result, so every lookup
        // here depends on the owner being a ControlObjectView.
        return (ControlObjectView) super.getHostView();
    }

    @Override
    protected SettingsKey getPanelKey()
    {
        // One settings key per probe name, so each probe keeps its own panel settings.
        return SettingsKey.of("probe_controlObjects_" + getProbeInfo().getName());
    }

    @Override
    public String getTitle()
    {
        return getProbeInfo().getDisplayName();
    }

    protected ExpansionFilter[] getValues()
    {
        // Every ExpansionFilter constant becomes a filter option; EventTableModel reads the chosen
        // one through getFilterMode.
        return ExpansionFilter.values();
    }

    @Override
    protected ViewItem getHostView()
    {
        return getOwnerView();
    }

    @Override
    protected GraphContainer getGraphContainer()
    {
        return getOwnerView();
    }

    @Override
    protected FilterOption[] getFilterOptions()
    {
        return getValues();
    }
}
