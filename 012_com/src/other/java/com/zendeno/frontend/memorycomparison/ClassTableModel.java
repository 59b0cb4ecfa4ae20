/*
 * Column logic for the classes comparison table, whose rows are ComparisonRows: the difference and
 * base columns swap between instance count and size according to the owner's primary measure, with
 * titles, formats and values switched together.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.settings.ViewSettings;
import com.zendeno.frontend.chart.options.MemoryMetric;
import com.zendeno.frontend.comparison.view.model.ValuePair;
import com.zendeno.frontend.tables.MeasureUnit;

public class ClassTableModel extends com.zendeno.frontend.hotspot.BarTableModel {

	private ClassesView owner;
	
	public ClassTableModel(ClassesView owner) {
		super(owner);
		this.owner = owner;
	}
	
	/**
	 * Every row object must be a ComparisonRow, otherwise the cast throws ClassCastException.
	 */
	protected String getRowName(Object item) {
		return ((ComparisonRow)item).getName();
	}

	protected String getNameTitle() {
		return "Name";
	}

	/**
	 * Example: with the COUNT measure the difference column is "Instance count" as COUNT and the
	 * base column "Size" as BYTES; any other measure gives the reverse.
	 */
	protected final String getDiffTitle() {
		return isSortedByCount() ? getInstanceCountTitle() : getSizeTitleText();
	}

	protected final String getBaseTitle() {
		return isSortedByCount() ? getSizeTitleText() : getInstanceCountTitle();
	}
	
	protected ValuePair getDiffValue(Object item) {
		return isSortedByCount() ? getInstanceCounts(item) : getSizes(item);
	}

	protected MeasureUnit getDiffFormat() {
        return isSortedByCount() ? MeasureUnit.COUNT : MeasureUnit.BYTES;
    }

	protected MeasureUnit getBaseFormat() {
        return isSortedByCount() ? MeasureUnit.BYTES : MeasureUnit.COUNT;
    }

	protected ValuePair getBaseValue(Object item) {
		return isSortedByCount() ? getSizes(item) : getInstanceCounts(item);
	}

	// instance count is the primary column unless active settings choose another measure
	private boolean isSortedByCount() {
		// A disabled context always keeps instance count as primary.
		if (!owner.getContext().isEnabled())
			return true;

		ViewSettings s = owner.getSettings();
		// Missing settings also keep count as primary.
		return s == null || s.getPrimaryMeasure() == MemoryMetric.COUNT;
	}
	

	private ValuePair getInstanceCounts(Object item) {
		return ((ComparisonRow)item).getInstanceCounts();
	}

	private ValuePair getSizes(Object item) {
		return ((ComparisonRow)item).getSizes();
	}

	private String getInstanceCountTitle() {
		return "Instance count";
	}

	private String getSizeTitleText() {
		return "Size";
	}

}
