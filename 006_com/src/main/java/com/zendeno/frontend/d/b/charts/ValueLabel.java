/*
 * A label that shows the last value of one series, formatted by the graph's formatValue. It
 * registers on the series owner and, on each telemetry change, passes a ValueLabelUpdater to
 * FrontendUtil.invokeSafely, which calls refreshText again.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.core.model2.TelemetryEvent;
import com.zendeno.core.model2.TelemetryListener;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JLabel;

/**
 * Displays the tail value in a series as text.
 */
public class ValueLabel extends JLabel implements TelemetryListener {

    private SeriesData series;
    private GraphComponent graph;

    /**
     * @param series series to show
     * @param overlay the graph that formats the value
     */
    public ValueLabel(SeriesData series, GraphComponent overlay) {
        this.series = series;
        graph = overlay;
        refreshText();
        // Registered only after the first refreshText, so the label already has text before any
        // change event arrives.
        series.getOwner().addListener(this);
    }

    @Override
    public void onTelemetryChanged(TelemetryEvent event) {
        FrontendUtil.invokeSafely(new ValueLabelUpdater(this));
    }

    final void refreshText() {

        com.zendeno.core.model2.SeriesData data = series.getData();
        int count = data.getSize();

        if (count == 0) {
            // An empty series clears the text instead of reading index -1.
            setText("");
        }
        else {
            int value = data.getValues()[count - 1];
            setText(graph.formatValue(value));
        }
    }
}
