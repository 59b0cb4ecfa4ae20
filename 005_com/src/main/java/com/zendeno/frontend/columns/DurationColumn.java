/*
 * A calculated column whose cells show durations through a TimeCellRenderer, with MICROSECOND as
 * its unit and DURATION as its column type. The renderer's display unit comes from
 * getConfig().resolve over the column's records and display unit. That unit is set once in
 * initialize, after the superclass setup, and again on every refresh call.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.settings3.HistogramColumn;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.eventcalc.EventsView;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class DurationColumn extends CalculatedColumn implements Refreshable {
	
	public DurationColumn(String name, HistogramColumn source, EventsView context) {
		super(name, source, context);
	}
	
	@Override
	protected IUnit getUnit() {
		return UnitLookup.MICROSECOND;
	}

	@Override
	public ColumnType getType() {
		return ColumnType.DURATION;
	}
	
	public TimeCellRenderer renderer() {
		// The cast assumes the superclass renderer is a TimeCellRenderer; any other renderer makes
		// this throw ClassCastException, and refresh and getCellRenderer both rely on it.
		return (TimeCellRenderer)super.getCellRenderer();
	}

	@Override
	protected void initialize() {
		super.initialize();
		refresh();
	}

	@Override
	public void refresh() {
		renderer().setUnit(getConfig().resolve(getRecords(), getDisplayUnit()));
	}

	@Override
	public TableCellRenderer getCellRenderer() {
		return renderer();
	}
}
