/*
 * Draws the chart of its originating view. Construction subscribes it to aggregation changes from
 * the originator's owner, activation adds it to its context's charts, and the settings check and
 * option count come from that context.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.TelemetryChart;

public class TelemetryPanel
extends TelemetryChart<FrontendContext> {

	public TelemetryPanel(
			final DataFeedChart<FrontendContext, ?> originator) {
		super(originator);

		TelemetryHelper.attachTo(this, originator);
	}

	@Override
	public void activate() {
		super.activate();

		TelemetryHelper.registerView(this);
	}

	@Override
	protected boolean hasSessionConf() {
		return TelemetryHelper.hasSessionConf(this);
	}

	@Override
	public int getOptionCount() {
		return TelemetryHelper.getOptionCount(this);
	}

}
