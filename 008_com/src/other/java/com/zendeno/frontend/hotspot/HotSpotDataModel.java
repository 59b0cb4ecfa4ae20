/*
 * Loads comparison rows built from the base and compare snapshots, then continues with the
 * superclass load; subclasses read those rows through getRows.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.error.CoreException;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.cpu.ComparisonBase;
import com.zendeno.frontend.comparison.ui.cpu.ComparisonEntry;

import java.util.ArrayList;

public abstract class HotSpotDataModel extends ComparisonBase {

	private ArrayList<ComparisonEntry> rows;

	protected HotSpotDataModel(ComparisonInfo info, SnapshotComparisonFrame frame) {
		super(info, frame);
	}

	@Override
	public void load() throws CoreException {
		// Rows are built before super.load() so they already exist for anything the superclass
		// load triggers. If buildEntries throws, super.load() is skipped and the earlier rows stay
		// in place.
		rows = buildEntries(getBaseSnapshot().getId(), getCompareSnapshot().getId(), true);
		super.load();
	}

	/**
	 * Null until load() has completed once.
	 */
	protected ArrayList<ComparisonEntry> getRows() {
		return rows;
	}

}
