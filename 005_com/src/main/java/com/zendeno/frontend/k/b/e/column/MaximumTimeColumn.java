/*
 * Column that shows the longest single recorded time of each entry, drawn by the bar renderer of
 * NumericColumnBase in the owner's time scale.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public class MaximumTimeColumn extends TimeColumnBase {

	public MaximumTimeColumn(OutlierDetectionPanel owner) {
		super(CpuMessages.getString("maximum.time.short.column"), CpuMessages.getString("maximum.time.column"), owner);
	}

	@Override
	protected long getValue(Entry e) {
		return e.getMaxTime();
	}

}
