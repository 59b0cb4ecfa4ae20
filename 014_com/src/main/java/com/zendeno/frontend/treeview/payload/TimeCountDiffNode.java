/*
 * Timed node showing a time delta and an invocation-count delta with a fixed label, formatted with
 * the owning view's difference display type and scale. Both deltas are dereferenced without
 * checks, so the constructor needs non-null values.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.frontend.f.b.aggregation.DeltaFormatter;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.calltree.TimedNode;
import com.zendeno.frontend.views.widgets.values.ValueKind;
import com.zendeno.view.config.difference.CallTreeBaseSettings;
import com.zendeno.view.config.option.UnitScale;

import java.util.Map;

public class TimeCountDiffNode extends TimedNode {
	private AbstractDiffView view;
	private ValueDelta timeDelta;
	private ValueDelta countDelta;
	private String label;

	public TimeCountDiffNode(AbstractDiffView view, ValueDelta timeDelta, ValueDelta countDelta, String label) {
		this.view = view;
		this.timeDelta = timeDelta;
		this.countDelta = countDelta;
		this.label = label;
	}

	@Override
	protected void appendHeader(StringBuilder buffer) {
		DeltaFormatter.appendDelta(buffer, timeDelta, getViewSettings().getDifferenceDisplayType(), ValueKind.TIME, (UnitScale) view.getViewSettings().getScale(), true, false);
		buffer.append(" ");
	}

	@Override
	protected void appendDetails(StringBuilder buffer) {
		DeltaFormatter.appendDelta(buffer, countDelta, getViewSettings().getDifferenceDisplayType(), ValueKind.COUNT, null, false, false);
		buffer.append(" inv. ");
	}

	@Override
	public long getTime() {
		return timeDelta.getDifference();
	}

	@Override
	public int getCount() {
		// The narrowing cast keeps only the low 32 bits of counts beyond int range.
		return (int) countDelta.getDifference();
	}

	@Override
	public String getLabelText() {
		return label;
	}

	@Override
	public void putProperties(Map<String, String> map) {
		super.putProperties(map);
		// Adds the base values next to whatever the superclass writes.
		map.put("timeBase", String.valueOf(timeDelta.getBase()));
		map.put("countBase", String.valueOf(countDelta.getBase()));
	}

	@Override
	protected String getTimeKey() {
		return "timeDelta";
	}

	@Override
	protected String getCountKey() {
		return "countDelta";
	}

	private CallTreeBaseSettings getViewSettings() {
		return view.getViewSettings();
	}

	protected ValueDelta buildDescription() {
		return timeDelta;
	}

	protected ValueDelta getCountDelta() {
		return countDelta;
	}
}
