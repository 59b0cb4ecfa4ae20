/*
 * Shows one metric series of a ViewHost as a chart. Construction registers the series and the view
 * on the owner's event bus, and detachView removes both, so a view that is never detached stays
 * registered. beginUpdate is called in registerView, the series is first updated on activation,
 * and later reloads wait for the bus's pending flag. The drawing panel is a TelemetryPanel and the
 * data source a BookmarkTimeline.
 */
package com.zendeno.frontend.probeview;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.view.settings.TimelineViewSettings;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.settings.session.SessionSettingsView;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.bookmarks.BookmarkTimeline;

public class TelemetryView
extends DataFeedChart<FrontendContext, SessionSettingsView>
implements TelemetryProvider, FeatureKeys {

	public TelemetryView(
			final ViewHost model, final MetricSeries telemetry,
			final DetailColumn<FrontendContext> column) {
		super(model, telemetry, column);

		TelemetryHelper.registerListeners(this);
	}

	public ViewHost getModel() {
		return (ViewHost)super.getParentGroup();
	}

	protected TelemetryPanel createPanel() {
		return new TelemetryPanel(this);
	}

	@Override
	public ViewPanel.ViewDataSource<SessionSettingsView> getSettingsViewFactory() {
		// The factory builds a new settings view each time it is called.
		return () -> TelemetryHelper.createTableModel(this);
	}

	@Override
	public void registerView() {
		super.registerView();

		// Updating begins only after the superclass has registered the view.
		beginUpdate();
	}

	@Override
	public void onActivate() {
		super.onActivate();

		TelemetryHelper.onFirstShow(this);
	}

	@Override
	public void detachView() {
		super.detachView();

		TelemetryHelper.unregisterListeners(this);
	}

	@Override
	public TimelineViewSettings createDataModel() {
		// Settings come from the global probe configuration, not from this view.
		return TelemetryHelper.getSessionConfig();
	}

	@Override
	protected ChartDataSource createDataSource() {
		return new BookmarkTimeline(this);
	}

	@Override
	public void refresh() {
		super.refresh();

		TelemetryHelper.refreshPanel(this);
	}

	@Override
	public int getViewIndex() {
		return TelemetryHelper.getSessionState(this);
	}


	@Override
	public boolean isFeatureEnabled(final String feature) {
		return TelemetryHelper.isTelemetryTab(feature, this);
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		// Runs after the superclass layout: with hasSideBar false here the border is TOP, and
		// subclasses returning true get a CENTER one.
		TelemetryHelper.setBorderCentered(this, hasSideBar());
	}

	protected boolean hasSideBar() {
		return false;
	}

	@Override
	protected void fillMenu(final MenuBuilder builder) {
		TelemetryHelper.addMenuItems(builder, getModel());

		super.fillMenu(builder);
	}

	@Override
	protected void fillToolBar(final ToolBarBuilder builder) {
		TelemetryHelper.addToolBarItems(builder, getModel());

		super.fillToolBar(builder);
	}

	@Override
	protected AbstractTimeRuler createViewPanel() {
		return createPanel();
	}

	/**
	 * getModel uses super.getParentGroup, so this override does not recurse.
	 */
	@Override
	public FilterSectionPanel getParentGroup() {
		return getModel();
	}

}
