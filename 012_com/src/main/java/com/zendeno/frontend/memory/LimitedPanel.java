/*
 * Differential chart for memory data that subscribes to session changes. While no session is open
 * it shows an empty legend and reports no data.
 */
package com.zendeno.frontend.memory;

import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.chart.DifferentialGraph;

import javax.swing.Box;

public class LimitedPanel extends DifferentialGraph<FrontendHost> {

	public LimitedPanel(MemoryViewBase context) {
		super(context);
		ViewHelper.attach(this, context);
	}

	protected Box buildLegend() {
		FrontendHost host = getHost();
		if(host.getSession() == null) {
			return Box.createHorizontalBox();
		}
		return super.buildLegend();
	}

	protected boolean hasData() { return ViewHelper.hasDataSource(this); }

	protected int getHistoryLength() { return ViewHelper.getHistorySize(this); }
}
