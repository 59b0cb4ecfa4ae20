/*
 * Filter selector of a ProbeEventsView that offers the probe's event types in a combo box. The
 * settings key is derived from the probe options id, for example "probe_events_" followed by that
 * id. The parent view and the data model both return the owning ProbeEventsView, through a cast of
 * the base class's parent.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.ui.base.grid.filter.FilterHost;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.ArrayList;
import java.util.List;

public class EventColumnSource extends AbstractConnectionsView {
    public EventColumnSource(ProbeEventsView view) {
        super(view);
    }

    @Override
    public String getSettingsKey() {
        return "probe_events_" + getOptions().getId();
    }

    protected ProbeEventsView openCapSettings() {
        // The cast relies on the parent being the ProbeEventsView given to the constructor.
        return (ProbeEventsView)super.getParent();
    }

    @Override
    public String getShowLabel() {
        return ProbeMessages.getString("events.show.label");
    }

    @Override
    protected RowTypeComboBox<EventColumn> createComboBox(Runnable showEntities) {
        return new RowTypeComboBox<EventColumn>(buildEventColumns(), showEntities);
    }

    /**
     * Builds the entries in this order: open and close events ranked 1 and 2, then each named
     * event ranked from 10 upward. For example, three names on a probe without open/close events
     * yield ranks 10, 11 and 12.
     */
    private EventColumn[] buildEventColumns() {
        FrontendProbeMetaData probeConfig = getOptions().getProbeDef();
        List<EventColumn> eventColumns = new ArrayList<EventColumn>();

        // Open and close entries are added only for control-object views whose probe has
        // open/close events.
        if (probeConfig.isControlObjectView() && probeConfig.hasOpenCloseEvents()) {
            eventColumns.add(new EventColumn(probeConfig.getEventMetaData().getOpenEventName(), 1));
            eventColumns.add(new EventColumn(probeConfig.getEventMetaData().getCloseEventName(), 2));
        }

        String[] names = probeConfig.getEventMetaData().getEventNames();
        for (int i = 0; i < names.length; i++) {
            eventColumns.add(new EventColumn(names[i], 10 + i));
        }

        return eventColumns.toArray(new EventColumn[0]);
    }

    @Override
    protected ProbeViewBase getParent() {
        return openCapSettings();
    }

    @Override
    protected FilterHost getDataModel() {
        return openCapSettings();
    }
}
