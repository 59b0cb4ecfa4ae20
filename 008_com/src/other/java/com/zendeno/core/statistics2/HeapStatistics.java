/*
 * Heap metric with committed, free and used byte series, the committed one being selected. A heap
 * size travels ahead of the series data: write always emits it, while read takes it only for
 * versions 14 and later and otherwise keeps the current value. The scale of 1000 lowers the
 * inherited byte label thresholds by that factor, so a value of 1000 is already labelled "MB".
 */
package com.zendeno.core.statistics2;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapStatistics extends Metric {

	/**
	 * Stays -1 until a value is set or read.
	 */
	private int heapSize = -1;

	public HeapStatistics(SnapshotSource host) {
		super(host, SnapshotSession.HEAP_STATISTICS);
	}

    public int getHeapSize() {
        return heapSize;
    }

    public void setHeapSize(int heapSize) {
        this.heapSize = heapSize;
    }

    @Override
	public SeriesType getSeries() {
		return HeapType.USED;
	}

	@Override
	protected void createSeries() {
		addSelected(new SeriesEntry(this, HeapType.TOTAL));
		addEntry(new SeriesEntry(this, HeapType.FREE));
		addEntry(new SeriesEntry(this, HeapType.USED));
	}

	@Override
	public Unit getUnit() {
		return Unit.BYTES;
	}

	@Override
	public float getScale() {
		return 1000;
	}

    @Override
    public boolean read(DataInput in, int jvmtiVersion) throws IOException {
        if (in == null) {
            return false;
        }
        // Before version 14 no heap size is read and the field keeps its value; the read then
        // continues with the base series data.
        if (jvmtiVersion >= 14) {
            heapSize = in.readInt();
        }
        return super.read(in, jvmtiVersion);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(heapSize);
        super.write(out);
    }

    @Override
	protected void applyResult(TelemetryResponse telemetryResponse) {
	}

	protected enum HeapType implements SeriesType {
		/**
		 * Sort indexes 1 to 3 become the map keys; TOTAL is stored under the key "maximum".
		 */
		TOTAL("Committed size", "maximum", new Color(255, 0, 255), 1),
		FREE("Free size", "free", new Color(0, 255, 0), 2),
		USED("Used size", "used", new Color(0, 0, 255), 3),
		;

		private String description;
		private String key;
		private Color color;
		private Integer id;

		private HeapType(String description, String key, Color color, Integer id) {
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
