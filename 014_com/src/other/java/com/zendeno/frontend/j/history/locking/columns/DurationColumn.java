/*
 * Shows each entry's duration, using the same value for display and for the aggregate. The
 * TimeCellRenderer created here is kept in chartPanel so that refreshChart can later push the
 * owning history's chart unit into it.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.stacktrace.TimeCellRenderer;
import com.zendeno.frontend.views.history.locking.LockingHistory;

public class DurationColumn extends AbstractColumn {

	private TimeCellRenderer chartPanel;

	private LockingHistory owner;

	public DurationColumn(LockingHistory owner) {
		super("Duration");
		this.owner = owner;
	}

	@Override
	public Long getValue(MonitorEntry entry) {
		return getDuration(entry);
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.CUSTOM;
	}

	@Override
	protected HighlightTableCellRenderer createRenderer() {
		// Keeps the renderer so refreshChart can reach it; refreshChart needs this to have run
		// first.
		chartPanel = new TimeCellRenderer();
		return chartPanel;
	}

	@Override
	protected int getDefaultWidth() {
		return 100;
	}

	@Override
	protected int getRowHeightFactor() {
		return 2;
	}

	@Override
	public CalculationMode getCalculationMode() {
		return CalculationMode.CALCULATE;
	}

	/**
	 * Both getValue and computeAggregate use this single source, so overriding it changes both.
	 */
	protected long getDuration(MonitorEntry entry) {
		return entry.getDuration();
	}

	public void refreshChart() {
		chartPanel.setUnit(owner.getChartSettings().getUnit());
	}

	@Override
	protected long computeAggregate(Object listEntry) {
		MonitorEntry entry = (MonitorEntry)listEntry;
		return getDuration(entry);
	}

}
