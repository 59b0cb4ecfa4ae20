/*
 * Call-tree panel for the memory comparison: values are shown in bytes, its settings dialog is a
 * MemoryCallTreeComparisonDialog, and its settings are the engine's allocation call-tree settings.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.settings.AbstractCallTreeComparisonDialog;
import com.zendeno.frontend.app.settings.CallTreeSettings;
import com.zendeno.frontend.settings.DifferenceSettings;
import com.zendeno.frontend.settings.MemoryCallTreeComparisonDialog;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.calltree.node.ProfileTreePanel;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.tables.MeasureUnit;

public class ComparisonOptions extends ProfileTreePanel {

	public ComparisonOptions(AbstractTabbedView<ComparisonWindow> owner, CallTreeComparison source) {
		super(owner, source);
	}

	public MeasureUnit getType() {
        return MeasureUnit.BYTES;
    }

	protected AbstractCallTreeComparisonDialog createSettings() {
		return new MemoryCallTreeComparisonDialog(getContext());
	}

	public DifferenceSettings getSettings() {
		return AppServices.getInstance().getEmbeddedEngine().getAllocationCalltreeSettings();
	}

	/**
	 * Returns the same object as getSettings, so changes through either are seen by both;
	 * AllocationDiffView reads its cumulate flag from it.
	 */
	public CallTreeSettings getCallTreeSettings() {
		return getSettings();
	}

}
