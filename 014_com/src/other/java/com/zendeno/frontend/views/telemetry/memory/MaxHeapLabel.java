/*
 * Legend label that shows the chart's maximum heap and rewrites it whenever the series reports a
 * change. The text is set once in the constructor, before the label registers as a listener.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.zendeno.core.data.MetricEvent;
import com.zendeno.core.data.MetricListener;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.frontend.IconLoader;

import javax.swing.JLabel;

public class MaxHeapLabel extends JLabel implements MetricListener {

    private MaxHeapChart chart;

    public MaxHeapLabel(MetricSeries series, MaxHeapChart chart) {
        this.chart = chart;
        updateText();
        series.getListeners().addListener(this);
    }

    @Override
    public void onChanged(MetricEvent event) {
        // The text update is handed to the event thread rather than run inside the listener call.
        IconLoader.runOnEventThread(this::updateText);
    }

    private void updateText() {
        setText(chart.formatValue(chart.getMaxHeap()));
    }
}
