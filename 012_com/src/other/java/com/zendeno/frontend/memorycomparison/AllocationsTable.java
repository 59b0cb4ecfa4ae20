/*
 * Column setup for allocation hot spots: the difference column is "Allocated memory" in bytes and
 * the base column is "Allocations" as a count.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.tables.MeasureUnit;

public class AllocationsTable extends com.zendeno.frontend.hotspot.HotSpotTableModel {

	public AllocationsTable(InstanceView owner) {
		super(owner);
	}

	protected final String getDiffTitle() {
		return "Allocated memory";
	}

	protected final String getBaseTitle() {
		return "Allocations";
	}
	
	protected MeasureUnit getDiffFormat() {
        return MeasureUnit.BYTES;
    }

	protected MeasureUnit getBaseFormat() {
        return MeasureUnit.COUNT;
    }
}
