/*
 * Compares allocation hot spots between snapshots. reset loads the class selection, the liveness
 * type and a class filter from the comparison's entries. analyzeSnapshot builds one hot spot
 * request per snapshot from those fields and files the response under the snapshot's index. The
 * view is built from the rows that the hot spot model holds.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AllocationHotspotRequest;
import com.zendeno.core.comm.data.ClassFilter;
import com.zendeno.core.comm.data.ClassSelection;
import com.zendeno.core.comm.data.LivenessType;
import com.zendeno.core.comm.response.AllocationHotspotResponse;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.view.ComparisonResult;
import com.zendeno.frontend.hotspot.HotSpotDataModel;
import com.zendeno.frontend.view.content.SelectionView;

import java.util.Map;

public class MemoryHotspotsComparison extends HotSpotDataModel {

    private static final String HOTSPOTS_ID = "zendeno.comparisons.memory.hotspots"; //$NON-NLS-1$

    private LivenessType livenessType;
    private ClassSelection classSelection;
    private ClassFilter filteredClasses;

    public MemoryHotspotsComparison(ComparisonInfo info, SnapshotComparisonFrame mainWindow) {
        super(info, mainWindow);
    }

    @Override
    public String getId() {
        return HOTSPOTS_ID;
    }

    @Override
    protected SelectionView<SnapshotComparisonFrame> createContentPanel() {
        return new HotSpotView(this, getRows());
    }

    @Override
    public int getFlags() {
        // Keeps the superclass flag bits and adds bits 1, 2 and 8, the same combination the call
        // tree comparison uses.
        return super.getFlags() | 1 | 8 | 2;
    }

    @Override
    public void reset() {
        super.reset();
        Map entries = getInfo().getEntries();
        classSelection = (ClassSelection) lookup("firstClassSelection", entries); //$NON-NLS-1$
        // If no liveness type is stored, live objects are used as the default.
        livenessType = (LivenessType) lookupOrDefault("livenessType", entries, LivenessType.LIVE); //$NON-NLS-1$
        // Unlike the call tree comparison, hot spots also take a class filter. It is passed
        // unchanged into every request.
        filteredClasses = (ClassFilter) lookup("filteredClasses", entries); //$NON-NLS-1$
    }

    @Override
    public void analyzeSnapshot(int index, SnapshotSession session) throws SnapshotException {
        super.analyzeSnapshot(index, session);

        // The class selection is resolved per session, so both snapshots are filtered the same
        // way.
        AllocationHotspotRequest request = new AllocationHotspotRequest(true, getSnapshotId(), livenessType, null,
                false, ClassSelectionSupport.createSelection(session, classSelection), filteredClasses, false);
        AllocationHotspotResponse ur = (AllocationHotspotResponse) session.request(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
        setResult(index, new ComparisonResult(ur.getData(), session.getTypeDescriptions(), session.getTelemetryInfo(),
                createTooltip(session)));
    }

}
