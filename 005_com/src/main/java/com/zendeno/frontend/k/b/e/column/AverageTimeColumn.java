/*
 * Column that shows the mean time per invocation of a method statistics entry, formatted with the
 * owner's time scale through TimeColumnBase.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public class AverageTimeColumn extends TimeColumnBase {

	public AverageTimeColumn(OutlierDetectionPanel owner) {
		super(CpuMessages.getString("average.time.short.column"), FrontendMessages.getMessage("average.time.column"), owner); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected long getValue(Entry e) {
		long invocations = e.getInvocations();
		// Zero invocations give 0 instead of a division by zero. Otherwise integer division
		// truncates: a total of 10 over 3 invocations gives 3.
		if (invocations == 0)
			return 0;
		return e.getTotalTime() / invocations;
	}

}
