/*
 * Legend label that shows the chart's formatted heap maximum and refreshes itself whenever the
 * given measurement item reports a change.
 */
package com.zendeno.frontend.memory;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.data.MeasurementEvent;
import com.zendeno.core.data.MeasurementItem;
import com.zendeno.core.data.MeasurementListener;

import javax.swing.JLabel;

public class MaximumValueLabel extends JLabel implements MeasurementListener {

    private HeapMaximumChart chart;

    public MaximumValueLabel(MeasurementItem maximumValue, HeapMaximumChart chart) {
        this.chart = chart;
        // The text is set once before listening, so the label is filled even if no change ever
        // arrives.
        updateText();
        maximumValue.getListeners().addListener(this);
    }

    @Override
    public void measurementChanged(MeasurementEvent changeEvent) {
        // The event itself is not read; updateText is deferred through SwingUtils.runLater and
        // rereads the maximum.
        SwingUtils.runLater((Runnable) this::updateText);
    }

    private void updateText() {
        setText(chart.formatValue(chart.getMaximum()));
    }
}
