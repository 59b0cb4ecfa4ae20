/*
 * Garbage collector activity metric with a single series in percent, so the inherited unit factor
 * is 100 and labels read "%". applyResult is empty, so telemetry responses do not fill the entry
 * here.
 */
package com.zendeno.core.statistics2;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class GcStatistics extends Metric {

	public GcStatistics(SnapshotSource host) {
		super(host, SnapshotSession.GC_STATISTICS);
	}

	@Override
	public SeriesType getSeries() {
		return GcType.ACTIVITY;
	}

	@Override
	protected void createSeries() {
		addEntry(new SeriesEntry(this, GcType.ACTIVITY));
	}

	@Override
	public Unit getUnit() {
		return Unit.PERCENT;
	}

	@Override
	protected void applyResult(TelemetryResponse telemetryResponse) {
	}

	/**
	 * Single series type with sort index 0; its label and toString both return the description.
	 */
	protected enum GcType implements SeriesType {
		ACTIVITY("Garbage collector activity", "activity", new Color(0, 255, 0), 0),
		;


		private String description;
		private String key;
		private Color color;
		private Integer id;

		private GcType(String description, String key, Color color, Integer id) {
			this.description = description;
			this.key = key;
			this.color = color;
			this.id = id;
		}

		public String toString() {
			return description;
		}

		@Override
		public Color getColor() {
			return color;
		}

		@Override
		public String getLabel() {
			return description;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public Integer getSortIndex() {
			return id;
		}

	}

}
