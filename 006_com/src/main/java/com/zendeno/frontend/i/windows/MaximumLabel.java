/*
 * Shows the chart's maximum value as text and keeps it current by listening for telemetry changes
 * on the series' owner. Each update is passed to FrontendUtil.invokeSafely wrapped in an
 * UpdateTask.
 */
package com.zendeno.frontend.i.windows;

import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.model2.TelemetryEvent;
import com.zendeno.core.model2.TelemetryListener;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JLabel;

public class MaximumLabel extends JLabel implements TelemetryListener
{
    private MemoryChartPanel chart;

    public MaximumLabel(SeriesData series, MemoryChartPanel chart)
    {
        this.chart = chart;
        // Sets the text before the listener is registered, so the label shows a value before the
        // first event arrives.
        updateText();
        series.getOwner().addListener(this);
    }

    public void onTelemetryChanged(TelemetryEvent e)
    {
        FrontendUtil.invokeSafely(new UpdateTask(this));
    }

    final void updateText()
    {
        setText(chart.formatValue(chart.getMaximumValue()));
    }
}
