/*
 * Compares the CPU hotspot trees of two snapshots. loadSettings must run before fetchData, since
 * the class filter read there goes into each hotspot request. Each fetch stores the hotspot tree
 * together with the snapshot's total time. isBelowThreshold uses those totals to mark entries that
 * are negligible in both snapshots.
 */
package com.zendeno.frontend.comparison.profile;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.request.ClassFilter;
import com.zendeno.core.comm.request.HotspotTreeRequest;
import com.zendeno.core.comm.response.CpuHotspotsData;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.common.CallTreeOptions;
import com.zendeno.frontend.hotspot.HotSpotAverageModel;
import com.zendeno.frontend.comparison.ui.common.tree.HotspotData;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.model.FilterSettings;

public class HotspotComparison extends HotSpotAverageModel {
	// Share of the total time below which an entry is negligible.
	private static final float MIN_SHARE = 0.0005F;
	private static final String HOTSPOTS_ID = "zendeno.comparisons.cpu.hotspots";
	private ClassFilter filter;
	
	public HotspotComparison(ComparisonInfo comparisonInfo, SnapshotComparisonFrame parent) {
		super(comparisonInfo, parent);
	}
	
	@Override
	public String getTypeId() {
		return HOTSPOTS_ID;
	}
	
	@Override
	protected SelectionView<SnapshotComparisonFrame> createContentView() {
		ComparisonPanelModel dataModel = new ComparisonPanelModel(this, getComparisonEntries());
		return dataModel;
	}
	
	@Override
	public void loadSettings() {
		super.loadSettings();
		// Reads the filteredClasses setting as a ClassFilter; it stays null until loadSettings has
		// run.
		filter = (ClassFilter) readSetting("filteredClasses", getSettingsStore().getValues());
	}
	
	@Override
	public void fetchData(int dataset, SnapshotSession session) throws SnapshotException {
		super.fetchData(dataset, session);
		FilterSettings filterSettings = getFilterSettings(session);
		CallTreeOptions callTreeSettings = getCallTreeOptions();
		HotspotTreeRequest ttr = new HotspotTreeRequest(true, getThreadSelection(), callTreeSettings.getThreadFilter(dataset, session), null,
				callTreeSettings.getOptions(), filter, true, false);
		CpuHotspotsData result = (CpuHotspotsData) session.request(CommandType.HOTSPOT_TREE_UPDATE, ttr);
		// The total time is kept with the tree because isBelowThreshold divides by it for each
		// dataset.
		setData(dataset, new HotspotData(result.getHotspotTree(), result.getTotalTime(), session.getTypeDescriptions(),
				session.getTelemetryInfo(), filterSettings));
	}
	
	@Override
	protected boolean isBelowThreshold(CallTreeData.CallTreeEntry entryA, CallTreeData.CallTreeEntry entryB) {
		long totalTimeA = ((HotspotData)getFirstData()).getTotalTime();
		long totalTimeB = ((HotspotData)getSecondData()).getTotalTime();
		// A zero total leaves no share to compute, so every entry counts as below the threshold.
		if (totalTimeA == 0 || totalTimeB == 0) {
			return true;
		}
		// Multiplying by 1.0f forces float division; long division would turn every share below 1
		// into 0.
		float subTreeTimeA = 1.0f * entryA.getSubtreeTime() / totalTimeA;
		float subTreeTimeB = 1.0f * entryB.getSubtreeTime() / totalTimeB;
		// Both shares must be under MIN_SHARE: with totals of 1,000,000, subtree times 400 and 600
		// give 0.0004 and 0.0006, so the entry is not below the threshold.
		return subTreeTimeA < MIN_SHARE && subTreeTimeB < MIN_SHARE;
	}

}
