/*
 * Label showing the panel's limit, formatted by that panel. It sets its text once when built and
 * again whenever the given series reports a value change.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.SeriesEvent;
import com.zendeno.core.data.SeriesListener;

import javax.swing.JLabel;

public class MaxLabel extends JLabel implements SeriesListener {

	private LimitedGraphPanel panel;

	public MaxLabel(DataSeries series, LimitedGraphPanel panel) {
		this.panel = panel;
		updateText();
		series.getListeners().addListener(this);
	}

	public void onValueChanged(SeriesEvent event) { updateText(); }

	private void updateText() {
		setText(panel.formatValue(panel.getMaxValue()));
	}
}
