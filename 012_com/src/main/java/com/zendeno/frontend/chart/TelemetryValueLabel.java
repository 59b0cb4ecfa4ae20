/*
 * Shows the graph's label for the newest sample index of one data series. It fills in at
 * construction and again on every change event from the series' profile data, and it is left blank
 * while the series has no samples.
 */
package com.zendeno.frontend.chart;

import com.zendeno.core.data.DataEvent;
import com.zendeno.core.data.DataListener;
import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.Samples.SampleArray;

import javax.swing.JLabel;

public class TelemetryValueLabel extends JLabel implements DataListener
{
    private DataSeries series;
    private StandardGraph<?> view;

    public TelemetryValueLabel(DataSeries series, StandardGraph<?> view) {
        this.series = series;
        this.view = view;
        updateText();
        series.getProfileData().addListener(this);
    }

    public void onDataChanged(DataEvent e) {
        updateText();
    }

    private void updateText() {
        SampleArray array = series.getSampleArray();
        int size = array.size();
        if (size == 0) {
            setText("");
        }
        else {
            // The last entry of the index array belongs to the most recent sample.
            int index = array.getIndices()[size - 1];
            setText(view.getLabel(index));
        }
    }
}
