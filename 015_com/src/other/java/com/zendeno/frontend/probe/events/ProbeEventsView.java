/*
 * View for a probe's single events, backed by one ProbeEventsTab that serves as the tab, content
 * provider and graph container. Its help topic depends on the probe ID, and its type filters
 * follow the probe metadata.
 */
package com.zendeno.frontend.probe.events;

import com.welneria.framework.gui.HelpTopic;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.frontend.ui.views.FilterItem;
import com.zendeno.frontend.ui.views.GraphContainer;
import com.zendeno.frontend.ui.views.table.ContentProvider;

import java.util.ArrayList;
import java.util.List;

public class ProbeEventsView extends AbstractEventsView {
    public ProbeEventsView(ProbeEventsTab dataProvider) {
        super(dataProvider);
    }

    @Override
    protected HelpTopic getHelpTopic() {
        // The topic name is "probe_events_" followed by the probe ID.
        return HelpTopic.of("probe_events_" +
                         getProbeInfo().getId());
    }

    protected ProbeEventsTab getEventsTab() {
        return (ProbeEventsTab) super.getTab();
    }

    @Override
    public String getItemName() {
        return "events";
    }

    protected TypeFilter[] createTypeFilters() {
        FrontendProbeMetaData ed = getProbeInfo().getMetaData();
        List<TypeFilter> filterList = new ArrayList<TypeFilter>();

        filterList.add(new TypeFilter("All types", 0));

        // IDs 1 and 2 stand for the open and close events, and they are present only when the
        // probe has a control-object view with open/close events.
        if (ed.isControlObjectView() && ed.hasOpenCloseEvents()) {
            filterList.add(new TypeFilter(ed.getEventMetaData().getOpenEventName(), 1));
            filterList.add(new TypeFilter(ed.getEventMetaData().getCloseEventName(), 2));
        }

        String[] eventTypes = ed.getEventMetaData().getEventTypes();

        // Event types start at ID 10, so two types get IDs 10 and 11.
        for (int i = 0; i < eventTypes.length; i++) {
            filterList.add(new TypeFilter(eventTypes[i], i + 10));
        }

        return filterList.toArray(new TypeFilter[0]);
    }

    @Override
    protected AbstractEventsTab getTab() {
        return getEventsTab();
    }

    @Override
    protected ContentProvider getContentProvider() {
        return getEventsTab();
    }

    @Override
    protected GraphContainer getGraphContainer() {
        return getEventsTab();
    }

    @Override
    protected FilterItem[] getFilterItems() {
        return createTypeFilters();
    }
}
