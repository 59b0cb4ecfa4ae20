/*
 * Connects the events view to its timeline chart: it creates the EventTimelinePanel as ruler, runs
 * the load in the background and hands the finished result to the panel. Construction calls init
 * and then subscribeEvents, and onInit creates the background task that refreshData needs.
 * Logarithmic scaling is read from and written to the probe configuration's logarithmic settings.
 * Those settings are fetched afresh on each call and also serve as the view settings.
 */
package com.zendeno.frontend.eventtimeline;

import com.zendeno.frontend.browser.events.EventBrowserPane;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.ui.widgets.chart.actions.LogScaleToggle;
import com.zendeno.frontend.events.LogarithmicCountsAction;
import com.zendeno.frontend.views.TimelineModel;
import com.zendeno.frontend.views.jfr.BackgroundDataTask;
import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.eventcalc.RefreshableView;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.LogarithmicViewSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.List;

/**
 * Shows the distribution of events along the time axis.
 */
public class EventTimelineView extends TimelineModel implements RefreshableView {

	private EventsView source;
	private BackgroundDataTask dataLoader;

	public EventTimelineView(EventsView source) {
		super(source.getEventsModel());
		this.source = source;

		init();
		subscribeEvents();
	}

	public EventsView getSource() {
		return source;
	}

	protected EventTimelinePanel createPanel() {
		return new EventTimelinePanel(this);
	}

	protected LogarithmicViewSettings createDataSource() {
		return ConfigManager.getInstance().getProbeConfig().getLogarithmicSettings();
	}

	@Override
	protected void onInit() {
		super.onInit();
		dataLoader = BackgroundDataTask.createEnabled(this);
	}

	@Override
	public void refreshData() {
		// Switches the host to the chrono tab before loading. When the load completes, the result
		// goes to the panel obtained from getContent.
		source.getHost().selectTab(EventBrowserPane.EventTab.CHRONO);
		
		dataLoader.whenDone(source.load(dataLoader),
			eventTimelineResult -> ((EventTimelinePanel) getContent()).showResult(eventTimelineResult));
	}

	@Override
	protected void addHeaders(List headers) {
		// Headers for the two exported columns: bin time and event count.
		headers.add("Time [ms]");
		headers.add("Count");
	}

	@Override
	protected boolean describeBin(int bin, List texts) {
		return ((EventTimelinePanel) getContent()).describeBin(bin, texts);
	}

	@Override
	protected boolean supportsFormat(ExportFormat format) {
		// Adds CSV to whatever formats the base type supports.
		return super.supportsFormat(format) || format == ExportFormat.CSV;
	}

	@Override
	public String getKey() {
		return "eventsTimeLine";
	}

	@Override
	protected String getDataKey() {
		return ConfigManager.getInstance().getProbeConfig().getViewSettings().getIdentifier();
	}

	@Override
	public ChartSettingsHolder.IntervalMode getIntervalMode() {
		// Only one interval can be selected at a time.
		return ChartSettingsHolder.IntervalMode.SINGLE_INTERVAL;
	}

	@Override
	protected boolean isSplitPaneAllowed() {
		return false;
	}

	@Override
	protected boolean isLogEnabled() {
		return createDataSource().isLogarithmicValues();
	}

	@Override
	protected void setLogEnabled(boolean enabled) {
		createDataSource().setLogarithmicValues(enabled);
	}

	@Override
	protected LogScaleToggle createLogToggle() {
		return new LogarithmicCountsAction(this);
	}

	@Override
	protected String getTitle() {
		return JfrMessages.getString("jfr.chrono.view.title");
	}

	@Override
	public void addExportColumns(List columns) {
		super.addExportColumns(columns);
		// The events view appends its own columns after the base columns.
		source.fillExportData(columns);
	}

	/**
	 * Disabling the panel replaces the events view's filter with a timeline filter that has no
	 * range.
	 */
	@Override
	public void refreshView() {
		((EventTimelinePanel) getContent()).onEnabledChanged(false);
	}

	@Override
	protected TimelineViewSettings getViewSettings() {
		return createDataSource();
	}

	@Override
	protected AbstractTimeRuler createRuler() {
		// Each call builds a new panel.
		return createPanel();
	}
}
