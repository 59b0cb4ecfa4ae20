/*
 * Filter bar for the events panel. It offers one entry per event type the probe can produce and
 * clears the panel's selection when the type changes. Its owner is always treated as a
 * ThreadPanel, whose probe settings supply the type names and the history key.
 */
package com.zendeno.frontend.events;

import com.welneria.framework.gui.HistoryComboBoxModel;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.ui.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class EventsTab extends FilterBar {
    public EventsTab(ThreadPanel view) {
        super(view);
    }

    /**
     * Typed filter history is kept per probe settings key, so different probes do not share
     * entries.
     */
    @Override
    protected HistoryComboBoxModel getFilterModel() {
        return HistoryComboBoxModel.getInstance("probe_events_" + getSessionInfo().getKey());
    }

    protected ThreadPanel createColumnModel() {
        return (ThreadPanel) super.getOwner();
    }

    @Override
    public String getItemName() {
        return "events";
    }

    private ProbeSettings getSessionInfo() {
        return createColumnModel().getProbeInfo();
    }

    /**
     * Codes are 0 for all types, 1 and 2 for open and close (only in control-object view), then 10
     * plus the index for each custom name, so two custom names get 10 and 11.
     */
    protected EventTypeFilter[] createFilters() {
        Probe3 probe = getSessionInfo().getAgentProbe();
        List result = new ArrayList();
        result.add(new EventTypeFilter("All types", 0));
        if (probe.isControlObjectView()) {
            result.add(new EventTypeFilter(probe.getOpenTypeName(), 1));
            result.add(new EventTypeFilter(probe.getCloseTypeName(), 2));
        }
        String[] names = probe.getCustomTypeNames();
        for (int i = 0; i < names.length; i++) {
            result.add(new EventTypeFilter(names[i], 10 + i));
        }
        return (EventTypeFilter[]) result.toArray(new EventTypeFilter[result.size()]);
    }

    @Override
    protected void onTypeChanged() {
        createColumnModel().clearSelection();
    }

    @Override
    protected BaseViewPanel getOwner() {
        return createColumnModel();
    }

    @Override
    protected FilterItem[] getTypes() {
        return createFilters();
    }
}
