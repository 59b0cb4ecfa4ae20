/*
 * Base for the memory chart view. It registers its data source for event commands at construction
 * and delegates data refresh, visibility, sample limit and attach checks to ViewHelper. The first
 * and second buttons stay disabled from the moment the view is shown until its next refresh.
 * Settings come from the current session, or from one shared empty settings object when there is
 * none.
 */
package com.zendeno.frontend.memory;

import com.zendeno.frontend.FrontendHost;
import com.zendeno.frontend.chart.BookmarkController;
import com.zendeno.frontend.view.graph.chart.GraphBookmarkController;
import com.zendeno.frontend.chart.GraphController;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.settings.GraphSettings;
import com.zendeno.frontend.settings.GraphTypePanel;
import com.zendeno.frontend.settings.GraphLegend;
import com.zendeno.frontend.config.settings.MemoryViewSettings;
import com.zendeno.frontend.view.Context;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.core.data.telemetry.ProfileData;

public class MemoryViewBase extends GraphController {

	private static final MemoryViewSettings EMPTY_INFO = new MemoryViewSettings(null);

	public MemoryViewBase(Context context, ProfileData source, ViewContext<FrontendHost> handler) {
		super(context, source, handler);
		ViewHelper.registerListener(this);
	}

	public void onShow() {
		super.onShow();
		refreshView();
		// These stay off until onRefresh enables them again.
		getFirstButton().setEnabled(false);
		getSecondButton().setEnabled(false);
	}

	public void onRefresh() {
		super.onRefresh();
		getFirstButton().setEnabled(true);
		getSecondButton().setEnabled(true);
		// The controller is updated before the data is pulled and the chart repainted.
		updateController();
		ViewHelper.updateData(this);
	}

	public void onAttach() {
		super.onAttach();
		ViewHelper.checkAndRefresh(this);
	}

	public boolean isVisibleFor(String type) {
		return ViewHelper.isTelemetryVisible(type, this);
	}

	public int getSampleLimit() {
		return ViewHelper.getSampleLimit(this);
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

	protected LimitedPanel createGraph() {
		// createPanel uses this. MemoryView overrides it to add the limit line.
		return new LimitedPanel(this);
	}

	protected GraphLegend createSummary() {
		return new GraphTypePanel((FrontendHost) getHost(), getKey());
	}

	protected TimeUnits createPanel() { return createGraph(); }
}
