/*
 * Hot-spot table model whose rows are comparison entries. It reads each row's name and both
 * metrics directly from the entry. Before the inherited filtering runs, it marks every entry for
 * highlighting, using the signature setting and aggregation level from the method view passed to
 * the constructor.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.comparison.ui.cpu.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.cpu.ValueMetric;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;

import java.util.ArrayList;

public abstract class HotSpotFilteredModel extends HotSpotTableModel {

	private HotSpotMethodView owner2;

	protected HotSpotFilteredModel(HotSpotMethodView owner2) {
		super(owner2);
		this.owner2 = owner2;
	}

	@Override
	protected String getNameColumnTitle() {
		return "Hot spot";
	}

	@Override
	protected String getName(Object item) {
		return ((ComparisonEntry) item).getDisplayName();
	}

	@Override
	protected ValueMetric getInherentValue(Object item) {
		return ((ComparisonEntry) item).getInherentValue();
	}

	@Override
	protected ValueMetric getInvocationValue(Object item) {
		return ((ComparisonEntry) item).getInvocationValue();
	}

	@Override
	protected ArrayList<?> filterRows(ArrayList<?> list) {
		// Every entry in the incoming list is marked, including entries the base filter later
		// drops. When signatures are always shown, the short-circuit skips the duplicate scan.
		// Otherwise each entry scans the whole list, so n rows cost about n squared comparisons.
		boolean showSignature = owner2.getSettings().isAlwaysShowSignature();
		AggregationLevel level = owner2.getView().getAggregationLevel();

		@SuppressWarnings("unchecked")
		ArrayList<ComparisonEntry> entries = (ArrayList<ComparisonEntry>) list;
		for (ComparisonEntry entry : entries) {
			entry.setHighlight(showSignature || hasSameMethod(entry, list), true, level);
		}

		return super.filterRows(list);
	}

	/**
	 * Returns true when a different entry (compared by identity) resolves to class info with the
	 * same call-node class name and the same method name. An entry whose class info or call-node
	 * data is missing never matches, and such others are skipped.
	 */
	private boolean hasSameMethod(ComparisonEntry entry, ArrayList<?> list) {
		ClassInfo classInfo = entry.getSnapshot().getClassInfo(entry.getClassKey());
		if (classInfo == null)
			return false;
		CallNodeData callNodeData = classInfo.getCallNodeData();
		if (callNodeData == null)
			return false;
		for (Object obj : list) {
			ComparisonEntry other = (ComparisonEntry) obj;
			if (entry == obj)
				continue;
			ClassInfo sameClass = other.getSnapshot().getClassInfo(other.getClassKey());
			if (sameClass == null)
				continue;
			CallNodeData otherData = sameClass.getCallNodeData();
			if (otherData != null && otherData.getClassName().equals(callNodeData.getClassName())) {
				if (sameClass.getMethodName().equals(classInfo.getMethodName()))
					return true;
			}
		}
		return false;
	}

}
