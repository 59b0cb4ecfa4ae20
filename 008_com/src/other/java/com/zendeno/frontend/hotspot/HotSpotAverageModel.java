/*
 * Extends the hot-spot data model with call-tree options copied from the comparison info, and
 * reports whether that info selects average times. The options object starts empty and is filled
 * only when loadOptions runs.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonOption;
import com.zendeno.frontend.comparison.ui.cpu.CallTreeOptions;
import com.zendeno.frontend.comparison.wizard.options.ComparisonMode;

import java.util.Map;

public abstract class HotSpotAverageModel extends HotSpotDataModel {

	private CallTreeOptions options = new CallTreeOptions();

	public HotSpotAverageModel(ComparisonInfo info, SnapshotComparisonFrame frame) {
		super(info, frame);
	}

	@Override
	public void loadOptions() {
		super.loadOptions();
		Map entries = getInfo().getEntries();
		options.setEntries(entries);
	}

	protected CallTreeOptions getOptions() {
		return options;
	}

	@Override
	public int getFlags() {
		// Bits 1 and 2 are added to whatever flags the superclass sets.
		return super.getFlags() | 1 | 2;
	}

	protected boolean isAverageMode() {
		// If the entries lack a "useAverageTimes" value, the map lookup yields null and this call
		// throws a NullPointerException.
		return ((ComparisonOption) getInfo().getEntries().get("useAverageTimes")).getValue()
				== ComparisonMode.AVERAGE_TIMES;
	}

}
