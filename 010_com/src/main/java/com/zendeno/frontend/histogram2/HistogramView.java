/*
 * Table view for a HistogramPage that manages the column's range filter on the page's QueryOwner.
 * New filters wrap a row source and request a page refresh when their callback fires. Lookups and
 * removals pass a fresh template from the page's createFilter. The page also fills the presenter,
 * display and panel roles.
 */
package com.zendeno.frontend.histogram2;

import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.ui.chart.table.rows.RowHost;
import com.zendeno.frontend.ui.chart.table.rows.filters.LongRowFilter;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowSource;
import com.zendeno.frontend.views.common.charts.ListPage;
import com.zendeno.frontend.views.common.charts.TableView;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;

public class HistogramView extends TableView {

	public HistogramView(HistogramPage page) {
		super(page);
		// init runs after super(page), so the getters below can already reach the page.
		init();
	}

	public HistogramPage getPage() {
		return (HistogramPage) super.getListPage();
	}

	@Override
	public MetricKind getMetricKind() {
		// The metric kind comes from the column's HistogramMetric, for example DURATION for
		// TIMESPAN.
		return getPage().getConfig().getMetricSpec().getMetric().getKind();
	}

	@Override
	protected void addFilter(RowSource f) {
		// The callback asks the page for a refresh whenever this filter runs it.
		getHost().addFilter(new HistogramFilter(getPage().getConfig(), f, () -> getPage().requestRefresh()));
	}

	@Override
	protected LongRowFilter findFilter() {
		// Passes a detached template together with the HistogramFilter class so the host can find
		// the live filter for this column.
		return getHost().findFilter(getPage().createFilter(), HistogramFilter.class);
	}

	protected QueryOwner getHost() {
		return getPage().getOwner();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Going inactive removes this column's filter from the host; becoming active adds nothing
		// back here.
		if (!active) getHost().removeFilter(getPage().createFilter());
	}

	@Override
	protected RowHost getRowHost() {
		return getHost();
	}

	@Override
	public ListPage getListPage() {
		return getPage();
	}

	@Override
	public HistogramPresenter getPresenter() {
		return getPage();
	}

	@Override
	public Display getDisplay() {
		return getPage();
	}

	@Override
	public Panel getPanel() {
		return getPage();
	}

}
