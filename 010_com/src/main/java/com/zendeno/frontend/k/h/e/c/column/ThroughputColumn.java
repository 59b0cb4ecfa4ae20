/*
 * Long-valued column that reads each event's throughput and keeps its renderer's rate up to date.
 * It is built on a ThroughputModel, and getModel, getViewModel and refresh all rely on that model
 * type; refresh takes the session snapshot's total, runs it through the model's rate calculator
 * and pushes the result into the ThroughputRenderer. The field name, refresh mode and unit
 * returned here are what ColumnFilter reads when it wraps this column.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.settings.modes.RefreshMode;
import com.zendeno.core.settings.modes.RefreshModes;
import com.zendeno.frontend.ui.table.ThroughputRenderer;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.Refreshable;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.EventTable;
import com.zendeno.frontend.k.h.hotspot.ThroughputModel;

import javax.swing.table.TableCellRenderer;

/**
 * 
 * Column to display the throughput
 */
public class ThroughputColumn extends LongColumn implements Refreshable {

	
	/**
	 * Constructor
	 */
	public ThroughputColumn(ThroughputModel model) {
		super(ProbeMessages.getString("throughput.column"), model);
	}

	@Override
	public ColumnType getType() {
		return ColumnType.THROUGHPUT;
	}
	
	public ThroughputRenderer getThroughputRenderer() {
		// Casts the inherited renderer, so this column's renderer must be a ThroughputRenderer or
		// the call throws ClassCastException.
		return (ThroughputRenderer) super.getRenderer();
	}
	
	public long getThroughput(ProbeEvent event) {
		return event.getThroughput();
	}

	protected ThroughputModel getViewModel() {
		return (ThroughputModel) super.getModel();
	}
	
	@Override
	public void refresh() {
		ThroughputModel model = getViewModel();
		getThroughputRenderer().setRate(model.getRateCalculator().calculateRate(model.getSession().getSnapshot().getTotal()));
	}

	@Override
	public String getLabel() {
		return ProbeMessages.getString("event.throughput");
	}
	
	@Override
	public String getFieldName() {
		return "throughput";
	}

	@Override
	public StatisticsUnit getValueType() {
		return StatisticsUnit.SIZE;
	}
	
	@Override
	public RefreshMode getAlignment() {
		return RefreshModes.AUTOMATIC;
	}
	
	@Override
	public MetricKind getAggregation() {
		return MetricKind.MEMORY;
	}
	
	@Override
	protected EventTable getModel() {
		return getViewModel();
	}
	
	@Override
	public long getLongValue(Object value) {
		// Casts the value to ProbeEvent; non-event values fail the cast.
		return getThroughput((ProbeEvent) value);
	}

	@Override
	public TableCellRenderer getRenderer() {
		return getThroughputRenderer();
	}
	
}
