/*
 * Builds one allocation-hotspot tree per snapshot of a comparison. It sends an allocation hotspot
 * request to each snapshot's session and stores the reply as comparison data under that snapshot's
 * index. prepareAnalysis reads the class selection, liveness type and filtered-classes mode from
 * the builder's parameters into fields. analyzeSnapshot then uses those fields for every snapshot,
 * so prepareAnalysis must run before any analyzeSnapshot call.
 */
package com.zendeno.frontend.comparison.hotspots;

import com.zendeno.core.analysis.ComparisonSession;
import com.zendeno.core.analysis.CoreException;
import com.zendeno.core.comm.RequestType;
import com.zendeno.core.comm.payload.AllocationReply;
import com.zendeno.core.comm.request.AllocationHotspotsRequest;
import com.zendeno.core.comm.request.ClassSelection;
import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.model.ComparisonBuilder;
import com.zendeno.frontend.comparison.model.common.TreeComparisonData;
import com.zendeno.frontend.comparison.model.common.tree.AbstractTreeComparison;
import com.zendeno.frontend.view.parameter.ComparisonView;
import com.zendeno.frontend.view.parameter.filter.FilteredClassesMode;

import java.util.Map;

public class MemoryHotspotsComparison extends AbstractTreeComparison {
    private static final String HOTSPOTS_TYPE_ID = "zendeno.comparisons.memory.hotspots";
    private LivenessType livenessType;
    private ClassSelection firstClassSelection;
    private FilteredClassesMode filteredClasses;

    public MemoryHotspotsComparison(ComparisonBuilder cb, TreeContext tw) {
        super(cb, tw);
    }

    @Override
    public String getTypeId() {
        return HOTSPOTS_TYPE_ID;
    }

    @Override
    protected ComparisonView<TreeContext> createView() {
        return new MemoryHotspotsView(this, getViewOptions());
    }

    @Override
    public int getFlags() {
        // Ors three more bits into the superclass flags, so any bit the superclass already sets
        // stays set.
        return super.getFlags() | 1 | 8 | 2;
    }

    @Override
    public void prepareAnalysis() {
        super.prepareAnalysis();
        Map map = getBuilder().getParameters();
        // No default is given here, so this field holds whatever getParameterValue returns when
        // the parameter is absent.
        firstClassSelection = (ClassSelection)getParameterValue("firstClassSelection", map);
        // When the parameters carry no liveness type, live objects are used.
        livenessType = (LivenessType)getParameterValueOrDefault("livenessType", map, LivenessType.LIVE);
        filteredClasses = (FilteredClassesMode)getParameterValue("filteredClasses", map);
    }

    @Override
    public void analyzeSnapshot(int i, ComparisonSession cs) throws CoreException {
        super.analyzeSnapshot(i, cs);

        // Only ADD_FILTERED_CLASSES_TO_CALLING_CLASS sets this flag; every other mode, and a field
        // that was never set, gives false.
        boolean isAll = filteredClasses == FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS;

        // The class selection is resolved against the current session, so each snapshot gets its
        // own resolved selection rather than one shared value.
        AllocationHotspotsRequest request = new AllocationHotspotsRequest(true, getThreadSelection(), livenessType, null, false, ClassSelectionResolver.resolve(cs, firstClassSelection), isAll);
        AllocationReply reply = (AllocationReply)cs.sendRequest(RequestType.ALLOCATION_HOTSPOT_UPDATE, request);
        // The reply's tree is stored with this session's start and end times under index i, so
        // each snapshot's data keeps its own time range.
        setComparisonData(i, new TreeComparisonData(reply.getDetail(), cs.getStartTime(), cs.getEndTime(), getDisplayContext(cs)));
	}
}
