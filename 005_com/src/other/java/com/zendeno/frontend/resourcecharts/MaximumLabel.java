/*
 * Legend label that shows the formatted maximum of a MaximumLineChart. It rewrites the text
 * whenever the given series dispatches a session event.
 */
package com.zendeno.frontend.resourcecharts;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.profile.SeriesLabel;
import com.zendeno.core.profile.SessionEvent;
import com.zendeno.core.profile.SessionSeries;

import javax.swing.JLabel;

public class MaximumLabel extends JLabel implements SeriesLabel
{
    private MaximumLineChart chart;

    public MaximumLabel(SessionSeries heap, MaximumLineChart chart)
    {
        this.chart = chart;
        updateText();
        heap.getDispatcher().addListener(this);
    }

    @Override
    public void onSessionEvent(SessionEvent se)
    {
        // Defers the text update through SwingUtils.runLater instead of changing the label on the
        // calling thread.
        SwingUtils.runLater(this::updateText);
    }

    private void updateText()
    {
        setText(chart.formatMaximum(chart.getMaximum()));
    }
}
