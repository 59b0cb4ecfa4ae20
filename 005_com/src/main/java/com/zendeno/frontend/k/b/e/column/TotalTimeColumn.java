/*
 * Column that shows each entry's summed total time. It formats that time with the owner's
 * total-time scale rather than the per-call scale used by TimeColumnBase.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;
import com.zendeno.display.units.TimeScale;

public class TotalTimeColumn extends NumericColumnBase {

	/**
	 * Used as both the short and the long title through the one-title constructor.
	 */
	public static final String shortTitle = CpuMessages.getString("total.time.column"); //$NON-NLS-1$

	public TotalTimeColumn(OutlierDetectionPanel owner) {
		super(shortTitle, owner);
	}

	@Override
	protected long getValue(Entry e) {
		return e.getTotalTime();
	}

	@Override
	protected TimeScale getTimeUnit() {
		return getOwner().getParameters().getTotalTimeScale();
	}

}
