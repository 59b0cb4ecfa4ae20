/*
 * Adapts a probe table column into a chart series for range filtering: title, filter name, refresh
 * mode, unit and per-event values all come from the wrapped column. A value is read by casting the
 * row object to ProbeEvent and asking the column for its long value.
 */
package com.zendeno.frontend.views.probes.hotspot.filter;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.settings.modes.RefreshMode;
import com.zendeno.frontend.ui.table.columns.filter.range.ChartData;
import com.zendeno.frontend.ui.table.columns.filter.range.ChartSeries;
import com.zendeno.frontend.ui.table.columns.filter.range.SeriesKey;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.k.h.e.c.column.AbstractProbeColumn;

public class ColumnFilter extends ChartSeries {

	private final AbstractProbeColumn column;
	private final Runnable callback;
	
	public ColumnFilter(AbstractProbeColumn column, ChartData data) {
		this(column, data, null);
	}
	
	public ColumnFilter(AbstractProbeColumn column, ChartData data, Runnable callback) {
		super(data, callback);
		this.column = column;
		this.callback = callback;
	}
	
	@Override
	public String getColumnTitle() {
		return column.getTitle();
	}

	@Override
	public String getFilterName() {
		// Example: a column whose field name is throughput gets the filter name throughputFilter.
		return column.getFieldName() + "Filter";
	}

	@Override
	public boolean isEquivalent(SeriesKey key) {
		// Equivalence is identity of the wrapped column, so two filters on the same column
		// instance match and filters on different instances never do.
		return key instanceof ColumnFilter ? ((ColumnFilter)key).column == column : false;
	}
	
	@Override
	public void runCallback() {
		if (callback != null)
			callback.run();
	}
	
	protected long getValue(ProbeEvent event) {
		return column.getLongValue(event);
	}

	@Override
	protected RefreshMode getRefreshMode() {
		return column.getAlignment();
	}

	@Override
	protected StatisticsUnit getUnit() {
		return column.getValueType();
	}

	@Override
	protected long getValue(Object value) {
		return getValue((ProbeEvent) value);
	}
}
