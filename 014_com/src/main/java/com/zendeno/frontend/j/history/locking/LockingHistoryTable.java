/*
 * Builds the table model for the locking history view and decides which monitor entries it shows.
 * defineColumns reads the history and the showOwnerColumn flag to lay out the columns. Each entry
 * passes through applyFilters, then filterEntry, which applies the thread-state and
 * minimum-duration settings from the history before the superclass filters run. setRows updates
 * the unit of each duration column's chart before the new rows reach the superclass.
 */
package com.zendeno.frontend.j.history.locking;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.calltree.ThreadState;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.FilterableTreeModel2;
import com.zendeno.frontend.j.history.locking.columns.DurationColumn;
import com.zendeno.frontend.j.history.locking.columns.MonitorClassColumn;
import com.zendeno.frontend.j.history.locking.columns.MonitorIdColumn;
import com.zendeno.frontend.j.history.locking.columns.OwningThreadColumn;
import com.zendeno.frontend.j.history.locking.columns.TimeColumn;
import com.zendeno.frontend.j.history.locking.columns.TypeColumn;
import com.zendeno.frontend.j.history.locking.columns.WaitingThreadColumn;

import java.util.ArrayList;
import java.util.List;

public class LockingHistoryTable extends FilterableTreeModel2 {

	private boolean showOwnerColumn;

	private LockingHistory history;

	public LockingHistoryTable(LockingHistory history, boolean showOwnerColumn) {
		super(history);

		this.history = history;
		this.showOwnerColumn = showOwnerColumn;

		// Runs only after both history and showOwnerColumn are assigned.
		initSort();
	}

	@Override
	protected boolean needsSortInit() {
		return false;
	}

	/**
	 * The columns come in this order: Time (sortable and exportable), Duration, Type, Monitor ID,
	 * Monitor Class, Waiting Thread, and Owning Thread only when showOwnerColumn is true. Only the
	 * last four are passed through addFilter.
	 */
	@Override
	protected void defineColumns(List columns) {
		super.defineColumns(columns);
		SessionFrame context = (SessionFrame) history.getSessionFrame();
		columns.add(new TimeColumn(context).setSortable(true).setExportable(true));
		columns.add(new DurationColumn(history));
		columns.add(new TypeColumn());
		columns.add(addFilter(new MonitorIdColumn()));
		columns.add(addFilter(new MonitorClassColumn(context)));
		columns.add(addFilter(new WaitingThreadColumn(context)));
		if (showOwnerColumn)
			columns.add(addFilter(new OwningThreadColumn(context)));
	}
	
	/**
	 * The tree table is refreshed only when the flag actually changes, so setting true when it is
	 * already true does nothing.
	 */
	public void setShowOwnerColumn(boolean showOwnerColumn) {
		boolean changed = this.showOwnerColumn != showOwnerColumn;
		this.showOwnerColumn = showOwnerColumn;
		
		if (changed) {
			getTreeTable().refresh();
		}
	}

	/**
	 * Returning null drops the entry. A WAITING filter keeps only WAITING state and a BLOCKING
	 * filter keeps only BLOCKED state; ALL and any other filter value let every state through.
	 */
	protected MonitorEntry filterEntry(MonitorEntry entry) {
		HistorySettings historySettings = (HistorySettings) history.getHistorySettings();
		ThreadState state = entry.getState();
		ThreadFilter threadFilter = (ThreadFilter) historySettings.getThreadFilter();
		if (threadFilter != ThreadFilter.ALL) {
			if (threadFilter == ThreadFilter.WAITING && state != ThreadState.WAITING)
				return null;
			if (threadFilter == ThreadFilter.BLOCKING && state != ThreadState.BLOCKED)
				return null;
		}
		// A minimum of 0 turns the duration check off.
		int minimumDuration = historySettings.getMinDuration();
		if (minimumDuration != 0) {
			// Integer division truncates: a duration of 2500 becomes 2, and with a minimum of 3
			// the entry is dropped.
			long actualDuration = entry.getDuration() / 1000;
			if (actualDuration < minimumDuration)
				return null;
		}
		// Calls super.applyFilters directly, because this class's applyFilters routes back to
		// filterEntry and would recurse.
		return (MonitorEntry) super.applyFilters(entry);
	}

	protected MonitorEntry toEntry(Object roleInstance) {
		return (MonitorEntry) roleInstance;
	}

	@Override
	public void setRows(ArrayList rows) {
		// Chart units are updated before the rows are handed on, so the new rows render in the
		// current unit.
		refreshDurationColumns();
		super.setRows(rows);
	}

	public void refreshDurationColumns() {
		List<ColumnDefinition> columns = getColumns();
		for (ColumnDefinition c : columns) {
			if (c instanceof DurationColumn)
				((DurationColumn)c).refreshChart();
		}
	}

	@Override
	protected Object applyFilters(Object roleInstance) {
		return filterEntry((MonitorEntry) roleInstance);
	}

	@Override
	protected Object toValue(Object roleInstance) {
		return toEntry(roleInstance);
	}


}
