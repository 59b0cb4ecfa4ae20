package com.zendeno.frontend.i.windows;

import com.zendeno.core.telemetry.ValueEvent;
import com.zendeno.core.telemetry.ValueListener;
import com.zendeno.core.telemetry.ValueSeries;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JLabel;

/**
 * Label showing the current capacity, updated whenever the series changes.
 */
public class MaximumLabel extends JLabel implements ValueListener
{
    private MemoryChartPanel chart;

    public MaximumLabel(ValueSeries series, MemoryChartPanel chart)
    {
        this.chart = chart;
        updateText();
        series.getNotifier().addListener(this);
    }

    /**
     * Value events may come from other threads, so the text update is handed to invokeSafely.
     */
    public void onValueChanged(ValueEvent e)
    {
        FrontendUtil.invokeSafely(new UpdateTask(this));
    }

    final void updateText()
    {
        setText(chart.formatValue(chart.getMaximumValue()));
    }
}
