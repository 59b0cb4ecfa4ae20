/*
 * Renders one thread-group row of the call-tree comparison as text: the time metric, then the
 * invocation count followed by "inv.", then the group description as suffix. Both metrics use the
 * difference display type of the model's metrics, but only time uses the configured scale.
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.frontend.comparison.ui.common.MetricFormatter;
import com.zendeno.frontend.comparison.ui.common.ValueMetric;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.E.A.treeview.PayloadNode;
import com.zendeno.ui.settings.CpuCalltreeSettings;

import java.util.Map;

public class ComparisonRow extends PayloadNode {
	private CallTreeNodeFactory filterColumn;
	private ValueMetric timeSet;
	private ValueMetric countSet;
	private String name;

	public ComparisonRow(CallTreeNodeFactory filterColumn, ValueMetric timeSet, ValueMetric countSet, String name) {
		this.filterColumn = filterColumn;
		this.timeSet = timeSet;
		this.countSet = countSet;
		this.name = name;
	}

	@Override
	protected void appendPrefix(StringBuilder result) {
		MetricFormatter.append(result, timeSet, getTimeType().getDifferenceDisplayType(), ColumnType.TIME,
				filterColumn.getMetrics().getScale(), true, false);
		result.append(" "); //$NON-NLS-1$
	}

	@Override
	protected void appendBody(StringBuilder result) {
		MetricFormatter.append(result, countSet, getTimeType().getDifferenceDisplayType(), ColumnType.COUNT, null, false,
				false);
		result.append(" inv. "); //$NON-NLS-1$
	}

	@Override
	public long getTime() {
		return timeSet.getAmount();
	}

	@Override
	public int getCount() {
		// The count is narrowed to int for the node interface.
		return (int) countSet.getAmount();
	}

	@Override
	public String getSuffix() {
		return name;
	}

	@Override
	public void putAttributes(Map<String, String> attributes) {
		super.putAttributes(attributes);
		// Exports the base values of both metrics beside the attributes set by the superclass.
		attributes.put("timeBase", String.valueOf(timeSet.getBase())); //$NON-NLS-1$
		attributes.put("countBase", String.valueOf(countSet.getBase())); //$NON-NLS-1$
	}

	private CpuCalltreeSettings getTimeType() {
		return filterColumn.getMetrics();
	}
}
