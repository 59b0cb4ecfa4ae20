/*
 * Numeric time column that formats its values with the time scale from the owner's parameters.
 * AverageTimeColumn and MaximumTimeColumn extend it.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;
import com.zendeno.display.units.TimeScale;

public abstract class TimeColumnBase extends NumericColumnBase {

	public TimeColumnBase(String shortTitle, String longTitle, OutlierDetectionPanel owner) {
		super(shortTitle, longTitle, owner);
	}

	@Override
	protected TimeScale getTimeUnit() {
		return getOwner().getParameters().getTimeScale();
	}

}
