/*
 * Supplies the table model for the call-tree comparison. It reports time as the column unit and
 * creates CPU call-tree cell settings from its model context. Its metrics, including scale,
 * difference display, match mode and sort type, come from the global configuration.
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.tree.ComparisonModel;
import com.zendeno.frontend.comparison.settings.CallTreeSettings;
import com.zendeno.frontend.comparison.settings.CpuCallTreeSettings;
import com.zendeno.frontend.views.base.TableContext;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.config.ConfigManager;
import com.zendeno.ui.settings.CpuCalltreeSettings;

public class CallTreeNodeFactory extends ComparisonModel{

	public CallTreeNodeFactory(TableContext<SnapshotComparisonFrame> dataModel, CallTreeComparison comparisonInfo) {
		super(dataModel, comparisonInfo);
	}
	
	@Override
	public ColumnType getUnit() {
		return ColumnType.TIME;
	}
	
	@Override
	protected CallTreeSettings createCellModel() {
		return new CpuCallTreeSettings(getModelContext());
	}

	@Override
	public CpuCalltreeSettings getMetrics() {
		// Looked up on each call, so changed global settings apply on the next read.
		return ConfigManager.getInstance().getSettings().getCallTreeSettings();
	}
	

}
