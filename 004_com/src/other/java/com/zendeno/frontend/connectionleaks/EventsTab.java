/*
 * Tab for the events view that supplies filter choices and a per-probe settings key, and routes
 * parent view, table owner and dockable view back to its EventsView. The options always begin with
 * all (0). Control-object probes with a lifecycle add open (1) and close (2) under the probe's own
 * labels, and each event type name follows with values from 10 upward.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.SettingsKey;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.FilterSettings;
import com.zendeno.frontend.display.base.table.TableOwner;

import java.util.ArrayList;
import java.util.List;

public class EventsTab extends ConsolidationPanel {
    public EventsTab(EventsView eventsView) {
        super(eventsView);
    }

    @Override
    protected SettingsKey getSettingsKey() {
        // The key includes the probe key, so each probe keeps its own tab settings.
        return SettingsKey.of("probe_events_" + getSettings().getProbeKey());
    }

    protected EventsView getView() {
        return (EventsView) super.getParentView();
    }

    @Override
    public String getShowLabel() {
        return FrontendMessages.getMessage("events.show.label");
    }

    protected FilterOption[] getFilterOptions() {
        ProbeMetaData2 probe = getSettings().getAgentProbe();
        List<FilterOption> filterStates = new ArrayList<FilterOption>();
        filterStates.add(new FilterOption(FrontendMessages.getMessage("filter.state.all"), 0));
        // The open and close options need both flags: a control-object view and a control-object
        // lifecycle.
        if (probe.isControlObjectView()) {
            if (probe.hasControlObjectLifecycle()) {
                filterStates.add(new FilterOption(probe.getEventMetaData().getOpenLabel(), 1));
                filterStates.add(new FilterOption(probe.getEventMetaData().getCloseLabel(), 2));
            }
        }
        // event types are selected with values starting at 10
        String[] eventTypes = probe.getEventMetaData().getEventTypeNames();
        // Example: a probe with a lifecycle and two event type names gets values 0, 1, 2, 10 and
        // 11.
        for (int i = 0; i < eventTypes.length; i++) {
            filterStates.add(new FilterOption(eventTypes[i], 10 + i));
        }
        // Passing a zero-length array makes toArray return a new FilterOption array sized to the
        // list.
        return (FilterOption[]) filterStates.toArray(new FilterOption[0]);
    }

    @Override
    public String getActionId() {
        return "showEvents";
    }

    @Override
    protected AbstractLeakView getParentView() {
        return getView();
    }

    @Override
    protected TableOwner getTableOwner() {
        return getView();
    }

    @Override
    protected DockableView getDockableView() {
        return getView();
    }

    @Override
    protected FilterSettings[] getFilterSettings() {
        return getFilterOptions();
    }

}
