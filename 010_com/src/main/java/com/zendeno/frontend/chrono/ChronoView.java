/*
 * Row-based chart view for a ChronoPage. It builds ChronoSamplers bound to the page's owner, uses
 * that owner as its row host, and returns the page for every host, presenter, display and panel
 * role. This makes the page the single object behind all of them.
 */
package com.zendeno.frontend.chrono;

import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.histogram.Panel;
import com.zendeno.frontend.ui.chart.table.rows.RowHost;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowFilter;
import com.zendeno.frontend.ui.chart.table.rows.filters.RowSource;
import com.zendeno.frontend.views.common.charts.PageBase;
import com.zendeno.frontend.views.common.charts.RowsView;
import com.zendeno.frontend.views.common.pages.PageHost;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;

import org.openjdk.jmc.common.item.IItem;

public class ChronoView extends RowsView<IItem> {

	public ChronoView(ChronoPage page) {
		super(page);
		// init runs after super(page), so the getters below can already resolve the page.
		init();
	}

	@Override
	protected RowFilter<IItem> createSampler(RowSource source, long latency, Runnable filterRunner) {
		// Each sampler is tied to the page's current QueryOwner, which it needs to read and
		// convert times.
		return new ChronoSampler(getRoot(), source, latency, filterRunner);
	}

	public ChronoPage getChronoPage() {
		// Casts the base page; the view is only constructed with a ChronoPage, so the cast holds.
		return (ChronoPage) super.getPageBase();
	}

	protected QueryOwner getRoot() {
		return getChronoPage().getOwner();
	}

	@Override
	protected RowHost getHost() {
		return getRoot();
	}

	@Override
	public PageBase getPageBase() {
		return getChronoPage();
	}

	@Override
	public PageHost getPageHost() {
		return getChronoPage();
	}

	@Override
	public HistogramPresenter getPresenter() {
		return getChronoPage();
	}

	@Override
	public Display getDisplay() {
		return getChronoPage();
	}

	@Override
	public Panel getPanel() {
		return getChronoPage();
	}

}
