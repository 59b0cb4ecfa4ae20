/*
 * Page that shows a time-based chart of query rows for one QueryOwner. After the base init, an
 * AsyncLoader is created. refresh switches the owner's store to CHRONO mode, runs the owner's
 * query through that loader, and hands the result to the ChronoView. Filter changes go to both the
 * base page and the owner.
 */
package com.zendeno.frontend.chrono;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.views.ChronoSettings;
import com.zendeno.config.views.PageSettings;
import com.zendeno.frontend.model.events.ViewType;
import com.zendeno.frontend.histogram.ChartModel;
import com.zendeno.frontend.views.common.charts.PageBase;
import com.zendeno.frontend.views.jfr.AsyncLoader;
import com.zendeno.frontend.views.jfr.aggregation.Pageable;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;

import java.util.List;

public class ChronoPage extends PageBase implements Pageable {
	private QueryOwner owner;

	private AsyncLoader refresher;

	public ChronoPage(QueryOwner owner) {
		super(owner.getContext());
		this.owner = owner;
		// initPage runs from the constructor after owner is assigned, so page setup can already
		// reach getOwner.
		initPage();
	}

	public QueryOwner getOwner() {
		return owner;
	}

	protected ChronoView createView() {
		return new ChronoView(this);
	}

	@Override
	protected ChronoSettings createSettings() {
		return GlobalSettings.getInstance().getPreferences().getChronoSettings();
	}

	@Override
	protected void init() {
		super.init();
		// createAndWait blocks until the loader exists; refresh uses this loader, so it needs init
		// to have run first.
		refresher = AsyncLoader.createAndWait(this);
	}

	@Override
	public void refresh() {
		// The store mode is set before loading so the query runs in chrono mode rather than
		// another view's mode.
		owner.getStore().setMode(ViewType.Mode.CHRONO);
		refresher.load(owner.getQuery(), result -> ((ChronoView) getView()).showResult(result));
	}

	@Override
	public void setFilters(List filters) {
		super.setFilters(filters);
		// Forwarding to the owner keeps the query side in step with the filters the page displays.
		owner.setFilters(filters);
	}

	@Override
	protected PageSettings getPageSettings() {
		return createSettings();
	}

	@Override
	protected ChartModel getChartModel() {
		// A new ChronoView is built on every call rather than reused.
		return createView();
	}

}
