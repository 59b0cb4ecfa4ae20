/*
 * Base for the GC chart view. It registers its data source for event commands when constructed and
 * builds a GraphPanel as its chart. Refresh, visibility, sample limit and attach checks are
 * delegated to ViewHelper. Graph settings come from the current session, or from one shared empty
 * settings object when there is no session.
 */
package com.zendeno.frontend.memory;

import com.zendeno.core.data.telemetry.ProfileData;
import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.chart.BookmarkController;
import com.zendeno.frontend.view.graph.chart.GraphBookmarkController;
import com.zendeno.frontend.chart.GraphContext;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.config.settings.GcLegendPanel;
import com.zendeno.frontend.settings.GraphLegend;
import com.zendeno.frontend.settings.GraphSettings;
import com.zendeno.frontend.settings.ViewSettings2;
import com.zendeno.frontend.view.Context;
import com.zendeno.frontend.view.ViewContext;

public class GcViewBase extends GraphContext {

	/**
	 * This is returned whenever no session is open.
	 */
	private static final ViewSettings2 EMPTY_INFO = new ViewSettings2(null);

	public GcViewBase(Context context, ProfileData source, ViewContext<FrontendHost> handler) {
		super(context, source, handler);
		ViewHelper.registerListener(this);
	}

	protected GraphPanel createGraphPanel() { return new GraphPanel(this); }

	protected GraphLegend createSummary() {
		return new GcLegendPanel((FrontendHost) getHost(), getKey());
	}

	public void onShow() {
		super.onShow();
		refreshView();
	}

	public void onRefresh() {
		super.onRefresh();
		// Pulls new data unless in snapshot mode, then repaints the chart.
		ViewHelper.updateData(this);
	}

	public GraphSettings getSummary() {
		SessionConfig2 session = ((FrontendHost) getHost()).getSession();
		if(session == null) {
			return EMPTY_INFO;
		}
		return session.getGraphSettings(getKey());
	}

	protected BookmarkController createController() {
		return new GraphBookmarkController(this);
	}

	public void onAttach() {
		super.onAttach();
		// Requests telemetry only while the session is active, not frozen and not a snapshot.
		ViewHelper.checkAndRefresh(this);
	}

	public int getSampleLimit() {
		return ViewHelper.getSampleLimit(this);
	}

	public boolean isVisibleFor(String type) {
		return ViewHelper.isTelemetryVisible(type, this);
	}

	/**
	 * GcView casts getPanel to GraphPanel, which relies on this returning one.
	 */
	protected TimeUnits createPanel() { return createGraphPanel(); }
}
