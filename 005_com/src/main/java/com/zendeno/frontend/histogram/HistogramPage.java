/*
 * Hosts the histogram for one metric on the events view's histogram tab. onCreate builds the
 * HistogramLoader and onInit builds the background task, and refreshData needs both: it selects
 * the tab, runs the load and gives the result to the HistogramView. The logarithmic flag is stored
 * in the session's histogram settings, keyed by the selected event types and the metric's accessor
 * identifier. createFilter returns a filter with no range, which the view uses both to look up an
 * active filter and to reset the events view's filter.
 */
package com.zendeno.frontend.histogram;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.browser.events.EventBrowserPane;
import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.views.common.events.EventPage;
import com.zendeno.frontend.views.jfr.BackgroundDataTask;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.eventcalc.RefreshableView;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.JfrEventHistogramSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.List;

public class HistogramPage extends EventPage implements RefreshableView {

	private EventsView owner;
	private HistogramColumn metric;
	private BackgroundDataTask asyncRunner;
	private HistogramLoader loader;

	public HistogramPage(EventsView owner, HistogramColumn metric) {
		super(owner.getEventsModel());
		this.owner = owner;
		this.metric = metric;
		setTitle(metric.getDescribable().getName());
		subscribeEvents();
	}

	public HistogramColumn getMetric() {
		return metric;
	}

	public EventsView getOwner() {
		return owner;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Created in onCreate, so refreshData only works after this hook has run.
		loader = new HistogramLoader(owner, metric);
	}

	@Override
	protected void onInit() {
		super.onInit();
		asyncRunner = BackgroundDataTask.createEnabled(this);
	}

	@Override
	protected boolean isLogEnabled() {
		return getSettings().getEventSettings().isSelected(getEvents(), getIdentifier());
	}

	@Override
	protected void setLogEnabled(boolean selected) {
		getSettings().getEventSettings().setSelected(getEvents(), getIdentifier(), selected);
	}

	private List<EventEntry> getEvents() {
		return owner.getHost().getSelectedAccessors();
	}

	private String getIdentifier() {
		return metric.getAccessorKey().getIdentifier();
	}

	protected HistogramView createView() {
		return new HistogramView(this);
	}

	protected JfrEventHistogramSettings getSettings() {
		return getSession().getHistogramSettings();
	}

	@Override
	protected String getMetricName() {
		return metric.getMetric().getName();
	}

	@Override
	public void refreshData() {
		owner.getHost().selectTab(EventBrowserPane.EventTab.HISTOGRAMS);
		
		// The result is cast to HistogramView, the type that createView builds.
		asyncRunner.whenDone(loader.load(asyncRunner), result -> ((HistogramView) getContent()).showHistogram(result));
	}

	@Override
	protected String getDataKey() {
		// The data key comes from the probe configuration's view settings, the same source the
		// timeline view uses.
		return ConfigManager.getInstance().getProbeConfig().getViewSettings().getIdentifier();
	}

	public HistogramFilter createFilter() {
		return new HistogramFilter(metric, null);
	}

	@Override
	public void refreshView() {
		((HistogramView) getContent()).onEnabledChanged(false);
	}

	@Override
	protected TimelineViewSettings getViewSettings() {
		return getSettings();
	}

	@Override
	protected AbstractTimeRuler createRuler() {
		return createView();
	}
}
