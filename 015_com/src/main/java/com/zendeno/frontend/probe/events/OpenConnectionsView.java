/*
 * View listing virtual JDBC connections that have stayed open past a threshold. The tab, content
 * provider and graph container are all the same OpenConnectionsTab. Type filters are built from
 * the first special event metadata, and the view writes an HTML description that names the
 * threshold. appendOpenDuration is also used by NoConnectionLeakPanel, so both texts show the same
 * duration.
 */
package com.zendeno.frontend.probe.events;

import com.welneria.framework.gui.HelpTopic;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.config.ProbeTiming;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.ui.views.FilterItem;
import com.zendeno.frontend.ui.views.GraphContainer;
import com.zendeno.frontend.ui.views.table.ContentProvider;

import java.util.ArrayList;

public class OpenConnectionsView extends AbstractEventsView {
    public OpenConnectionsView(OpenConnectionsTab connectionsModel) {
        super(connectionsModel);
    }

    @Override
    protected HelpTopic getHelpTopic() {
        return HelpTopic.of("open_connections");
    }

    /**
     * Writes ProbeTiming.openDurationMicros in the largest unit whose whole count is above zero,
     * and integer division truncates. For example, 2,500,000 µs gives "2 seconds", 1,500 µs gives
     * "1 milliseconds" and 800 µs gives "800 microseconds".
     */
    public static void appendOpenDuration(StringBuilder sb) {
        long seconds = ProbeTiming.openDurationMicros / 1000L / 1000L;
        if (seconds > 0L) {
            sb.append(seconds).append(" seconds");
        } else {
            long millis = ProbeTiming.openDurationMicros / 1000L;
            if (millis > 0L) {
                sb.append(millis).append(" milliseconds");
            } else {
                sb.append(ProbeTiming.openDurationMicros).append(" microseconds");
            }
        }
    }

    protected OpenConnectionsTab getConnectionsModel() {
        return (OpenConnectionsTab) super.getTab();
    }

    @Override
    public String getItemName() {
        return "virtual connections";
    }

    protected TypeFilter[] createTypeFilters() {
        FrontendProbeMetaData ed = getProbeInfo().getMetaData();
        ArrayList<TypeFilter> filterList = new ArrayList<>();

        // ID 0 places no restriction on the type.
        filterList.add(new TypeFilter("All types", 0));

        String[] eventTypes =
                ((EventMetaData) ed.getSpecialEventMetaData().get(0)).getEventTypes();

        // Event type i gets ID i + 10, so the first type has ID 10.
        for (int i = 0; i < eventTypes.length; i++) {
            filterList.add(new TypeFilter(eventTypes[i], i + 10));
        }

        return filterList.toArray(new TypeFilter[0]);
    }

    @Override
    protected void addDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("This view shows all <b>virtual</b> connections that have been open for more than ");
        appendOpenDuration(sb);
        sb.append(". Virtual connections are what you get from connection pools "
                + "and block a <b>physical</b> connection until they are closed."
                + "<br/><br/>Connections of type \"Unclosed collected\" are definite leaks "
                + "while \"Unclosed\" connections are strong candidates.");
        // "spanx" lets the label cover every column, and "wrap para" starts the next row after a
        // paragraph gap.
        add(new HtmlLabel(sb.toString()),
                "spanx, wrap para");
    }

    @Override
    protected AbstractEventsTab getTab() {
        return getConnectionsModel();
    }

    @Override
    protected ContentProvider getContentProvider() {
        return  getConnectionsModel();
    }

    @Override
    protected GraphContainer getGraphContainer() {
        return getConnectionsModel();
    }

    @Override
    protected FilterItem[] getFilterItems() {
        return createTypeFilters();
    }
}
