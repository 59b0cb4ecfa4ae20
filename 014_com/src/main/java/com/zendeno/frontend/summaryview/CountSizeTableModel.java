/*
 * Table model for object statistics that shows a primary and a secondary measure; isCountMode
 * decides whether instance count or shallow size is primary. defineColumns lays out a row-source
 * column, a sortable TimeColumn for the primary value, optional extra columns and a CountColumn
 * for the secondary value, and the two bar renderers are looked up from those columns by class.
 * filterRows drops filtered rows and in the same pass computes the maximum and totals, which it
 * pushes into the count renderer as scale and percent base, so bars are scaled only after a filter
 * pass. Subclasses supply filtering and the row-source column, and may rescale totals and maxima.
 */
package com.zendeno.frontend.summaryview;

import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.ui.widgets.data.ValueKind;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.summaryview.columns.CountColumn;
import com.zendeno.frontend.summaryview.columns.TextColumn;
import com.zendeno.frontend.summaryview.columns.TimeColumn;
import com.zendeno.view.ChartProvider;
import com.zendeno.view.MeasureProvider;
import com.zendeno.view.config.option.SizeMetric;
import com.zendeno.view.config.option.UnitScale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableCellRenderer;

public abstract class CountSizeTableModel extends SortableTableModel {

	public CountSizeTableModel(TableView owner) {
		super(owner);
	}
	
	public abstract long valueOf(Object primaryValue);

	protected abstract boolean isFiltered(ObjectStats row);

	protected abstract ColumnDefinition<ObjectStats> getRowSource();

	public abstract int getPrimaryColumn();
	public abstract int getSecondaryColumn();
	
	@Override
	public TableView<SessionFrame, ?> getOwner() {
		return super.getOwner();
	}
	
	protected ObjectStats toRow(Object row) {
		return (ObjectStats) row;
	}
	
	/** Column collection */

	@Override
	protected void defineColumns(List columns) {
		super.defineColumns(columns);
		columns.add(getRowSource().setExportable(true).setSearchable(true));
		// Primary and secondary titles follow the current mode; onDataChanged renames both columns
		// when the mode changes.
		columns.add(mergeColumn(new TimeColumn(getPrimaryTitle(), this).setSortable(true)));
		addExtraColumns(columns);
		columns.add(mergeColumn(new CountColumn(getSecondaryTitle(), this)));
	}

	/**
	 * Override me 
	 */
	protected void addExtraColumns(List<ColumnDefinition<ObjectStats>> columns) {
	}
	
	
	/** Statistics */
	
	@Override
	public void clearRows() {
		// Only the totals are reset here; maxValue and the renderer settings change on the next
		// filterRows.
		primaryTotal = 0;
		secondaryTotal = 0;
		super.clearRows();
	}
	
	@Override
	public void setRows(ArrayList rows) {
		// Value sources are set before the rows reach the superclass; in count mode the count
		// renderer gets null and the size renderer the chart type, and in size mode the reverse.
		getCountRenderer().setValueSource(getSizeTotal());
		getSizeRenderer().setValueSource(getCountTotal());
		super.setRows(rows);
	}

	/** Renderers */
	
	public BarCellRenderer getCountRenderer() {
		return getCountHeader().getRenderer2();
	}
	
	private TimeColumn getCountHeader() {
		return findColumn(TimeColumn.class);
	}
		
	private BarCellRenderer getSizeRenderer() {
		return getSizeHeader().getRenderer2();
	}
	

	private CountColumn getSizeHeader() {
		return findColumn(CountColumn.class);
	}
	
	public UnitScale getCountTotal() {
		return isCountMode() ? getPrimaryData().getChartType() : null;
	}

	public UnitScale getSizeTotal() {
		return isCountMode() ? null : getPrimaryData().getChartType();
	}



	public long getPrimaryValue(ObjectStats row) {
		// Count mode makes instance count primary and shallow size secondary; size mode swaps
		// them.
		return isCountMode() ? row.getInstanceCount() : row.getShallowSize();
	}

	public long getSecondaryValue(ObjectStats row) {
		return isCountMode() ? row.getShallowSize() : row.getInstanceCount();
	}

	protected String getPrimaryTitle() {
		return isCountMode() ? getCountTitle() : getSizeTitle();
	}

	protected String getSecondaryTitle() {
		return isCountMode() ? getSizeTitle() : getCountTitle();
	}


	public ValueKind getPrimaryFormat() {
		return isCountMode() ? ValueKind.COUNT : ValueKind.SIZE;
	}
	
	protected ValueKind getSecondaryFormat() {
		return isCountMode() ? ValueKind.SIZE : ValueKind.COUNT;
	}


	private MeasureProvider getModeData() {
		return (MeasureProvider) getOwner().getSelectedObject();
	}
	
	protected String getCountTitle() {
		return "Instance count";
	}

	protected String getSizeTitle() {
		return "Size";
	}

	public boolean isCountMode() {
		// When the owner frame's canQuit returns false, count mode is used whatever measure is
		// selected.
		if (!((SessionFrame) getOwner().getOwnerFrame()).canQuit()) return true;
		return getModeData().getPrimaryMeasure() == SizeMetric.COUNT;
	}
	
	private ChartProvider getPrimaryData() {
		return (ChartProvider) getOwner().getSelectedObject();
	}
	

	public TableCellRenderer getBarRenderer() {
		return ((TextColumn)findColumn(TextColumn.class)).getRenderer();
	}
	
	@Override
	public TableCellRenderer getCellRenderer(int columnIndex) {
		return super.getCellRenderer(columnIndex);
	}

	@Override
	protected ArrayList filterRows(ArrayList rows) {
		// max starts at 1, so the scale is at least 1 even when every row is filtered out or all
		// values are 0.
		long max = 1;
		long primaryTotal = 0;
		long secondaryTotal = 0;
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			ObjectStats row = (ObjectStats) iterator.next();
			// Removing through the iterator filters the list in place while it is being walked.
			if (isFiltered(row)) {
				iterator.remove();
			} else {
				long value = getPrimaryValue(row);
				max = Math.max(max, value);
				primaryTotal += value;
				secondaryTotal += getSecondaryValue(row);
			}
		}
		this.maxValue = max;
		BarCellRenderer countRenderer = getCountRenderer();
		countRenderer.setValueMode(getPrimaryFormat());
		// Example: two kept rows with primary values 3 and 7 give max 7 and total 10, so the count
		// renderer gets percent base 10 and scale 7 after the scaleTotal and scaleMax hooks; an
		// empty list gives base 1 and scale 1.
		countRenderer.setPercentBase(Math.max(1, scaleTotal(primaryTotal)));
		countRenderer.setScale(scaleMax(max), 0);
		// Only the value kind is set on the size renderer; its scale and percent base are not set
		// here.
		getSizeRenderer().setValueMode(getSecondaryFormat());
		this.primaryTotal = primaryTotal;
		this.secondaryTotal = secondaryTotal;
		return rows;	
	}
	
	protected long getMaxValue() {
		return maxValue;
	}

	/**
	 * Override me
	 */
	protected long scaleTotal(long combinedTotal) {
		// Identity by default; an override changes the percent base while primaryTotal keeps the
		// raw sum.
		return combinedTotal;
	}

	/**
	 * Override me
	 */
	protected long scaleMax(long max) {
		return max;
	}

	@Override
	public void onDataChanged() {
		// Column names are refreshed after this call, so the titles follow a switch between count
		// and size mode.
		super.onDataChanged();
		
		((TimeColumn)findColumn(TimeColumn.class)).setName(getPrimaryTitle());
		((CountColumn)findColumn(CountColumn.class)).setName(getSecondaryTitle());
	}
	
	/** Statistics data */

	private long maxValue;
	/**
	 * Sum of primary values over the rows kept by the last filterRows, taken before scaleTotal;
	 * clearRows resets it.
	 */
	private long primaryTotal;
	private long secondaryTotal;

	@Override
	protected Object convertRow(Object row) {
		return toRow(row);
	}

	public long getPrimaryTotal() {
		return primaryTotal;
	}

	public long getSecondaryTotal() {
		return secondaryTotal;
	}
}
