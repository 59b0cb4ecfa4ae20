/*
 * Standard chart that subscribes to session changes when created. It reports data only while a
 * session is open and takes its history length from the host's main panel.
 */
package com.zendeno.frontend.memory;

import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.chart.GraphContext;
import com.zendeno.frontend.chart.StandardGraph;

public class GraphPanel extends StandardGraph<FrontendHost> {

	public GraphPanel(GraphContext<FrontendHost, ?> context) {
		super(context);
		ViewHelper.attach(this, context);
	}

	protected boolean hasData() { return ViewHelper.hasDataSource(this); }

	protected int getHistoryLength() { return ViewHelper.getHistorySize(this); }
}
