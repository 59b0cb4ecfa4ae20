/*
 * Filter panel for the open virtual connections table. It offers one selectable entry per
 * connection type of the probe and shows a description that names the leak threshold. It reaches
 * the ConnectionLeaksView it belongs to through both data-model accessors. getResolutionText
 * formats that threshold and is also used by the empty-leaks panel.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.hbase.JdbcProbe;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.gui.display.table.filter.FilterTableView;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.ArrayList;
import java.util.List;

public class OpenConnectionsView extends AbstractConnectionsView {
    /**
     * Picks the largest unit that gives a non-zero whole number, using integer division. For
     * example, 10,000,000 microseconds gives 10 with the seconds text, 2,500 gives 2 with the
     * milliseconds text, and 999 stays in microseconds.
     */
    public static String getResolutionText() {
        StringBuilder sb = new StringBuilder();

        if (JdbcProbe.leakThresholdMicros / 1000 / 1000 > 0) {
            sb.append(JdbcProbe.leakThresholdMicros / 1000 / 1000).append(" ").append(FrontendMessages.getMessage("resolution.seconds"));
        } else if (JdbcProbe.leakThresholdMicros / 1000 > 0) {
            sb.append(JdbcProbe.leakThresholdMicros / 1000).append(" ").append(FrontendMessages.getMessage("resolution.milliseconds"));
        } else {
            sb.append(JdbcProbe.leakThresholdMicros).append(" ").append(FrontendMessages.getMessage("resolution.microseconds"));
        }

        return sb.toString();
    }

    public OpenConnectionsView(ConnectionLeaksView parentView) {
        super(parentView);
    }

    @Override
    public String getViewKey() {
        return "open_connections";
    }

    protected ConnectionLeaksView getConnectionsModel() {
        return (ConnectionLeaksView) super.getEventsView();
    }

    @Override
    public String getTitle() {
        return ProbeMessages.getString("virtual.connections.show.label");
    }

    @Override
    protected RowTypeComboBox<EventColumn> createLoader(Runnable selected) {
        return new RowTypeComboBox<>(buildConnections(), selected);
    }

    private EventColumn[] buildConnections() {
        ProbeConfig probeDef = getOptions().getProbeDef();
        List<EventColumn> result = new ArrayList<>();

        // Only the first special event metadata entry provides the type names.
        SpecialEventMetaData metaData = (SpecialEventMetaData) probeDef.getSpecialEventMetaData().get(0);
        String[] types = metaData.getTypeNames();
        // event type ids of the connection types start at 10
        for (int i = 0; i < types.length; i++) {
            // For example, the second type name gets id 11.
            result.add(new EventColumn(types[i], 10 + i));
        }

        return result.toArray(new EventColumn[0]);
    }

    @Override
    protected void addDescription() {
        StringBuilder sb = new StringBuilder();
        // The {0} placeholder is filled with the threshold text from getResolutionText.
        sb.append(ProbeMessages.buildHtml("jdbc.probe.open.virtual.connections",
                        "This view shows all <b>virtual</b> connections that have been open for more than {0,comment:time with unit}. "
                        + "Virtual connections are what you get from connection pools and block a <b>physical</b> connection "
                        + "until they are closed.<p>Connections of type \"Unclosed collected\" are definite leaks "
                        + "while \"Unclosed\" connections are strong candidates.</p>")
                .format(getResolutionText()));

        // The label spans all columns, with paragraph spacing below it.
        add(new HtmlLabel(sb.toString()), "spanx, wrap para");
    }

    @Override
    protected AbstractEventsView getEventsView() {
        // This override and the one below both return the owning view as a ConnectionLeaksView.
        return getConnectionsModel();
    }

    @Override
    protected FilterTableView getDataModel() {
        return getConnectionsModel();
    }
}
